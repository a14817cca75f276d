package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the MobileCore ad SDK, which is not served: it takes the calls that the app makes
 * and shows no ad.
 */
public class MobileCore {
	private static final String TAG = "MobileCore";

	public enum LOG_TYPE {
		PRODUCTION
	}

	public enum AD_UNITS {
		INTERSTITIAL
	}

	public static void init(Activity activity, String devHash, LOG_TYPE logType,
			AD_UNITS... adUnits) {
		Log.d(TAG, "init (stand-in, no ads)");
	}

	public static void showInterstitial(Activity activity, Object callback) {
		Log.d(TAG, "showInterstitial (stand-in, no ad shown)");
	}
}
