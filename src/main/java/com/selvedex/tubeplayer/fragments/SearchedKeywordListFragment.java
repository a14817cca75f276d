/*
 * Lists the search keywords saved through SQLUtils and hands a tapped keyword to an
 * OnKeywordSelected listener. getInstance stores that listener both as a field and as the target
 * fragment. The list loads on a background AsyncTask in onActivityCreated and again on each
 * reload-keywords broadcast. The receiver for that broadcast is held from onCreate to onDestroy.
 */
package com.selvedex.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.adapters.SearchedKeywordAdapter;
import com.selvedex.tubeplayer.modals.Keywords;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.Utils;

import java.util.ArrayList;

public class SearchedKeywordListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private static final String tag = SearchedKeywordListFragment.class
			.getSimpleName();

	private ListView mListView;
	private TextView mTextView;

	/**
	 * Callback through which a tapped keyword is handed to the fragment that runs the search.
	 */
	public interface OnKeywordSelected {
		void searchVideoForKeyword(String keyword);
	}

	/**
	 * Null after the system recreates this fragment, until onActivityCreated fills it.
	 */
	OnKeywordSelected mKeywordSelected;

	/**
	 * The listener, a fragment, is also the target fragment, which the fragment manager keeps when it
	 * rebuilds this one through the default constructor; onActivityCreated takes it back from there.
	 */
	public static SearchedKeywordListFragment getInstance(
			OnKeywordSelected listener) {
		SearchedKeywordListFragment mFragment = new SearchedKeywordListFragment();
		mFragment.mKeywordSelected = listener;
		// The cast requires the listener to be a Fragment; any other implementation throws
		// ClassCastException here.
		mFragment.setTargetFragment((Fragment) listener, 0);
		return mFragment;
	}

	BroadcastReceiver mReloadKeywordsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(tag, "onReceive");
			if (intent.getAction()
					.equals("com.tubeplayer.action.RELOAD_KEYWORDS")) {
				loadSearchKeywords();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.tubeplayer.action.RELOAD_KEYWORDS");
		// Held on the activity from here to onDestroy, so broadcasts reload the list even while
		// the fragment is stopped.
		getActivity().registerReceiver(mReloadKeywordsReceiver, mIntentFilter);
	}

	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy");
		getActivity().unregisterReceiver(mReloadKeywordsReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View mView = inflater.inflate(R.layout.fragment_searched_keyword_list,
				container, false);
		mListView = (ListView) mView.findViewById(R.id.list);

		mTextView = (TextView) mView.findViewById(R.id.tvSearchResults);
		mTextView.setText(R.string.searched_keywords);
		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// Filled only when null; the target fragment must implement OnKeywordSelected, or the cast
		// throws.
		if (mKeywordSelected == null)
			mKeywordSelected = (OnKeywordSelected) getTargetFragment();
		mListView.setOnItemClickListener(this);
		// Runs on every onActivityCreated, so a rebuilt view is refilled from the database.
		loadSearchKeywords();
	}

	private void loadSearchKeywords() {
		Log.d(tag, "loadSearchKeywords");
		new AsyncTask<Void, Void, ArrayList<Keywords>>() {

			@Override
			protected ArrayList<Keywords> doInBackground(Void... params) {
				// The database read happens on a pool thread; only onPostExecute touches the list
				// view.
				return SQLUtils.getInstance(getActivity())
						.getSearchKeywords();
			}

			@Override
			protected void onPostExecute(ArrayList<Keywords> result) {
				super.onPostExecute(result);
				Log.d(tag, "onPostExecute");
				Log.d(tag, "isAdded= " + isAdded());
				// Skips the update if the fragment was removed while the query ran, since
				// getActivity would then be null.
				if (isAdded()) {
					SearchedKeywordAdapter mAdapter = new SearchedKeywordAdapter(
							result, getActivity());
					mListView.setAdapter(mAdapter);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		// Offline taps only show a toast and never reach the listener.
		if (Utils.isOnline(getActivity())) {
			// SearchedKeywordAdapter.getItem returns Keywords, which is why this cast holds.
			Keywords keyword = (Keywords) adapter.getItemAtPosition(position);
			mKeywordSelected.searchVideoForKeyword(keyword.getKeyword());
		} else {
			Toast.makeText(getActivity(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}
}
