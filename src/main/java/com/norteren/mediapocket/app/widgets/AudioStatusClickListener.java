/*
 * Routes taps on AudioStatusBar buttons to the bar's listener. It reads each view's Integer tag,
 * which holds the button's drawable id. The repeat and cancel buttons also change bar state before
 * notifying the listener, or instead of it.
 */
package com.norteren.mediapocket.app.widgets;

import android.view.View;

import com.norteren.mediapocket.app.R;

class AudioStatusClickListener implements View.OnClickListener {
	final AudioStatusBar bar ;

	AudioStatusClickListener( AudioStatusBar bar ) {
		this.bar = bar ;
	}
	
	@Override
	public void onClick( View view ) {
		// While no listener is set, every tap is ignored, so the repeat button does not even cycle
		// the mode.
		if ( bar.listener != null)
			switch ( (Integer) view.getTag() ) {
			case R.drawable.ic_action_settings :
				bar.listener.onSettings() ;
				break ;
			case R.drawable.ic_play :
				bar.listener.onPlay() ;
				break ;
			case R.drawable.ic_pause :
				bar.listener.onPause() ;
				break ;
			case R.drawable.ic_next :
				bar.listener.onNext() ;
				break ;
			case R.drawable.ic_previous :
				bar.listener.onPrevious() ;
				break ;
			case R.drawable.ic_repeat :
				bar.cycleRepeatMode() ;
				// The index is read after cycleRepeatMode, so the listener receives the newly
				// selected mode rather than the old one.
				bar.listener.onRepeatModeChanged( bar.repeatModes[bar.repeatModeIndex] ) ;
				break ;
			case R.drawable.ic_accept :
				bar.listener.onAccept() ;
				break ;
			case R.drawable.ic_cancel :
				// When a restore is pending, the flag is cleared and the bar returns to mode 1
				// without calling the listener. Otherwise onCancel gets false only when
				// currentAction is 5.
				if (bar.restoreModeOnCancel) {
					bar.restoreModeOnCancel = false ;
					bar.setMode( 1 ) ;
				} else  bar.listener.onCancel( bar.currentAction != 5 ) ;
				break ;
			case R.drawable.ic_stop :
				bar.listener.onStop() ;
				break ;
			}
	
}
}
