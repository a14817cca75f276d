/*
 * Drives the app under Robolectric against the local video service: it searches, taps results to
 * open VideoPlayer, and checks streaming, the player's controls, caching through CachingService,
 * history and the settings. Before each test a new MainActivity starts and a new CachingService is
 * created, and bindService calls reach that same instance. The player is started by hand from the
 * intent the home screen asked for, with the home screen paused and stopped around it in the
 * system's order, and back() undoes this in reverse. Searches, stream resolution and downloads
 * finish in the background, so checks wait through waitUntil.
 */
package com.selvedex.tubeplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.selvedex.tubeplayer.fragments.SettingsFragment;
import com.selvedex.tubeplayer.modals.Video;
import com.selvedex.tubeplayer.player.YouTubeUtility;
import com.selvedex.tubeplayer.services.CachingService;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Playing, caching, history and the settings that steer them. */
public class PlayerTest extends AppHarness {
	MainActivity main;
	CachingService cachingService;
	VideoPlayer player;
	/**
	 * Replaced on every start(), so player and playerController always refer to the latest player.
	 */
	ActivityController<VideoPlayer> playerController;

	/** The SD card that SECONDARY_STORAGE names (pom.xml): writable here, so the setting is enabled. */
	static final File SD_CARD = new File(System.getenv("SECONDARY_STORAGE"));

	/**
	 * The card folder must exist before any test, or getDownloadPath's canWrite check fails and
	 * the SD setting stays off.
	 */
	@BeforeClass
	public static void insertSdCard() {
		SD_CARD.mkdirs();
	}

	/**
	 * Goes two levels deep: the package folders getDownloadPath names on the card and the video
	 * files inside them; File.delete only removes empty folders, so the files go first.
	 */
	@AfterClass
	public static void removeSdCard() {
		for (File dir : SD_CARD.listFiles()) {
			for (File f : dir.listFiles()) f.delete();
			dir.delete();
		}
		SD_CARD.delete();
	}

	/**
	 * Each test gets its own home screen and CachingService, so a download left over from an
	 * earlier test can't interfere.
	 */
	@Before
	public void open() {
		main = startApp();
		newCachingService();
	}

	/** As the system does for a service that is not running: a new one, bound through its binder. */
	void newCachingService() {
		cachingService = Robolectric.buildService(CachingService.class).create().get();
		// Makes bindService call onServiceConnected at once, with the binder registered below, so
		// the app and the test hold the same CachingService object.
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CachingService.class),
				cachingService.onBind(null));
	}

	/**
	 * Looked up anew on each call because fragments are replaced; the container picks the search
	 * results or the History tab.
	 */
	ListView list(int container) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(container).getView()
				.findViewById(R.id.list);
	}

	/** Searches a word and waits for its results in the search tab. */
	ListView search(String word) throws Exception {
		AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(R.id.txtSearch);
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Until the feed answers, row 0 can be a saved word or a loading row, so the wait is for
		// an actual Video.
		waitUntil(() -> list(R.id.search_fragment_container).getAdapter().getItem(0) instanceof Video);
		return list(R.id.search_fragment_container);
	}

	/** Taps a row, and starts the player that the tap asked for, as the system would. */
	VideoPlayer tap(ListView list, int position) {
		// The home screen's click handler asks for the player with startActivity, which
		// Robolectric only records; start() then launches it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return start(shadowOf(main).getNextStartedActivity());
	}

	VideoPlayer start(Intent intent) {
		// Pausing home before the player is created, and stopping it only after the player is up,
		// follows the system's order when one activity covers another.
		app.pause();
		playerController = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		player = playerController.get();
		app.stop();
		return player;
	}

	/** Back from the player to the home screen. */
	void back() {
		player.onBackPressed();
		playerController.pause();
		// Home resumes before the player is stopped and destroyed, the system's order when
		// returning from a finished activity.
		app.restart().start().resume();
		playerController.stop().destroy();
		// Lets work that the home screen posted while resuming run before the next check.
		idle();
	}

	/**
	 * The shadow exposes the URI or path the VideoView was given and its play or pause state.
	 */
	ShadowVideoView video() {
		return shadowOf((VideoView) player.findViewById(R.id.video_view));
	}

	/** Waits until the player has given its VideoView the resolved stream. */
	String streamed() throws Exception {
		// The URI stays null until the player has resolved the stream in the background.
		waitUntil(() -> video().getVideoURIString() != null);
		return video().getVideoURIString();
	}

	/**
	 * Where the tests expect a cached video: the id plus .mp4 in getDownloadPath, which reads the
	 * SD card setting at call time.
	 */
	File cacheFile(String id) {
		return new File(Utils.getDownloadPath(RuntimeEnvironment.getApplication()), id + ".mp4");
	}

	/** Leaves the first bytes of a video in its cache file, as an interrupted download does. */
	void writePartial(String id, int length) throws Exception {
		// The cache folder may not exist yet in a fresh run.
		cacheFile(id).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cacheFile(id))) {
			// Arrays.copyOf cuts the video's bytes to the first length bytes, e.g. 10000.
			out.write(Arrays.copyOf(service.bytes(id), length));
		}
	}

	void waitCached(String id) throws Exception {
		// isCached alone isn't enough; the byte comparison also requires the whole video on disk,
		// not a prefix.
		waitUntil(() -> SQLUtils.getInstance(main).isCached(id));
		assertArrayEquals(service.bytes(id), Files.readAllBytes(cacheFile(id).toPath()));
	}

	/** Waits until CachingService has said that a download completed. */
	void waitCompleted() throws Exception {
		// A download started straight on the service has no player or list to watch, so the
		// completion broadcast is searched among all intents the application sent.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> CachingService.ACTION_CACHING_COMPLETED.equals(i.getAction())));
	}

	int drawableOf(ImageButton button) {
		// The resource id the drawable came from, so the play/pause icon can be compared with
		// R.drawable ids.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsTappedResultWithItsControls() throws Exception {
		player = tap(search("sleepy"), 0);
		assertEquals("Sleepy cat compilation", ((TextView) player.findViewById(R.id.title)).getText());
		// Tapping a row records the video in the database before playback, which is what later
		// fills History.
		assertTrue(SQLUtils.getInstance(main).isExists("cat03"));
		// The test expects the resolved stream to be format 17 of cat03.
		assertTrue(streamed().endsWith("/videoplayback?video_id=cat03&itag=17"));

		// The shadow VideoView doesn't prepare media, so the test builds a prepared MediaPlayer of
		// 3725000 ms and passes it to the player's prepared listener itself.
		video().setDuration(3725000);
		MediaPlayer media = new MediaPlayer();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamed()), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		media.setDataSource(streamed());
		media.prepare();
		video().getOnPreparedListener().onPrepared(media);
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05.
		assertEquals("01:02:05", ((TextView) player.findViewById(R.id.txtVideoLength)).getText());
		ImageButton playPause = (ImageButton) player.findViewById(R.id.btnPlayPause);
		// Playback runs once prepared, so the button offers pause; each click toggles both the
		// VideoView state and the icon.
		assertEquals(R.drawable.ic_pause, drawableOf(playPause));
		playPause.performClick();
		assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
		assertEquals(R.drawable.ic_play, drawableOf(playPause));
		playPause.performClick();
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		assertEquals(R.drawable.ic_pause, drawableOf(playPause));

		SeekBar progress = (SeekBar) player.findViewById(R.id.progress);
		progress.setProgress(50);
		// setProgress alone doesn't seek; the seek happens when the finger lifts, which release
		// simulates.
		release(progress);
		// Progress 50 maps to half of 3725000 ms, that is 1862500 ms.
		assertEquals(1862500, ((VideoView) player.findViewById(R.id.video_view)).getCurrentPosition());

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) player.findViewById(R.id.volumeBar);
		volume.setProgress(3);
		release(volume);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Each volume key moves STREAM_MUSIC one step, 3 to 4 and back to 3, and the volume bar
		// follows.
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, volume.getProgress());
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, volume.getProgress());
	}

	@Test
	public void playerKeepsItsVideoAndTheUsersPauseOverStopAndRestore() throws Exception {
		// Opened straight from an intent carrying videoId and title, with no search first.
		start(new Intent(main, VideoPlayer.class).putExtra("videoId", "cat03").putExtra("title", "Sleepy cat compilation"));
		streamed();
		ImageButton playPause = (ImageButton) player.findViewById(R.id.btnPlayPause);
		playPause.performClick();
		// A full stop and restart must not resume a video the user paused.
		playerController.pause().stop().restart().resume();
		assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
		assertEquals(R.drawable.ic_play, drawableOf(playPause));

		Bundle saved = new Bundle();
		playerController.saveInstanceState(saved).pause().stop().destroy();
		// Recreated from the saved Bundle with the same intent, as after the system destroyed the
		// activity.
		playerController = Robolectric.buildActivity(VideoPlayer.class, player.getIntent()).setup(saved);
		player = playerController.get();
		// Unlike the intent without an id, the restored player must not close itself.
		assertFalse(player.isFinishing());
		assertEquals("Sleepy cat compilation", ((TextView) player.findViewById(R.id.title)).getText());
		assertTrue(streamed().contains("cat03"));
	}

	/**
	 * A lone ACTION_UP at -1,-1, outside the view, is how these tests end a drag on a SeekBar
	 * after setProgress.
	 */
	void release(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -1, -1, 0));
	}

	@Test
	public void noPlayableStreamShowsTheErrorAndOkCloses() throws Exception {
		// cat02 offers no stream the player can play; the error dialog appears in the background,
		// and its OK finishes the player.
		start(new Intent(main, VideoPlayer.class).putExtra("videoId", "cat02"));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playerOpenedWithoutIdJustCloses() {
		// Only create() runs, so the player finishes during onCreate without reaching the stream
		// lookup.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
				new Intent(main, VideoPlayer.class)).create().get();
		assertTrue(player.isFinishing());
	}

	@Test
	public void formatChoiceAndFallback() throws Exception {
		// Format 18 isn't offered for cat01; fallback walks QUALITY_ORDER past 18, and since the
		// result is 17, 36 wasn't offered either.
		assertTrue(YouTubeUtility.calculateYouTubeUrl("18", true, "cat01").endsWith("itag=17"));
		// 22 isn't offered for guitar03, and the next offered format in QUALITY_ORDER is 18.
		assertTrue(YouTubeUtility.calculateYouTubeUrl("22", true, "guitar03").endsWith("itag=18"));
		// Without fallback the same missing format returns null.
		assertNull(YouTubeUtility.calculateYouTubeUrl("22", false, "guitar03"));
		// 17 is last in QUALITY_ORDER, so when it isn't offered fallback has nothing below it to
		// try.
		assertNull(YouTubeUtility.calculateYouTubeUrl("17", true, "cat02"));
		// An id the service doesn't know yields null rather than an exception.
		assertNull(YouTubeUtility.calculateYouTubeUrl("17", true, "unknown"));

		// With a connected UMTS data link, the test expects the player to play format 18 of
		// guitar01.
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
		start(new Intent(main, VideoPlayer.class).putExtra("videoId", "guitar01"));
		assertTrue(streamed().endsWith("itag=18"));
	}

	@Test
	public void cachesOnWifiAndPlaysTheFileOfflineUntilItIsGone() throws Exception {
		// Caching runs only on Wi-Fi, as cachingOffOrWifiOnlyWithoutWifiDownloadsNothing shows
		// from the other side.
		network(ConnectivityManager.TYPE_WIFI);
		ListView results = search("sleepy");
		tap(results, 0);
		waitCached("cat03");
		waitUntil(() -> "Cache completed".equals(ShadowToast.getTextOfLatestToast()));
		// A finished cache fills the seek bar's secondary progress to 100.
		assertEquals(100, ((SeekBar) player.findViewById(R.id.progress)).getSecondaryProgress());
		// The search result's Video is marked cached, and its row shows the cached icon.
		assertTrue(((Video) results.getAdapter().getItem(0)).isCached());
		assertEquals(View.VISIBLE, results.getAdapter().getView(0, null, results)
				.findViewById(R.id.cached).getVisibility());
		back();
		waitUntil(() -> list(R.id.tab_history).getAdapter().getCount() == 1);
		assertTrue(((Video) list(R.id.tab_history).getAdapter().getItem(0)).isCached());

		network(-1);
		// With no network, the cached History entry still plays, from the local file by path; an
		// uncached entry shows no_internet instead, as historyListsNewestFirstPlaysAndDeletes
		// checks.
		tap(list(R.id.tab_history), 0);
		assertEquals(cacheFile("cat03").getPath(), video().getVideoPath());
		back();

		network(ConnectivityManager.TYPE_MOBILE);
		// The file is removed behind the app's back; playing again on mobile must stream and clear
		// the cached mark in the database.
		assertTrue(cacheFile("cat03").delete());
		tap(results, 0);
		assertTrue(streamed().contains("cat03"));
		assertFalse(SQLUtils.getInstance(main).isCached("cat03"));
	}

	@Test
	public void partialFileResumesWithRange() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// 10000 bytes already on disk, so the download must ask for Range: bytes=10000- and still
		// end with the whole video.
		writePartial("piano01", 10000);
		tap(search("beginners"), 0);
		waitCached("piano01");
		assertTrue(service.requests.toString().contains("video_id=piano01&itag=17 Range: bytes=10000-"));
	}

	@Test
	public void partialFileFromAServerThatIgnoresRangeIsFetchedAgain() throws Exception {
		byte[] whole = service.bytes("piano01");
		writePartial("piano01", 10000);
		// This server answers 200 with the whole video and ignores Range, so appending its body to
		// the 10000 bytes on disk would corrupt the file.
		HttpServer plain = answering(200, whole);
		try {
			cachingService.startDownload("http://127.0.0.1:" + plain.getAddress().getPort() + "/piano01.mp4", "piano01");
			// Downloads begin after a delay on the main looper's clock; moving it on 1000 ms
			// brings that delay due.
			idleFor(1000);
			waitCompleted();
			assertArrayEquals(whole, Files.readAllBytes(cacheFile("piano01").toPath()));
		} finally {
			// Stopped with no grace period, and in finally, so a failed assertion doesn't leave
			// the port bound.
			plain.stop(0);
		}
	}

	@Test
	public void secondVideoOnTheSameServiceIsCachedToo() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ListView results = search("cat");
		tap(results, 0);
		waitCached("cat01");
		back();
		tap(results, 2);
		// Row 2 of the cat results is cat03; the same CachingService must start a second download
		// after finishing the first.
		waitCached("cat03");
	}

	@Test
	public void secondRequestWithinTheDelayReplacesTheFirst() throws Exception {
		cachingService.startDownload(YouTubeUtility.calculateYouTubeUrl("18", true, "cat01"), "cat01");
		cachingService.startDownload(YouTubeUtility.calculateYouTubeUrl("18", true, "cat03"), "cat03");
		// Both requests fall within the delay, so only one download runs, cat03's, and exactly one
		// /videoplayback request reaches the service.
		idleFor(1000);
		waitCompleted();
		assertEquals(1, requestsTo("/videoplayback"));
		assertArrayEquals(service.bytes("cat03"), Files.readAllBytes(cacheFile("cat03").toPath()));
	}

	@Test
	public void cachingOffOrWifiOnlyWithoutWifiDownloadsNothing() throws Exception {
		// The first pass uses Robolectric's default network, not Wi-Fi; the second sets Wi-Fi but
		// turns cache_mode off.
		ListView results = search("sleepy");
		tap(results, 0);
		streamed();
		back();
		network(ConnectivityManager.TYPE_WIFI);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("cache_mode", false).commit();
		tap(results, 0);
		streamed();
		// 3000 ms on the clock gives any delayed download time to start before the request count
		// is read.
		idleFor(3000);
		assertEquals(0, requestsTo("/videoplayback"));
		assertFalse(cacheFile("cat03").exists());
	}

	@Test
	public void historyListsNewestFirstPlaysAndDeletes() throws Exception {
		ListView results = search("guitar");
		// Row 1 is tapped before row 0, so History must list row 0's guitar01 first.
		tap(results, 1);
		back();
		tap(results, 0);
		back();
		ListView history = list(R.id.tab_history);
		waitUntil(() -> history.getAdapter().getCount() == 2);
		assertEquals("guitar01", ((Video) history.getAdapter().getItem(0)).getId());
		assertEquals("guitar02", ((Video) history.getAdapter().getItem(1)).getId());
		assertEquals("Guitar lesson 1: open chords", ((TextView) history.getAdapter()
				.getView(0, null, history).findViewById(R.id.title)).getText());

		network(-1);
		// A null row view is enough for the click handler; offline it shows no_internet and starts
		// nothing.
		history.performItemClick(null, 1, 1);
		assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("guitar02", tap(history, 1).getIntent().getStringExtra("videoId"));
		back();

		// Settings row 4 deletes History after its dialog is confirmed.
		tapSetting(main, 4); // delete history
		confirm();
		waitUntil(() -> list(R.id.tab_history).getAdapter().getCount() == 0);
	}

	@Test
	public void sdCardSettingWhenWritableAndDownloadGoesThere() throws Exception {
		// Enabled only because SD_CARD exists and is writable.
		assertTrue(((SettingsFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.tab_settings)).findPreference("is_sdcard").isEnabled());
		tapSetting(main, 2); // download to SD card
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("is_sdcard", false));

		network(ConnectivityManager.TYPE_WIFI);
		tap(search("sleepy"), 0);
		waitCached("cat03");
		// With is_sdcard on, getDownloadPath now resolves under SD_CARD, and the download went
		// there.
		assertTrue(cacheFile("cat03").getPath().startsWith(SD_CARD.getPath()));
	}
}
