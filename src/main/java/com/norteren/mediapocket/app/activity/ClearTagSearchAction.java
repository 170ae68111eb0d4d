/*
 * Clears TagActivity's tag search box when GestureTouchListener reports a single tap.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Context;

import com.norteren.mediapocket.app.gesture.GestureTouchListener;

class ClearTagSearchAction extends GestureTouchListener{

		
		TagActivity activity;
		ClearTagSearchAction(TagActivity activity,Context ctx) {
			super(ctx);
			this.activity= activity;
		}
		
	    @Override
	    public void onSingleTap(){
	    	// Empty text notifies any watcher on the field, just as deleting the text by hand
	    	// would.
	    	activity.searchEditText.setText("");
	    }

	
	}
