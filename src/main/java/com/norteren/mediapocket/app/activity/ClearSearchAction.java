/*
 * Clears TabNavigation's search box when GestureTouchListener reports a single tap.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Context;

import com.norteren.mediapocket.app.gesture.GestureTouchListener;

class ClearSearchAction extends GestureTouchListener{

		
		TabNavigation navigation;
		ClearSearchAction(TabNavigation navigation,Context ctx) {
			super(ctx);
			this.navigation= navigation;
		}
		
	    @Override
	    public void onSingleTap(){
	    	// Setting empty text notifies any text watcher on the field, just as a user edit
	    	// would.
	    	navigation.searchEditText.setText("");
	    }

	
	}
