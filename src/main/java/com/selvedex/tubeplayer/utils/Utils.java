/*
 * Static helpers over system services and settings: network state read from the
 * ConnectivityManager's active network, hiding the soft keyboard, and choosing the folder cached
 * videos go to.
 */
package com.selvedex.tubeplayer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class Utils {

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as offline instead of throwing.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A connected mobile network returns false here even though isOnline returns true for it.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 means no hide flags; the view's window token picks the window whose keyboard is
		// closed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The folder videos are cached in: on the SD card named by SECONDARY_STORAGE when that setting
	 * is on and the card is writable, else the app's own external files folder.
	 */
	public static String getDownloadPath(Context context) {
		// An unset variable gives null, which the check below treats like an absent card, so the
		// setting alone never redirects downloads.
		String secondary_sd = System.getenv("SECONDARY_STORAGE");
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				Tags.IS_DOWNLOAD_TO_SDCARD, false)
				&& secondary_sd != null && new File(secondary_sd).canWrite()) {
			// Videos go into a subfolder named by the package name, not the card's root.
			return new File(secondary_sd, context.getPackageName()).getAbsolutePath();
		}
		return context.getExternalFilesDir(null).getAbsolutePath();
	}
}
