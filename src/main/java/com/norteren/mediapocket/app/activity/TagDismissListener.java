/*
 * Closes a dialog in TagActivity on click, without changing the tags or ending the activity.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class TagDismissListener  implements DialogInterface.OnClickListener {

		TagActivity activity;

		TagDismissListener(TagActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();

		}
		
	}
