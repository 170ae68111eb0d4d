/*
 * Mirrors a NickWheel's current nick, as decimal text, into the PasswordActivity's text2 view.
 */
package com.norteren.mediapocket.app.activity;

import android.widget.TextView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.widgets.NickWheel;
import com.norteren.mediapocket.app.widgets.NickWheelListener;

class PasswordText2Binder implements NickWheelListener {


	final PasswordActivity activity;
	

	PasswordText2Binder(PasswordActivity passwordActivity){
		this.activity = passwordActivity;
	}
	
	/**
	 * The view is looked up on every change, and the text comes from getCurrentNick rather than
	 * the nick argument.
	 */
	@Override
	public void onNickChanged(NickWheel wheel, int nick) {
		((TextView) activity.findViewById(R.id.text2)).setText(wheel.getCurrentNick() + "");
	}

}
