/*
 * Shows nine guide pages in a ViewFlipper that the user pages through by swiping sideways. onTouch
 * compares the x of the press with the x of the release to choose the next or previous page. The
 * directions are mirrored when the app language code is "ar". onCheckedChanged starts or stops
 * automatic flipping for whichever compound button it is registered on, and the close button
 * finishes the activity.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DebugLogger;

/**
 * 
 * Description: Shows the guide pages in a swipeable ViewFlipper.
 * 
 */
public class Guide extends SherlockActivity implements View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

	ViewFlipper flipper;
	/**
	 * downX is written on ACTION_DOWN and read on the following ACTION_UP; both fields keep their
	 * values between gestures.
	 */
	float downX;
	float upX;
	private String tag = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());

		Integer.parseInt(themeTag);
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		setLocaleLayoutDirection();
		// onTouch handles touches on the flipper itself, not on its child pages.
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		flipper.setOnTouchListener(this);

		RelativeLayout guideView1 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_1, null);
		RelativeLayout guideView2 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_2, null);
		RelativeLayout guideView2e = (RelativeLayout) View.inflate(this,
				R.layout.guideview_tab_add, null);
		RelativeLayout guideView3 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_3, null);
		RelativeLayout guideView4 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_4, null);
		RelativeLayout guideViewTabNav = (RelativeLayout) View.inflate(this,
				R.layout.guideview_tab_nav, null);

		RelativeLayout guideView5 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_setting, null);
		RelativeLayout guideView6 = (RelativeLayout) View.inflate(this,
				R.layout.guideview_thumb_setting, null);
		RelativeLayout guideViewLast = (RelativeLayout) View.inflate(this,
				R.layout.guideview_last, null);

		// The order of the addView calls is the page order. As ViewAnimator does, showNext past
		// the last page wraps to the first, and showPrevious before the first wraps to the last.
		flipper.addView(guideView1);
		flipper.addView(guideView2);
		flipper.addView(guideView2e);
		flipper.addView(guideView3);
		flipper.addView(guideView4);
		flipper.addView(guideViewTabNav);
		flipper.addView(guideView5);
		flipper.addView(guideView6);
		flipper.addView(guideViewLast);

		// button1 is looked up in the activity layout, not in a guide page.
		Button closeButton = (Button) findViewById(R.id.button1);
		closeButton.setOnClickListener(this);

	}

	@TargetApi(17)
	private void setLocaleLayoutDirection() {
		// Layout direction follows the locale only from API 17 on; earlier versions stay
		// left-to-right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(
					View.LAYOUT_DIRECTION_LOCALE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v(tag, String.format("onTouch part: starting"));
		if (v == flipper) {
			// For "ar", a press at x 100 released at x 400 gives upX > downX and shows the next
			// page, so a swipe to the right goes forward.
			if (AppUtils.getLanguageCode(getApplicationContext()).equals("ar")) {
				Log.v(tag, String.format("Arabic part: starting"));
				// A tap with equal x does not change the page.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = event.getX();
					if (upX > downX) { // next page
						flipper.setInAnimation(AnimationUtils.loadAnimation(
								this, R.anim.right_slide_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(
								this, R.anim.left_slide_out));
						flipper.showNext();
					} else if (upX < downX) { // previous page
						flipper.setInAnimation(AnimationUtils.loadAnimation(
								this, R.anim.left_slide_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(
								this, R.anim.right_slide_out));
						flipper.showPrevious();
					}
				}
			} else {
				// For other languages, the same press at 100 and release at 400 shows the previous
				// page, so a swipe to the left goes forward.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					upX = event.getX();
					if (upX < downX) { // next page
						flipper.setInAnimation(AnimationUtils.loadAnimation(
								this, R.anim.left_slide_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(
								this, R.anim.right_slide_out));
						flipper.showNext();
					} else if (upX > downX) { // previous page
						flipper.setInAnimation(AnimationUtils.loadAnimation(
								this, R.anim.right_slide_in));
						flipper.setOutAnimation(AnimationUtils.loadAnimation(
								this, R.anim.left_slide_out));
						flipper.showPrevious();
					}
				}
			}
			// Returning true for the flipper consumes ACTION_DOWN, which is needed for the
			// gesture's later ACTION_UP to reach this listener. Move events are ignored, and other
			// views get false.
			return true;
		}
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_slide_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_slide_out));
			// Pages then change every 3000 ms, with both animations sliding left, until the button
			// is unchecked.
			flipper.setFlipInterval(3000);
			flipper.startFlipping();
		} else {
			flipper.stopFlipping();
		}
	}

	@Override
	public void onClick(View v) {
		// A click on any view that uses this listener closes the guide; only the close button is
		// registered here.
		finish();
	}

}
