/*
 * Shows a paged list of video search results for one keyword, fetching each page over the network
 * and parsing it with Gson into Video items. onActivityCreated reads the keyword from saved state
 * or the arguments and requests the first page, and the scroll listener requests later pages when
 * scrolling stops at the last row. loadMoreData, its callbacks and the scroll listener share
 * mStartIndex, mHasLoadMoreItems and isLoading to decide whether to ask again and from where. A
 * receiver registered in onCreate marks a listed video as cached when a broadcast names its id,
 * and a tap on a row opens the player for that video.
 */
package com.selvedex.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvedex.tubeplayer.R;
import com.selvedex.tubeplayer.VideoPlayer;
import com.selvedex.tubeplayer.adapters.SearchedVideoAdapter;
import com.selvedex.tubeplayer.interfaces.Callbacks;
import com.selvedex.tubeplayer.modals.Video;
import com.selvedex.tubeplayer.modals.VideoResponse;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.AsyncWebServiceLoader;
import com.selvedex.tubeplayer.utils.MyProgressDialog;
import com.selvedex.tubeplayer.utils.RequestBuilder;
import com.selvedex.tubeplayer.utils.Utils;

import java.util.ArrayList;

public class SearchedVideoListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String tag = SearchedVideoListFragment.class.getSimpleName();

    /**
     * Key for the keyword in both the arguments and the saved state, so a recreated fragment
     * searches the same keyword again.
     */
    public static final String EXTRA_KEYWORD = "keyword";
    private String mKeyword = "";

    private ListView mListView;
    private TextView mTextView;

    private ArrayList<Video> mVideos;
    private SearchedVideoAdapter mAdapter;

    private MyProgressDialog myProgressDialog;
    private View footerView;

    /**
     * mStartIndex is the 1-based start index sent with the next request and grows by the count of
     * items in each reply; mSkippedItems counts returned items kept out of the list.
     */
    private int mStartIndex = 1, mSkippedItems = 0;
    /**
     * mHasLoadMoreItems turns false once a reply has no items or the start index passes the
     * reported total, and after that no request is sent; isLoading is true while a request is
     * outstanding.
     */
    private boolean mHasLoadMoreItems = true, isLoading = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEYWORD, mKeyword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView because the adapter is given this same list and shows
        // whatever is added to it later.
        mVideos = new ArrayList<>();
        Log.d(tag, "onCreate");

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.tubeplayer.caching.COMPLETED");
        // Registered on the activity, so onDestroy must unregister it from that same activity.
        getActivity().registerReceiver(mCacheCompleteReceiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mCacheCompleteReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");

        View mView = inflater.inflate(R.layout.fragment_searched_keyword_list, container, false);
        mListView = (ListView) mView.findViewById(R.id.list);
        mTextView = (TextView) mView.findViewById(R.id.tvSearchResults);
        mTextView.setText(R.string.search_results);

        footerView = inflater.inflate(R.layout.load_more, mListView, false);
        // Footers are added before setAdapter because older Android versions reject addFooterView
        // after an adapter is set. The footer is not selectable, so a tap on it reaches no
        // onItemClick.
        mListView.addFooterView(footerView, null, false);

        mAdapter = new SearchedVideoAdapter(mVideos, getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Only the latest onScroll values are kept; the end-of-list check runs when scrolling goes
        // idle, not on every scroll step.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.isScrollCompleted(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
            }

            // Loads the next page once scrolling stops at the end of the list
            private void isScrollCompleted(int scrollState) {
                if (this.currentVisibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer while it is attached, so this holds only when
                    // the last row, footer or video, is on screen.
                    if (mListView.getLastVisiblePosition() >= mListView.getCount() - 1) {
                        if (!mHasLoadMoreItems) {
                            // Once paging has ended, the footer is taken away instead of being
                            // shown again.
                            if (mListView.getFooterViewsCount() > 0)
                                mListView.removeFooterView(footerView);
                        } else {
                            if (!isLoading) {
                                if (mListView.getFooterViewsCount() == 0)
                                    mListView.addFooterView(footerView, null, false);
                                loadMoreData();
                            }
                        }
                    }
                }
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");

        if (savedInstanceState != null) {
            mKeyword = savedInstanceState.getString(EXTRA_KEYWORD);
        } else {
            // Without saved state the arguments must carry EXTRA_KEYWORD, because nothing else
            // sets the keyword.
            mKeyword = getArguments().getString(EXTRA_KEYWORD);
        }

        // Only the first page is requested here; the scroll listener asks for every later page.
        loadMoreData();
    }

    private void loadMoreData() {
        if (mHasLoadMoreItems) {
            // Set before the request so that repeated idle events at the bottom send no
            // duplicate requests, the first page's included; onResponse and onError clear it.
            isLoading = true;
            AsyncWebServiceLoader loader = new AsyncWebServiceLoader();
            loader.setCallback(new Callbacks() {
                @Override
                public void onResponse(String result) {
                    // The reply can come after the fragment is detached, and returning here keeps
                    // it from touching views or the activity then.
                    if (!isAdded()) return;
                    isLoading = false;
                    if (mListView.getFooterViewsCount() > 0) mListView.removeFooterView(footerView);
                    // An empty reply only clears the loading state and leaves mHasLoadMoreItems
                    // true, so a later idle scroll at the end sends the same start index again.
                    if (!TextUtils.isEmpty(result)) {
                        VideoResponse mResponse = new Gson().fromJson(result, VideoResponse.class);
                        if (mResponse.getData().getItems() != null) {
                            // start-index is the 1-based index of the first item wanted, so the
                            // next request starts at the first item not yet received.
                            mStartIndex += mResponse.getData().getItems().size();

                            // Keep only videos whose syndication is not denied
                            for (Video v : mResponse.getData().getItems()) {
                                // A video is also skipped when it has no access control or no
                                // syndication value, and denied is matched ignoring case; skipped
                                // items have already advanced mStartIndex.
                                if (v.getAccessControl() == null || v.getAccessControl().getSyndicate() == null || v.getAccessControl().getSyndicate().equalsIgnoreCase("denied")) {
                                    mSkippedItems++;
                                } else {
                                    mVideos.add(v);
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                            // For example, with a reported total of 28 and 25 items a page,
                            // paging stops after the second reply, when mStartIndex reaches 29.
                            if ((mStartIndex) > mResponse.getData().getTotalItems()) {
                                mHasLoadMoreItems = false;
                            }
                        } else
                            mHasLoadMoreItems = false;
                    }
                }

                @Override
                public void onError(String error) {
                    if (!isAdded()) return;
                    if (myProgressDialog != null && myProgressDialog.isShowing())
                        myProgressDialog.dismiss();
                    isLoading = false;
                    if (mListView.getFooterViewsCount() > 0) mListView.removeFooterView(footerView);

                    // The loader's error text is shown as it is; with isLoading cleared, the next
                    // idle scroll at the end retries from the same start index.
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            });
            // The request uses the keyword and the current start index, and the callbacks above
            // update the shared state when it completes.
            loader.execute(RequestBuilder.getSearchVideoRequest(mKeyword, mStartIndex));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View v, int position, long id) {
        // The list has no header views, so the position maps straight to an adapter item.
        Video mVideo = mAdapter.getItem(position);
        Log.d(tag, "title=" + mVideo.getTitle());
        String cachingPath = SQLUtils.getInstance(getActivity()).getCachedPath(mVideo.getId());

        // Playback is refused only when the video has no cached path and the device is offline, so
        // a cached video still opens without a connection.
        if (TextUtils.isEmpty(cachingPath) && !Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        } else {
            // The video is added to history before the player starts, and the player is given only
            // its id and title.
            SQLUtils.getInstance(getActivity()).addToHistory(mVideo);
            Intent videoIntent = new Intent(getActivity(), VideoPlayer.class);
            videoIntent.putExtra("videoId", mVideo.getId());
            videoIntent.putExtra("title", mVideo.getTitle());
            startActivity(videoIntent);
        }
    }

    BroadcastReceiver mCacheCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String vId = intent.getStringExtra("id");
            Log.d(tag, "Download complete Receiver vId=" + vId);
            // Broadcasts with other actions are ignored; only the first video with a matching id
            // is marked, then the loop stops and the list redraws.
            if (intent.getAction().equals("com.tubeplayer.caching.COMPLETED")) {
                if (mVideos != null) {
                    for (Video v : mVideos) {
                        if (v.getId().equals(vId)) {
                            v.setCached(true);
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    };
}
