/*
 * Shows the watch history stored through SQLUtils and opens VideoPlayer for a tapped entry. The
 * list is reloaded on a background AsyncTask at each onStart and whenever a caching-completed or
 * reload broadcast arrives. That receiver is registered on the activity in onCreate and removed in
 * onDestroy, so reloads can also happen while the fragment is stopped. Each reload builds a new
 * SearchedVideoAdapter, which onItemClick then reads.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ironsource.mobilcore.MobileCore;
import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.VideoPlayer;
import com.selvedex.tubeplayer.adapters.SearchedVideoAdapter;
import com.selvedex.tubeplayer.modals.Video;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.Utils;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String tag = HistoryFragment.class.getSimpleName();
	ListView mListView;

	private SearchedVideoAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_history, container,
				false);
		mListView = (ListView) mView.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Both actions trigger the same reload; each must also be added to the IntentFilter in
	 * onCreate, or it never arrives.
	 */
	BroadcastReceiver mCacheCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(tag, "onReceive");
			if (intent.getAction().equals("com.tubeplayer.caching.COMPLETED")) {
				loadHistory();
			}
			else if (intent.getAction().equals("com.tubeplayer.action.RELOAD"))
			{
				loadHistory();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.tubeplayer.caching.COMPLETED");
		mIntentFilter.addAction("com.tubeplayer.action.RELOAD");
		// Registered on the activity, so it must be unregistered in onDestroy with this same
		// receiver object.
		getActivity().registerReceiver(mCacheCompleteReceiver, mIntentFilter);

	}

	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy");
		getActivity().unregisterReceiver(mCacheCompleteReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		// An interstitial is requested on every resume, including each return from the player.
		MobileCore.showInterstitial(getActivity(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart");

		// Reloading in onStart refreshes the list each time the fragment becomes visible again,
		// for example after the player closes.
		loadHistory();
	}

	private void loadHistory() {
		// THREAD_POOL_EXECUTOR lets this query run alongside other AsyncTasks instead of waiting
		// on the default serial executor.
		new AsyncTask<Void, Void, ArrayList<Video>>() {

			@Override
			protected ArrayList<Video> doInBackground(Void... params) {
				return SQLUtils.getInstance(getActivity()).getHistory();
			}

			@Override
			protected void onPostExecute(ArrayList<Video> result) {
				// The query can finish after the fragment is detached; without this check
				// getActivity and the list would be used on a fragment no longer attached.
				if (isAdded()) {
					mAdapter = new SearchedVideoAdapter(result, getActivity());
					mListView.setAdapter(mAdapter);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Method called when an item from the history list is selected
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		Video mVideo = mAdapter.getItem(position);
		Log.d(tag, "title=" + mVideo.getTitle());

		String cachingPath = SQLUtils.getInstance(getActivity()).getCachedPath(
				mVideo.getId());
		// A video with a cached path plays even offline; only uncached videos need a connection.
		if (TextUtils.isEmpty(cachingPath) && !Utils.isOnline(getActivity())) {
			Toast.makeText(getActivity(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		} else {

			// The video is written to history again before playback starts.
			SQLUtils.getInstance(getActivity()).addToHistory(mVideo);
			Intent videoIntent = new Intent(getActivity(), VideoPlayer.class);
			videoIntent.putExtra("videoId", mVideo.getId());
			videoIntent.putExtra("title", mVideo.getTitle());
			startActivity(videoIntent);
		}
	}
}
