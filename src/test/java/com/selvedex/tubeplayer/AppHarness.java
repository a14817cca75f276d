package com.selvedex.tubeplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvedex.tubeplayer.fragments.SettingsFragment;
import com.selvedex.tubeplayer.sql.SQLUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import videoservice.VideoService;

/**
 * Starts the stand-in video service for each test class and points the app's HTTP at it through
 * the JVM's proxy setting; starts the app as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static VideoService service;

	@BeforeClass
	public static void startService() throws Exception {
		service = new VideoService(0, Paths.get("stubs/server/videoservice/catalogue.tsv"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void forgetRequests() {
		service.requests.clear();
	}

	@After
	public void releaseSingletons() {
		SQLUtils.getInstance(RuntimeEnvironment.getApplication()).freeResources();
		ImageLoader.getInstance().destroy();
	}

	ActivityController<MainActivity> app;

	MainActivity startApp() {
		ShadowChoreographer.setPaused(false);
		app = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		MainActivity activity = app.get();
		// As a phone's window manager does; the auto-complete drop-down shows only in a visible window.
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
				"handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		idle();
		// Frames come with the clock, as on a phone, so fading scroll bars don't redraw forever.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		return activity;
	}

	/** Runs the main looper for a moment of its clock: its messages, and a frame every 16 ms. */
	static void idle() {
		idleFor(50);
	}

	/** Lets the main looper's clock run on, so that delayed posts come due. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the background work that a job started has shown its result. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			idle();
			if (condition.call()) return;
		}
		fail("timed out");
	}

	/** Taps a row of the Settings tab. */
	static void tapSetting(MainActivity activity, int position) {
		ListView prefs = ((SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.tab_settings)).getListView();
		prefs.performItemClick(prefs.getAdapter().getView(position, null, prefs), position, position);
	}

	/** Presses the positive button of the dialog on screen. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static int requestsTo(String path) {
		int count = 0;
		synchronized (service.requests) {
			for (String request : service.requests) {
				if (request.startsWith(path)) count++;
			}
		}
		return count;
	}

	/** A server on this machine that answers every request with this status and body, whatever it asks. */
	static HttpServer answering(int code, byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	/** type is a ConnectivityManager.TYPE_*, or -1 for no network. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
