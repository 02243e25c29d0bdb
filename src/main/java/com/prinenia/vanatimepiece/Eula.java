package com.prinenia.vanatimepiece;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The licence agreement. It is shown on every start until it has been accepted once; refusing it
 * closes the app.
 */
public class Eula {

	private static final String PREF_EULA_ACCEPTED = "EulaAccepted";

	private Eula() {
	}

	/**
	 * Shows the agreement unless it has been accepted before.
	 */
	public static void show(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(MainActivity.MAIN_PREF, 0);
		if (!settings.getBoolean(PREF_EULA_ACCEPTED, false)) {
			showForced(activity);
		}
	}

	/**
	 * Shows the agreement whether or not it has been accepted.
	 */
	public static void showForced(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.info_eula);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = activity.getSharedPreferences(MainActivity.MAIN_PREF, 0).edit();
				editor.putBoolean(PREF_EULA_ACCEPTED, true);
				editor.commit();
			}
		});

		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});

		// Backing out of the dialog counts as refusing.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});

		builder.create().show();
	}
}
