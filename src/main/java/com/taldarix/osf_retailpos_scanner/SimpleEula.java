/*
 * Shows the licence dialog at most once per app version. show() looks up the installed versionCode
 * and returns at once if the activity's private preferences hold true under "eula_" plus that
 * code. Otherwise it opens a dialog that the back key cannot close, with the update notes followed
 * by the licence text. Accepting stores the flag and closes the dialog; declining finishes the
 * activity that owns it.
 */
package com.taldarix.osf_retailpos_scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Shows the end-user licence agreement until the user accepts it for this version of the app.
 */
public class SimpleEula {

	private static final String EULA_PREFIX = "eula_";
	private Activity mActivity;

	public SimpleEula(Activity context) {
		mActivity = context;
	}

	public void show() {
		PackageInfo versionInfo;
		try {
			versionInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for the app's own package, so this exception is rethrown unchecked
			// instead of being handled.
			throw new RuntimeException(e);
		}
		// The key names the versionCode, so every new version asks again.
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		// getPreferences is scoped to this activity, so an acceptance recorded through one
		// activity is not seen by a SimpleEula built on a different activity.
		final SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		if (prefs.getBoolean(eulaKey, false)) return;

		String title = mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;
		String message = mActivity.getString(R.string.updates) + mActivity.getString(R.string.eula);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.byes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(eulaKey, true);
						// commit writes synchronously, so the flag is stored before the dialog
						// closes and a relaunch right after sees it.
						editor.commit();
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton(R.string.bno, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Close the activity as the licence was not accepted
						mActivity.finish();
					}
				});
		builder.create().show();
	}
}
