/*
 * Builds AlertDialogs on the given activity with one OK button from the app's strings.
 * showConnectionError and showDialog narrow down to showMessageDialog, which closes on OK.
 * showFinishingDialog is the one whose OK also ends the activity.
 */
package com.norteren.mediapocket.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norteren.mediapocket.app.R;

/**
 * Message dialogs with one OK button, shown on the given activity from the UI thread.
 */
public class DialogHelper {

	public static void showConnectionError(Context context, Activity activity) {
		// The title comes from resources; the message is a fixed English text.
		showDialog(context, activity, activity.getString(R.string.sorry_txt), "No network connection.");
	}

	public static void showDialog(Context context, Activity activity, String title, String message) {
		// Cancelable, so the back key also closes the dialog.
		showMessageDialog(context, activity, title, message, true);
	}

	public static void showMessageDialog(Context context, Activity activity, String title, String message,
			boolean cancelable) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(activity.getString(R.string.ok_txt), null).show();
	}

	/**
	 * OK also closes the activity.
	 */
	public static void showFinishingDialog(Context context, final Activity activity, String title,
			String message) {
		// Not cancelable, so back can't close it and OK is the only way out, which always finishes
		// the activity.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(activity.getString(R.string.ok_txt), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}
}
