/*
 * Sets up the main screen: initializes the ad SDK for interstitials, inflates the layout that
 * holds the home fragment, requests an interstitial, then looks up that fragment and configures
 * the action bar without up navigation.
 */
package com.selvedex.tubeplayer;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.ironsource.mobilcore.MobileCore;
import com.selvedex.tubeplayer.fragments.HomeFragment;

public class MainActivity extends ActionBarActivity {
	private static final String Tag = MainActivity.class.getSimpleName();

	private HomeFragment mHomeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Tag, "onCreate");
		// Initialization must come before the showInterstitial request below, which depends on it.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
		setContentView(R.layout.activity_main);
		MobileCore.showInterstitial(this, null);
		// The lookup works only after setContentView has inflated the layout declaring this
		// fragment.
		mHomeFragment = (HomeFragment) getSupportFragmentManager()
				.findFragmentById(R.id.home_fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

}
