/*
 * Maps taps on TabStatusBar icons to StatusBarListener calls by switching on the view's Integer
 * tag. TabStatusBar sets that tag to the icon's drawable id, and taps are dropped while no
 * listener is set.
 */
package com.norteren.mediapocket.app.widgets;

import android.view.View;

import com.norteren.mediapocket.app.R;

class TabStatusClickListener implements View.OnClickListener {
	
	final TabStatusBar bar ;
	
	TabStatusClickListener( TabStatusBar bar ) {
		this.bar = bar ;
	}

	@Override
	public void onClick(View view) {
		if (bar.statusBarListener != null)
			switch ( (Integer) view.getTag() ) {
			case R.drawable.ic_action_expand :
				bar.statusBarListener.openLink() ;
				break ;
			case R.drawable.ic_download :
				bar.statusBarListener.onRedownload() ;
				break ;
			case R.drawable.ic_action_core_overflow_inverse :
				bar.statusBarListener.onNoAction() ;
				break ;				
			case R.drawable.ic_action_content_edit_inverse :
				bar.statusBarListener.editTags() ;
				break ;
			case R.drawable.ic_share :
				bar.statusBarListener.shareItem() ;
				break ;
			case R.drawable.ic_action_content_discard_inverse :
				bar.statusBarListener.onDeleteClick() ;
				break ;
			}
	}	
	
}
