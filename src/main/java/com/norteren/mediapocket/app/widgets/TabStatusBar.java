/*
 * Horizontal bar that rebuilds its children for one of two modes. Mode 1 shows a weighted title
 * and a row of icon buttons. Mode 2 adds a white separator and a panel with a progress bar above
 * the same buttons. Every button is tagged with its drawable id and shares one
 * TabStatusClickListener, which forwards taps to statusBarListener; the show and hide helpers find
 * buttons by that same tag. Construction always builds the audio layout, so titleView exists
 * before setTitle can be called.
 */
package com.norteren.mediapocket.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norteren.mediapocket.app.R;

import java.util.ArrayList;

/**
 * Customizable status bar widget. Switch TabStatusBar mode using setMode 
 * to change contents to display functionality. Currently only audio and 
 * download modes are supported.
 */

public class TabStatusBar extends LinearLayout {

	/**
	 * Used as the tag for the verbose log lines written in findViewsWithTag.
	 */
	private String logTag = this.getClass().getSimpleName();

	/**
	 * Pixel sizes are read once from dimension resources in init and reused by every rebuild.
	 */
	private int mode, buttonWidth, separatorWidth, separatorPadding, textFontSize, textFullFontSize;
	/**
	 * The title is kept apart from titleView, so a rebuilt layout, which creates a fresh TextView,
	 * still shows the last title.
	 */
	private String title;
	private Context context;
	private SharedPreferences preferences;	
	private TextView titleView;
	/**
	 * Stays null until the download layout is first built, which setProgress checks for.
	 */
	private ProgressBar progressBar;
	/**
	 * Package-private so TabStatusClickListener can read it; while it is null, taps do nothing.
	 */
	StatusBarListener statusBarListener;
	private int buttonTags[] = { 0, 1, 2, 3, -1 } ;

	private int clickCount = 0 ;
	private boolean paused = false ;

	/**
	 * One instance is shared by every icon and dispatches on the tapped view's tag.
	 */
	View.OnClickListener clickListener = new TabStatusClickListener( this ) ;

	public TabStatusBar( Context context ) {
		super( context ) ;
		init( context ) ;
	}
	public TabStatusBar( Context context, AttributeSet attrs ) {
		super( context, attrs ) ;
		init( context ) ;
	}
	/**
	 * The three-argument LinearLayout constructor exists only from Honeycomb on.
	 */
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public TabStatusBar( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle ) ;
		init( context ) ;
	}

	/**
	 * Switches this status bar to the given mode (1 = audio, 2 = download)
	 * and rebuilds its contents if the mode changes.
	 * @param newMode - mode to switch to
	 */
	public void setMode( int newMode ) {
		// mode is assigned inside the build methods, not here. Passing the current mode or any
		// value other than 1 or 2 leaves the bar as it is.
		if (newMode != mode) {
			if (newMode == 1)
				buildAudioLayout() ;
			else if (newMode == 2)
				buildDownloadLayout() ;
		}
	}

	private void init( Context context ) {
		this.context = context ;
		Resources r = getResources() ;
		// Dimensions arrive already in pixels, which is why text sizes are later set with
		// COMPLEX_UNIT_PX.
		buttonWidth = r.getDimensionPixelSize( R.dimen.audiobar_button_width ) ;
		separatorWidth = r.getDimensionPixelSize( R.dimen.audiobar_separator_width ) ;
		separatorPadding = r.getDimensionPixelSize( R.dimen.audiobar_separator_padding ) ;
		textFontSize = r.getDimensionPixelSize( R.dimen.audiobar_text_font_size ) ;
		textFullFontSize = r.getDimensionPixelSize( R.dimen.audiobar_text_full_font_size ) ;
		setOrientation( HORIZONTAL ) ;
		preferences = PreferenceManager.getDefaultSharedPreferences( context.getApplicationContext() ) ;
		// Building the audio layout also sets mode to 1.
		buildAudioLayout() ;
	}

	/**
	 * Returns current operation mode of this status bar.
	 * @see TabStatusBar#setMode(int mode)
	 * @return current mode of this status bar.
	 */

	public int getCurrentMode() {
		return mode ;
	}

	@TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
	private void buildAudioLayout() {
		mode = 1 ;
		// removeAllViews discards the old title and buttons, so visibility changes made through
		// hideViewsWithTag do not survive a rebuild.
		removeAllViews() ;
		titleView = new TextView( context ) ;
		titleView.setTextColor( Color.WHITE ) ;
		titleView.setGravity( Gravity.CENTER_VERTICAL ) ;
		titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textFontSize ) ;
		if (title != null)
			titleView.setText( title ) ;
		// This second setGravity replaces the earlier one, so the title is aligned with
		// Gravity.RIGHT alone.
		titleView.setGravity( Gravity.RIGHT ) ;
		LayoutParams lParam = new LayoutParams(
				 LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) ;
		// Weight 1 lets the title take all width left over by the fixed-width buttons, pushing
		// them to the right edge.
		lParam.weight = 1.0f ;
		addView( titleView, lParam ) ;
		
		// The order of these calls sets the buttons from left to right: download, expand, share,
		// edit, discard.
		addIconButton( R.drawable.ic_download, 1, Gravity.RIGHT ) ;
		
		// The expand icon is scaled with CENTER instead of CENTER_INSIDE and gets no layout
		// gravity.
		addCenterIcon( R.drawable.ic_action_expand ) ;
		
		addIconButton( R.drawable.ic_share, 1, Gravity.RIGHT ) ;
		
		addIconButton( R.drawable.ic_action_content_edit_inverse, 1, Gravity.RIGHT ) ;
		
		addIconButton( R.drawable.ic_action_content_discard_inverse, 1, Gravity.RIGHT ) ;

	}

	private void buildDownloadLayout() { 
		mode = 2 ;
		removeAllViews() ;
		titleView = new TextView( context ) ;
		titleView.setTextColor( Color.WHITE ) ;
		titleView.setGravity( Gravity.CENTER_VERTICAL ) ;
		titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textFontSize ) ;
		if (title != null)
			titleView.setText( title ) ;
		// Unlike audio mode, the title here has no weight and only wraps its text.
		LayoutParams lParam = new LayoutParams( 
				 LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) ;
		addView( titleView, lParam ) ;
		addSeparator() ;
		LinearLayout downloadPanel = new LinearLayout( context ) ;
		downloadPanel.setOrientation( VERTICAL ) ;
		// Inflated with a null parent, so the bar's size comes from the addView call below.
		progressBar = ( ProgressBar ) LayoutInflater.from( context )
				.inflate( R.layout.download_progress_bar, null ) ;
		// Starts indeterminate until setProgress receives a non-negative value.
		progressBar.setIndeterminate( true ) ;
		progressBar.setVisibility( View.VISIBLE ) ;
		downloadPanel.addView( progressBar,  
				 LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) ;
		LinearLayout downloadLayout = new LinearLayout( context ) ;
		downloadLayout.setOrientation( HORIZONTAL ) ;
		// These params are used only when the button row is added to the panel further down.
		lParam = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) ;
		// The weighted spacer comes first and soaks up spare width, so the five buttons sit at the
		// right end of the row.
		addWeightedSpacer( downloadLayout, 1 ) ;
		
		addIconButtonTo( downloadLayout, R.drawable.ic_download ) ;
		
		addIconButtonTo( downloadLayout, R.drawable.ic_action_expand ) ;
		
		addIconButtonTo( downloadLayout, R.drawable.ic_share ) ;
		
		addIconButtonTo( downloadLayout, R.drawable.ic_action_content_edit_inverse ) ;
		
		addIconButtonTo( downloadLayout, R.drawable.ic_action_content_discard_inverse ) ;

		downloadPanel.addView( downloadLayout, lParam ) ;
		lParam = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) ;
		// The panel gets separatorPadding on both sides, keeping it clear of the separator and the
		// bar's right edge.
		lParam.setMargins( separatorPadding, 0, separatorPadding, 0 ) ;
		addView( downloadPanel, lParam ) ;
	}
	
	/**
	 * Sets current title of this status bar.
	 * @param title - new title to display in this status bar
	 */
	public void setTitle( String title ) {
		this.title = title ;
		// titleView belongs to the latest build, so the text lands in whichever layout is current.
		titleView.setText( this.title ) ;
	}
	
	/**
	 * Sets the bar's progress indicator progress. If testing for existence
	 * of current download progress bar fails it simply returns. Passing a negative 
	 * integer sets the progress bar back to the indeterminate state.
	 */
	
	public void setProgress( int progress ) {
		if (progressBar != null) {
			// Example: setProgress(40) shows 40 of 100, while setProgress(-1) returns to the
			// indeterminate animation.
			if (progress >= 0) {
				progressBar.setIndeterminate( false ) ;
				progressBar.setProgress( progress ) ;
				// The maximum is fixed at 100, so callers pass a percentage.
				progressBar.setMax( 100 ) ;
			} else {
				progressBar.setIndeterminate( true ) ;
			}
		}
	}
	
	private void addCenterIcon( int drawableId ) {
		ImageView icon = new ImageView( context ) ;
		icon.setImageResource( drawableId ) ;
		icon.setScaleType( ImageView.ScaleType.CENTER ) ;
		icon.setOnClickListener( clickListener ) ;
		// The tag is the drawable id as an Integer, which the click listener casts back and
		// findViewsWithTag parses.
		icon.setTag( drawableId ) ;
		icon.setBackgroundResource( R.drawable.abs__item_background_holo_dark ) ;
		addView( icon, buttonWidth, LayoutParams.MATCH_PARENT ) ;
	}

	private void addIconButton( int drawableId, int weight, int gravity ) {
		LayoutParams lParam = new LayoutParams( 
				buttonWidth, LayoutParams.MATCH_PARENT ) ;
		// Only the gravity argument reaches the layout params.
		lParam.gravity = gravity ;
		ImageView icon = new ImageView( context ) ;
		icon.setImageResource( drawableId ) ;
		icon.setScaleType( ImageView.ScaleType.CENTER_INSIDE ) ;
		icon.setOnClickListener( clickListener ) ;
		icon.setTag( drawableId ) ;
		icon.setBackgroundResource( R.drawable.abs__item_background_holo_dark ) ;
		addView( icon, lParam ) ;
	}

	/**
	 * Builds the same kind of button as addIconButton, but adds it to the given group and sets no
	 * gravity.
	 */
	private void addIconButtonTo( ViewGroup vGroup, int drawableId ) {
		LayoutParams lParam = new LayoutParams( 
				buttonWidth, LayoutParams.MATCH_PARENT ) ;
		ImageView icon = new ImageView( context ) ;
		icon.setImageResource( drawableId ) ;
		icon.setScaleType( ImageView.ScaleType.CENTER_INSIDE ) ;
		icon.setOnClickListener( clickListener ) ;
		icon.setTag( drawableId ) ;
		icon.setBackgroundResource( R.drawable.abs__item_background_holo_dark ) ;
		vGroup.addView( icon, lParam ) ;
	}

	private void addSeparator() {
		ImageView icon = new ImageView( context ) ;
		// With no image, the white background across separatorWidth draws a thin vertical line.
		icon.setBackgroundColor( Color.WHITE ) ;
		icon.setPadding( 0, separatorPadding, 0, separatorPadding ) ;
		LayoutParams lParam = new LayoutParams(
				 separatorWidth, LayoutParams.MATCH_PARENT ) ;
		lParam.setMargins( 0, 0, separatorPadding, 0 ) ;
		addView( icon, lParam ) ;
	}

	/**
	 * INVISIBLE keeps each view's space, so the remaining buttons do not shift.
	 */
	public void hideViewsWithTag( int tag ) {
		ArrayList views = findViewsWithTag( this, tag ) ;
		   for (Object view : views) {
		       ( (View) view ).setVisibility( INVISIBLE ) ;
		   }
	}

	public void showViewsWithTag( int tag ) {
		ArrayList views = findViewsWithTag( this, tag ) ;
		   for (Object view : views) {
		       ( (View) view ).setVisibility( VISIBLE ) ;
		   }
	}

	/**
	 * A blank, untagged ImageView without a click listener, used only to take up weighted space.
	 */
	private void addWeightedSpacer( ViewGroup vGroup, int weight ) {
		ImageView icon = new ImageView( context ) ;
		icon.setPadding( 0, separatorPadding, 0, separatorPadding ) ;
		LayoutParams lParam = new LayoutParams(
				 separatorWidth, LayoutParams.MATCH_PARENT ) ;
		lParam.weight = 1.0f ;
		lParam.setMargins( 0, 0, separatorPadding, 0 ) ;
		vGroup.addView( icon, lParam ) ;
	}

	/**
	 * Depth-first: a group's descendants are collected before the group's own tag is checked.
	 */
	private ArrayList findViewsWithTag( ViewGroup root, int tag ) {
		ArrayList result = new ArrayList() ;
		int childrenCount = root.getChildCount() ;
		for ( int i = 0 ; i < childrenCount ; ++i ) {
			View child = root.getChildAt( i ) ;
			if (child instanceof ViewGroup)
				result.addAll( findViewsWithTag( (ViewGroup) child, tag ) ) ;				
			Object curTag = child.getTag() ;
			if ( curTag != null ) {
				// Tags are compared by parsing their string form, so every tagged child must hold
				// an integer tag; otherwise NumberFormatException propagates.
				if ( Integer.parseInt( curTag.toString() )
						== tag )
					result.add( child ) ;
				// Logs every tagged view it visits, whether it matches or not.
				Log.v( logTag, String.format( "view tag = %s", child.getTag().toString() ) ) ;
			}		
		}
		return result ;
	}

	/**
	 * Shows the icon of this drawable id again.
	 */
	public void setIcon( int drawableId ) {
		// Only makes matching views visible again; their images are unchanged.
		showViewsWithTag( drawableId ) ;
	}

	/**
	 * Passing null turns off dispatch of taps.
	 */
	public void setStatusBarListener(StatusBarListener statusBarListener) {
		this.statusBarListener = statusBarListener;
	}

}
