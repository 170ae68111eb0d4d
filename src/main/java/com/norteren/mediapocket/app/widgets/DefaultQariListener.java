/*
 * Saves the spinner position the user picks as the "defaultQari" preference and mirrors it in the
 * bar's selectedQari field.
 */
package com.norteren.mediapocket.app.widgets;

import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

class DefaultQariListener implements IcsAdapterView.OnItemSelectedListener {

	final AudioStatusBar bar ;

	DefaultQariListener( AudioStatusBar bar ) {
		this.bar = bar ;
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int pos, long id) {
		// Reselecting the position already stored skips the synchronous commit.
		if ( pos != bar.selectedQari ) {
			bar.preferences.edit().putInt( "defaultQari", pos )
				.commit() ;
			bar.selectedQari = pos ;
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) { // Do nothing
		
	}
	
}
