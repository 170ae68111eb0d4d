/*
 * Presents a fullscreen, portrait-only screen with three ClickWheel widgets whose models each get
 * a binder listener built with this activity. A shared CancelFlag instance is fetched in onCreate
 * and reset in onDestroy, so the flag is cleared whenever this screen is destroyed.
 */
package com.norteren.mediapocket.app.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.state.CancelFlag;
import com.norteren.mediapocket.app.utils.DebugLogger;
import com.norteren.mediapocket.app.widgets.ClickWheel;

public class PasswordActivity extends SherlockActivity {

	private int wheelOneValue = 0;
	private int wheelTwoValue = 0;
	private int wheelThreeValue = 0;
	private String tag = this.getClass().getSimpleName();

	/**
	 * Null until onCreate fetches the singleton; onDestroy dereferences it, so it relies on
	 * onCreate having reached that assignment.
	 */
	private CancelFlag cancelFlag = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelFlag.reset();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_Sherlock_Light);

		// Window features and flags are requested before super.onCreate and setContentView,
		// because requestWindowFeature must come before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Locked to portrait, so rotation does not recreate the activity, run onDestroy or reset
		// cancelFlag.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		cancelFlag = CancelFlag.getInstance();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());
		Integer.parseInt(themeTag);

		setContentView(R.layout.activity_password);

		// Each wheel's model gets a different binder class, all constructed with this activity.
		ClickWheel clickWheel = (ClickWheel) findViewById(R.id.wheel);
		clickWheel.getModel().addListener(new PasswordTextBinder(this));

		ClickWheel clickWheel1 = (ClickWheel) findViewById(R.id.wheel1);
		clickWheel1.getModel().addListener(new PasswordText1Binder(this));

		ClickWheel clickWheel2 = (ClickWheel) findViewById(R.id.wheel2);
		clickWheel2.getModel().addListener(new PasswordText2Binder(this));

	}

}
