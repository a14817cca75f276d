package com.selvedex.tubeplayer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.selvedex.tubeplayer.R;

/**
 * Shows Search, History and Settings as three tabs. The tab fragments are added to the activity's
 * fragment manager, the one whose back stack Back pops, so Back from the search results returns
 * to the saved keywords.
 */
public class HomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_home, container, false);
		TabHost mTabHost = (TabHost) mView.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		addTab(mTabHost, R.string.tab_search, R.id.tab_search);
		addTab(mTabHost, R.string.tab_history, R.id.tab_history);
		addTab(mTabHost, R.string.tab_settings, R.id.tab_settings);
		return mView;
	}

	private void addTab(TabHost pTabHost, int pTitle, int pContainer) {
		String title = getString(pTitle);
		pTabHost.addTab(pTabHost.newTabSpec(title).setIndicator(title)
				.setContent(pContainer));
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a recreation the fragment manager restores the tab fragments itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.tab_search, new SearchFragment())
					.add(R.id.tab_history, new HistoryFragment())
					.add(R.id.tab_settings, new SettingsFragment()).commit();
		}
	}
}
