/*
 * Click handler for the link button: each click calls the activity's accountManager.startLink,
 * passing the activity and 0.
 */
package com.norteren.mediapocket.app.activity;

import android.view.View;

class DropboxLinkClickListener implements View.OnClickListener {
	final DropboxLinkingActivity activity;
	
	DropboxLinkClickListener(DropboxLinkingActivity context) {
		activity = context;
    }

	@Override
	public void onClick(View v) {
		activity.accountManager.startLink(activity, 0);
	}
}
