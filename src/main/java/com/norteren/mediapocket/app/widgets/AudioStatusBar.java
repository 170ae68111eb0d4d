/*
 * A horizontal bar whose children are rebuilt from scratch by setMode; the constructor calls it
 * with mode 1, so the icons show from the start. Every icon shares one click listener and carries
 * its drawable id as its view tag, which is how a click is told apart. setTagsTextView only
 * changes the text of the long-lived tags view, so it can be called before or after any rebuild.
 */
package com.norteren.mediapocket.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteren.mediapocket.app.R;

/**
 * Bottom bar of the item view, a sibling of TabStatusBar: the item's tags, then in mode 1 the
 * audio icons. Their clicks go through AudioStatusClickListener to listener, which nothing sets
 * yet, so they do nothing.
 */
public class AudioStatusBar extends LinearLayout {

	/**
	 * Receives the audio icons' clicks.
	 */
	interface AudioBarListener {
		void onSettings() ;
		void onPlay() ;
		void onPause() ;
		void onNext() ;
		void onPrevious() ;
		void onRepeatModeChanged( int repeatMode ) ;
		void onAccept() ;
		void onCancel( boolean otherAction ) ;
		void onStop() ;
	}

	AudioBarListener listener ;
	int repeatModes[] = { 0, 1, 2 } ;
	int repeatModeIndex = 0 ;
	boolean restoreModeOnCancel = false ;
	int currentAction = 0 ;
	int selectedQari ;
	SharedPreferences preferences ;
	private TextView tagsTextView ;
	/**
	 * A single listener instance is shared by all icons and survives every setMode rebuild, since
	 * it is built once with the field.
	 */
	View.OnClickListener clickListener = new AudioStatusClickListener( this ) ;

	public AudioStatusBar( Context context, AttributeSet attrs ) {
		super( context, attrs ) ;
		preferences = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() ) ;
		selectedQari = preferences.getInt( "defaultQari", 0 ) ;
		// Created once and reused by every rebuild; setMode must find it already built, so it is
		// created before the setMode call below.
		tagsTextView = new TextView( context ) ;
		tagsTextView.setTextColor( Color.WHITE ) ;
		tagsTextView.setGravity( Gravity.CENTER_VERTICAL ) ;
		setMode( 1 ) ;
	}

	void cycleRepeatMode() {
		// Steps the index 0 → 1 → 2 → 0; the modulo keeps it inside repeatModes whatever its
		// length.
		repeatModeIndex = ( repeatModeIndex + 1 ) % repeatModes.length ;
	}

	/**
	 * Rebuilds the bar: the tags, which take the free width, and in mode 1 the previous, play,
	 * next and repeat icons.
	 */
	void setMode( int mode ) {
		// Clears the old children first, so a second call does not duplicate icons. It also
		// detaches tagsTextView, which must have no parent before the next line adds it again.
		removeAllViews() ;
		// Width 0 with weight 1.0 lets the tags take whatever width the fixed-width icons leave.
		// With no icons (any mode other than 1) that is the whole bar.
		addView( tagsTextView, new LayoutParams( 0, LayoutParams.MATCH_PARENT, 1.0f ) ) ;
		if (mode == 1) {
			int buttonWidth = getResources().getDimensionPixelSize( R.dimen.audiobar_button_width ) ;
			for (int drawableId : new int[] { R.drawable.ic_previous, R.drawable.ic_play,
					R.drawable.ic_next, R.drawable.ic_repeat }) {
				ImageView icon = new ImageView( getContext() ) ;
				icon.setImageResource( drawableId ) ;
				icon.setScaleType( ImageView.ScaleType.CENTER_INSIDE ) ;
				// AudioStatusClickListener dispatches on this drawable-id tag.
				icon.setTag( drawableId ) ;
				icon.setOnClickListener( clickListener ) ;
				// Every icon gets the same width, read from the audiobar_button_width dimension,
				// and the bar's full height.
				addView( icon, buttonWidth, LayoutParams.MATCH_PARENT ) ;
			}
		}
	}

	public void setTagsTextView( String tags ) {
		tagsTextView.setText( tags ) ;
	}
}
