/*
 * Drives the search tab against the local video service: suggestions in the search box, the
 * results feed and its paging, error and offline handling, and the list of saved words. The search
 * container holds either the saved-words fragment or the results fragment, so shown(), list() and
 * titles() look the current one up on each call. titles() reads both Video and Keywords rows into
 * plain strings, so one helper checks either list.
 */
package com.selvedex.tubeplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvedex.tubeplayer.fragments.SearchedKeywordListFragment;
import com.selvedex.tubeplayer.fragments.SearchedVideoListFragment;
import com.selvedex.tubeplayer.modals.Keywords;
import com.selvedex.tubeplayer.modals.Video;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Suggestions, search results and saved words. */
public class SearchTest extends AppHarness {
	MainActivity activity;
	AutoCompleteTextView box;

	@Before
	public void open() {
		activity = startApp();
		box = (AutoCompleteTextView) activity.findViewById(R.id.txtSearch);
	}

	/**
	 * Changes as searches and Back replace the container's fragment.
	 */
	Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
	}

	ListView list() {
		return (ListView) shown().getView().findViewById(R.id.list);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = list().getAdapter();
		// A list with no adapter yet reads as empty; rows that are neither Video nor Keywords,
		// such as a loading row, are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Video) titles.add(((Video) item).getTitle());
			if (item instanceof Keywords) titles.add(((Keywords) item).getKeyword());
		}
		return titles;
	}

	void search(String word) {
		box.setText(word);
		// The same action the keyboard's search key sends.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Scrolls the results to their end, as a finger that stops there does. */
	void scrollToEnd() {
		ListView list = list();
		// Selecting the last row moves the list to its end; idle lets the layout settle first.
		list.setSelection(list.getCount() - 1);
		idle();
		// ListView has no getter for its scroll listener, so it's read by reflection and told that
		// scrolling stopped, which is what asks for the next page.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void suggestionsShowAndPickingOneSavesAndSearchesIt() throws Exception {
		// The suggestion drop-down only shows for a focused box.
		box.requestFocus();
		box.setText("sleepy");
		waitUntil(() -> box.getAdapter().getCount() > 0 && box.isPopupShowing());
		assertEquals("sleepy cat compilation", box.getAdapter().getItem(0));

		box.setListSelection(0);
		box.performCompletion();
		// Picking a suggestion replaces the saved words with the results fragment, which for this
		// phrase holds one video.
		waitUntil(() -> shown() instanceof SearchedVideoListFragment && titles().size() == 1);
		assertEquals("Sleepy cat compilation", titles().get(0));
		// The picked suggestion, not the typed text, is saved as the newest word.
		assertEquals("sleepy cat compilation",
				SQLUtils.getInstance(activity).getSearchKeywords().get(0).getKeyword());
	}

	@Test
	public void searchListsSyndicatedResultsAndPagesToTheTotal() throws Exception {
		search("guitar");
		waitUntil(() -> titles().size() > 0);
		assertEquals("guitar", SQLUtils.getInstance(activity).getSearchKeywords().get(0).getKeyword());
		// 25 of 28 hits, less lesson 7 (denied) and lesson 13 (no access control)
		assertEquals(23, titles().size());
		assertFalse(titles().contains("Guitar lesson 7: tuning by ear"));
		assertFalse(titles().contains("Guitar lesson 13: reading tabs"));

		ListView list = list();
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Guitar lesson 1: open chords", ((TextView) row.findViewById(R.id.title)).getText());
		// View counts read as "<n> views" and durations as mm:ss.
		assertEquals("1253 views", ((TextView) row.findViewById(R.id.txtViews)).getText().toString());
		assertEquals("04:37", ((TextView) row.findViewById(R.id.txtDuration)).getText().toString());
		assertEquals("Six Strings Daily", ((TextView) row.findViewById(R.id.artist)).getText());
		ImageView thumb = (ImageView) row.findViewById(R.id.coverImage);
		// Thumbnails arrive in the background through the image loader.
		waitUntil(() -> thumb.getDrawable() != null);

		scrollToEnd();
		// The second page starts at index 26, right after the first 25 hits, and adds the 3 hits
		// 26 to 28, giving 23 + 3 = 26 rows.
		waitUntil(() -> titles().size() == 26);
		assertTrue(service.requests.toString().contains("start-index=26"));
		assertEquals("Guitar lesson 28: first song", titles().get(25));

		// 25 + 3 hits fetched equal the total of 28, so a further scroll asks for nothing and the
		// loading footer is removed.
		scrollToEnd();
		idle();
		assertEquals(2, requestsTo("/feeds/api/videos"));
		assertEquals(0, list().getFooterViewsCount());
	}

	@Test
	public void whileTheFirstPageLoadsScrollingAsksOnceAndItsRowOpensNothing() throws Exception {
		box.setText("guitar");
		// While the test holds this lock the first page stays loading, so the scroll and tap below
		// happen against the loading row.
		synchronized (service.requests) { // the service answers once this is let go
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			idle();
			scrollToEnd();
			// During loading the only child is the loading row; it's tapped at its centre with a
			// down and an up 50 ms apart.
			View loading = list().getChildAt(0);
			float x = loading.getWidth() / 2f, y = loading.getTop() + loading.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			idleFor(500);
		}
		// Tapping the loading row opens no player.
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitUntil(() -> titles().size() > 0);
		idleFor(500);
		// Scrolling during the first load sends no second request, and the first page still yields
		// its 23 rows.
		assertEquals(1, requestsTo("/feeds/api/videos"));
		assertEquals(23, titles().size());
	}

	@Test
	public void anErrorStatusIsShownAsAnError() throws Exception {
		// Requests go through the HTTP proxy setting, so pointing the proxy port here sends them
		// to a server that always returns 503 with no body.
		HttpServer down = answering(503, new byte[0]);
		System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
		try {
			search("guitar");
			// The toast shows the status code with its reason phrase.
			waitUntil(() -> "503 Service Unavailable".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally so later tests reach the video service again.
			System.setProperty("http.proxyPort", String.valueOf(service.port()));
			down.stop(0);
		}
	}

	@Test
	public void offlineOrBlankSearchSendsNoRequest() throws Exception {
		network(-1);
		search("guitar");
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

		network(android.net.ConnectivityManager.TYPE_MOBILE);
		// A blank word: the saved words stay shown, no feed request is sent and nothing is saved.
		search("   ");
		idle();
		assertTrue(shown() instanceof SearchedKeywordListFragment);
		assertEquals(0, requestsTo("/feeds/api/videos"));
		assertTrue(SQLUtils.getInstance(activity).getSearchKeywords().isEmpty());
	}

	@Test
	public void savedWordsListNewestFirstSearchAgainAndClear() throws Exception {
		search("piano");
		waitUntil(() -> titles().size() == 2);
		Thread.sleep(1100); // saved words are timed to the second
		search("cat");
		waitUntil(() -> titles().contains("Sleepy cat compilation"));

		// Back pops the results and returns to the saved words, newest first.
		activity.onBackPressed();
		waitUntil(() -> shown() instanceof SearchedKeywordListFragment && titles().size() == 2);
		assertEquals("cat", titles().get(0));
		assertEquals("piano", titles().get(1));

		// Row 1 is "piano"; tapping it searches that word again.
		list().performItemClick(null, 1, 1);
		waitUntil(() -> titles().contains("Piano for beginners"));
		activity.onBackPressed();
		waitUntil(() -> shown() instanceof SearchedKeywordListFragment && titles().size() == 2);

		// Settings row 3 clears the saved words once its dialog is confirmed.
		tapSetting(activity, 3); // clear search history
		confirm();
		waitUntil(() -> titles().isEmpty());
	}

	@Test
	public void savedWordTappedAfterTheAppIsRestoredSearchesIt() throws Exception {
		search("piano");
		waitUntil(() -> titles().size() == 2);
		Bundle saved = new Bundle();
		app.saveInstanceState(saved).pause().stop().destroy();
		// HomeFragment adds its tab fragments only without saved state, so here the fragment
		// manager restores them and the results fragment from the Bundle.
		app = Robolectric.buildActivity(MainActivity.class).setup(saved);
		activity = app.get();
		idle();
		// The restored back stack still pops to the saved words, which hold only "piano".
		activity.onBackPressed();
		waitUntil(() -> shown() instanceof SearchedKeywordListFragment && titles().size() == 1);
		list().performItemClick(null, 0, 0);
		waitUntil(() -> titles().contains("Piano for beginners"));
	}
}
