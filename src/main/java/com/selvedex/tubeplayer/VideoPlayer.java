/*
 * Plays one video inside an activity, either from a locally cached file or from a stream URL
 * resolved in the background, with its own play/pause button, position seek bar and volume bar.
 * onCreate reads the video id and title, then init chooses the source: a recorded cache path whose
 * file exists is played directly, otherwise GetVideoUrl resolves a URL off the main thread and
 * onPostExecute hands it to the VideoView and, if CachingService is already bound, starts a
 * download. A Handler drives two repeating runnables: one moves the primary progress and position
 * text each second, the other copies the service's cache percentage into the secondary progress.
 * onStart and onStop register and unregister the cache broadcast receiver, bind and unbind the
 * service, and pause and resume playback through lastPosition and isPausedOnStop.
 */
package com.selvedex.tubeplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.selvedex.tubeplayer.player.YouTubeUtility;
import com.selvedex.tubeplayer.services.CachingService;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.MyProgressDialog;
import com.selvedex.tubeplayer.utils.Utils;

import java.io.File;

/**
 * Implements OnClickListener only for the play/pause button, which addListeners registers with
 * this activity; other view ids fall through to the default branch.
 */
public class VideoPlayer extends Activity implements View.OnClickListener {
        private static final String tag = VideoPlayer.class.getSimpleName();

        VideoView video_view;
        MyProgressDialog myProgressDialog;
        TextView txtVideoLength, txtCurrentOffset, title;
        SeekBar progress, volumeBar;
        ImageButton btnPlayPause;

        public static final String EXTRA_VIDEO_ID = "videoId";
        public static final String EXTRA_TITLE = "title";

        /**
         * Filled by retriveArguments from saved state or intent extras; an empty or null videoId
         * makes init finish the activity.
         */
        String videoId, videoTitle;
        /**
         * Duration in milliseconds, read from the VideoView in onPrepared; it stays 0 until then,
         * and mProgressUpdate turns 0 into 1 before dividing by it.
         */
        private int videoDuration;

        /**
         * Created in onCreate on the main thread, so every runnable posted to it touches the views
         * on the UI thread.
         */
        private Handler mHandler;

        /** Variables for message box */
        protected String mMsgErrorTitle = "Communications Error";

        /**
         * Shown by showErrorAlert together with mMsgErrorTitle when the background lookup yields a
         * null or empty URL.
         */
        protected String mMsgError = "An error occurred during the retrieval of the video.  "
                        + "This could be due to network issues or YouTube protocols.  " + "Please try again later.";

        /** Variables for Youtube URL retrievel */
        private GetVideoUrl mGetVideoUrl;

        /** View has already been paused */
        private boolean isPaused = false;
        /** Playback was paused by onStop, not by the user, so onStart resumes it */
        private boolean isPausedOnStop = false;
        /**
         * Playback position in milliseconds, refreshed by onPause while playing and by every tick
         * of mProgressUpdate; it is the seek target when playback is prepared, resumed in onStart
         * or restarted with the play button.
         */
        private int lastPosition = 0;
        /**
         * Resolved stream URL stored by onPostExecute and passed to the caching service's
         * startDownload.
         */
        private String videoUrl;

        /** Caching Service Connection */
        private boolean mBound;
        /**
         * Only usable while mBound is true; it is set in onServiceConnected and is not cleared on
         * unbind, so code checks mBound before calling it.
         */
        private CachingService mService;
        /**
         * Both flags are overwritten from the default shared preferences in onCreate, so the
         * initial true on the second one is never what is used.
         */
        private boolean isCahchingEnabled, isCahchingOverWifiOnly = true;

        /**
         * Registered in onStart for the COMPLETED and STOPPED actions and unregistered in onStop,
         * so it only hears broadcasts while the activity is started; any action other than
         * COMPLETED is reported as a failure, and broadcasts for other video ids are ignored.
         */
        BroadcastReceiver mCacheCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        Log.d(tag, "Download complete Receiver called");
                        String vId = intent.getStringExtra("id");
                        Log.d(tag, "Download complete Receiver vId=" + vId);
                        if (intent.getAction().equals("com.tubeplayer.caching.COMPLETED")) {
                                if (vId.equals(videoId)) {
                                        Toast.makeText(getApplicationContext(), "Cache completed", Toast.LENGTH_SHORT).show();
                                        // The progress bar max is 100, so 100 fills the secondary
                                        // (cached) track completely.
                                        progress.setSecondaryProgress(100);
                                        // Cache polling stops here because the service has nothing
                                        // more to report for this video.
                                        mHandler.removeCallbacks(mCachingProgressUpdate);
                                }
                        } else {
                                if (vId.equals(videoId)) {
                                        mHandler.removeCallbacks(mCachingProgressUpdate);
                                        Toast.makeText(getApplicationContext(), "Caching failed", Toast.LENGTH_SHORT).show();
                                }
                        }
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_player);
                mHandler = new Handler();
                // Both settings default to true when the preference keys have never been written.
                isCahchingEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cache_mode", true);
                isCahchingOverWifiOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cache_over_wifi", true);
                // Views must be looked up before init runs, because init writes the title and
                // attaches touch listeners to both seek bars.
                mappingWidgets();
                addListeners();

                // Saved state takes precedence over the launching intent, so a recreated activity
                // keeps the id and title written in onSaveInstanceState.
                if (savedInstanceState != null)
                        retriveArguments(savedInstanceState);
                else
                        retriveArguments(getIntent().getExtras());
                
                init();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Only the id and title are saved; lastPosition is not, so a recreated activity
                // starts its new field at 0 and playback begins from the start.
                outState.putString(EXTRA_VIDEO_ID, videoId);
                outState.putString(EXTRA_TITLE, videoTitle);
        }

        @Override
        protected void onPause() {
                // The position is captured only while playing; when already paused, lastPosition
                // keeps the value from the last progress tick.
                if (video_view.isPlaying())
                        lastPosition = video_view.getCurrentPosition();

                super.onPause();
        }

        @Override
        protected void onStop() {
                // Pairs with the registerReceiver call in every onStart, so each start/stop cycle
                // registers exactly once.
                unregisterReceiver(mCacheCompleteReceiver);
                if (mBound) {
                        unbindService(mBindingConnection);
                        mBound = false;
                }
                if (mHandler != null) {
                        // Removing both runnables ends the one-second loops so they stop touching
                        // the views and the service while the activity is stopped.
                        mHandler.removeCallbacks(mProgressUpdate);
                        mHandler.removeCallbacks(mCachingProgressUpdate);
                }
                // Pausing here and setting isPausedOnStop makes onStart seek back to lastPosition
                // and resume. A pause that the user chose stays after onStart.
                if (video_view.isPlaying()) {
                        video_view.pause();
                        isPaused = true;
                        isPausedOnStop = true;
                        btnPlayPause.setImageResource(R.drawable.ic_play);
                }
                super.onStop();
        }

        @Override
        protected void onStart() {
                super.onStart();
                Log.d(tag, "onStart");

                // A new filter is built and registered on every start to match the unregister in
                // onStop.
                IntentFilter mCacheComppleteFilter = new IntentFilter();
                mCacheComppleteFilter.addAction("com.tubeplayer.caching.COMPLETED");
                mCacheComppleteFilter.addAction("com.tubeplayer.caching.STOPPED");
                registerReceiver(mCacheCompleteReceiver, mCacheComppleteFilter);

                // The service is bound only when no cache path is recorded, caching is enabled,
                // the device is online, and Wi-Fi is connected if the Wi-Fi-only setting is on;
                // onPostExecute can start a download only if this binding has connected by the
                // time the URL arrives.
                String cachePath = SQLUtils.getInstance(this).getCachedPath(videoId);
                if (TextUtils.isEmpty(cachePath)) {
                        if (isCahchingEnabled) {
                                if (Utils.isOnline(this)) {
                                        if (isCahchingOverWifiOnly) {
                                                if (Utils.isWifiConnected(this)) {
                                                        Intent mIntent = new Intent(this, CachingService.class);
                                                        bindService(mIntent, mBindingConnection, Context.BIND_AUTO_CREATE);
                                                }
                                        } else {
                                                Intent mIntent = new Intent(this, CachingService.class);
                                                bindService(mIntent, mBindingConnection, Context.BIND_AUTO_CREATE);
                                        }
                                }
                        }
                }

                // Runs only after onStop paused a playing video; a pause chosen with the button
                // leaves isPausedOnStop false and is kept.
                if (isPausedOnStop) {
                        video_view.seekTo(lastPosition);
                        video_view.resume();
                        isPaused = false;
                        isPausedOnStop = false;
                        btnPlayPause.setImageResource(R.drawable.ic_pause);
                        // Restarts the position loop that onStop removed, this time without the
                        // usual one-second delay.
                        mHandler.post(mProgressUpdate);
                }

                // The bar is resynced to the music stream volume on every start because it may
                // have changed while the activity was stopped; a max of 0 leaves the bar
                // untouched.
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (maxVolume != 0) {
                        volumeBar.setMax(maxVolume);
                        volumeBar.setProgress(currentVolume);
                }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                Log.d(tag, "onKeyDown");
                // Volume keys change the music stream by one step with the system volume UI, the
                // bar then mirrors the new level, and returning true consumes the key; all other
                // keys go to the default handling.
                boolean handled = false;

                // Control volume using the volume keys
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                                        AudioManager.FLAG_SHOW_UI);
                        volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                        handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                                        AudioManager.FLAG_SHOW_UI);
                        volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                        handled = true;
                } else {
                        handled = super.onKeyDown(keyCode, event);
                }
                return handled;
        }

        /**
         * A null bundle or a missing key leaves the corresponding field unchanged, which is how
         * init later detects a missing id.
         */
        private void retriveArguments(Bundle bundle) {
                if (bundle != null) {
                        if (bundle.containsKey(EXTRA_TITLE)) {
                                videoTitle = bundle.getString(EXTRA_TITLE);
                        }
                        if (bundle.containsKey(EXTRA_VIDEO_ID)) {
                                videoId = bundle.getString(EXTRA_VIDEO_ID);
                        }
                }
        }

        private void mappingWidgets() {
                title = (TextView) findViewById(R.id.title);
                txtCurrentOffset = (TextView) findViewById(R.id.txtCurrentOffset);
                txtVideoLength = (TextView) findViewById(R.id.txtVideoLength);
                video_view = (VideoView) findViewById(R.id.video_view);
                progress = (SeekBar) findViewById(R.id.progress);
                volumeBar = (SeekBar) findViewById(R.id.volumeBar);
                btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
                // Keeps the screen on while the video view is shown; onDestroy clears the flag.
                video_view.setKeepScreenOn(true);
                // A max of 100 makes progress a percentage, which the seek-bar touch handler and
                // mProgressUpdate both rely on.
                progress.setMax(100);
        }

        @Override
        protected void onDestroy() {
                video_view.setKeepScreenOn(false);
                super.onDestroy();
        }

        private void addListeners() {
                btnPlayPause.setOnClickListener(this);
        }

        private void init() {
                // Without an id there is nothing to play, so the activity finishes before any
                // player, task or listener is set up.
                if (TextUtils.isEmpty(videoId)) {
                        finish();
                        return;
                }

                if (!TextUtils.isEmpty(videoTitle)) {
                        title.setText(videoTitle);
                }
                String cachedPath = SQLUtils.getInstance(this).getCachedPath(videoId);
                Log.d(tag, "Cached path= " + cachedPath);
                // A recorded path whose file no longer exists is treated as stale: the record is
                // removed and the video is streamed instead.
                if (!TextUtils.isEmpty(cachedPath)) {
                        File mFile = new File(cachedPath);
                        if (mFile.exists()) {

                                Log.d(tag, "Preparing from local");
                                progress.setSecondaryProgress(100);
                                prepareVideoFromLocal(cachedPath);
                        } else {
                                Log.d(tag, "Preparing from youtube");

                                SQLUtils.getInstance(this).removedAsCached(videoId);

                                /** Retrieval of video from youtube */
                                mGetVideoUrl = new GetVideoUrl();
                                // The thread-pool executor lets this lookup run without waiting
                                // behind other AsyncTasks on the default serial executor.
                                mGetVideoUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { videoId });
                                // startService keeps the caching service running on its own,
                                // beyond the binding made in onStart; it uses the same enabled and
                                // Wi-Fi-only rules as that binding.
                                if (isCahchingEnabled) {
                                        if (isCahchingOverWifiOnly) {
                                                if (Utils.isWifiConnected(this)) {
                                                        Intent mIntent = new Intent(this, CachingService.class);
                                                        startService(mIntent);
                                                }
                                        } else {
                                                Intent mIntent = new Intent(this, CachingService.class);
                                                startService(mIntent);
                                        }
                                }
                        }
                } else {
                        /** Retrieval of video from youtube */
                        mGetVideoUrl = new GetVideoUrl();
                        // Same streaming path as for a stale cache record, used when no cache path
                        // is recorded at all.
                        mGetVideoUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { videoId });
                        if (isCahchingEnabled) {
                                if (isCahchingOverWifiOnly) {
                                        if (Utils.isWifiConnected(this)) {
                                                Intent mIntent = new Intent(this, CachingService.class);
                                                startService(mIntent);
                                        }
                                } else {
                                        Intent mIntent = new Intent(this, CachingService.class);
                                        startService(mIntent);
                                }
                        }
                }
                // On press the position loop is stopped so ticks do not move the thumb under the
                // finger; on release or cancel the percentage becomes milliseconds, e.g. progress
                // 25 with a 200000 ms duration gives 25*200000/100 = 50000 ms, and the loop
                // restarts after one second.
                progress.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                                if (event != null) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                mHandler.removeCallbacks(mProgressUpdate);
                                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                try {
                                                        Log.d(tag, "Progress= " + progress.getProgress());
                                                        video_view.seekTo((progress.getProgress() * videoDuration / 100));
                                                        mHandler.postDelayed(mProgressUpdate, 1000);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                }

                                // Returning false lets the SeekBar still process the touch and
                                // move its own thumb.
                                return false;
                        }
                });
                // The volume is applied only when the finger lifts, using the bar's progress as
                // the stream index in the 0..max range set in onStart.
                volumeBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                                if (event != null) {
                                        if (event.getAction() == MotionEvent.ACTION_UP
                                                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(),
                                                                AudioManager.FLAG_SHOW_UI);
                                        }
                                }
                                return false;
                        }
                });
        }

        /**
         * Plays a file already on the device; the progress dialog stays up until onPrepared
         * dismisses it, and reaching the end finishes the activity.
         */
        private void prepareVideoFromLocal(String path) {
                myProgressDialog = new MyProgressDialog(this);
                myProgressDialog.show();
                video_view.setVideoPath(path);

                video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                                finish();
                        }
                });
                video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(final MediaPlayer mp) {

                                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                        myProgressDialog.dismiss();
                                        myProgressDialog = null;
                                }

                                // Every completed seek, whether from the bar, the play button or
                                // onStart, restarts playback and schedules a progress tick.
                                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                                        @Override
                                        public void onSeekComplete(MediaPlayer mp) {
                                                Log.d(tag, "onSeekComplete");
                                                mp.start();
                                                mHandler.postDelayed(mProgressUpdate, 1000);
                                        }
                                });

                                // The duration is only known once the player is prepared, so the
                                // length label is filled here rather than in init.
                                videoDuration = video_view.getDuration();
                                Log.d(tag, "Duration=" + videoDuration);
                                txtVideoLength.setText(getVideoDuration(videoDuration));
                                btnPlayPause.setImageResource(R.drawable.ic_pause);
                                mHandler.postDelayed(mProgressUpdate, 1000);
                                // A saved position greater than 0 is restored before starting; the
                                // seek-complete listener above also starts playback when that seek
                                // ends.
                                if (lastPosition > 0)
                                        video_view.seekTo(lastPosition);
                                mp.start();
                        }
                });
                video_view.requestFocus();
                // VideoView keeps this start request and plays once preparation finishes.
                video_view.start();
        }

        @Override
        public void onBackPressed() {
                // Cancelling with interruption stops a lookup still in progress, and onCancelled
                // dismisses its dialog; stopPlayback releases the player before the activity
                // closes.
                if (mGetVideoUrl != null)
                        mGetVideoUrl.cancel(true);
                if (video_view.isPlaying())
                        video_view.stopPlayback();
                super.onBackPressed();
        }

        /**
         * onPreExecute shows the dialog on the UI thread, doInBackground resolves the stream URL
         * on a worker thread, and onPostExecute either shows the error alert or starts streaming;
         * every UI step checks isCancelled first.
         */
        private class GetVideoUrl extends AsyncTask<String, Void, String> {

                @Override
                protected void onCancelled() {
                        super.onCancelled();
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                myProgressDialog.dismiss();
                                myProgressDialog = null;
                        }
                }

                @Override
                protected void onPreExecute() {
                        super.onPreExecute();
                        myProgressDialog = new MyProgressDialog(VideoPlayer.this);
                        myProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                        String result = null;
                        String lUriStr = null;
                        // Format "17" is the default and is replaced by "18" only when the network
                        // check below passes.
                        String lYouTubeFmtQuality = "17";

                        if (!isCancelled()) {
                                try {
                                        final WifiManager lWifiManager = (WifiManager) VideoPlayer.this
                                                        .getSystemService(Context.WIFI_SERVICE);
                                        final TelephonyManager lTelephonyManager = (TelephonyManager) VideoPlayer.this
                                                        .getSystemService(Context.TELEPHONY_SERVICE);

                                        // Java's && binds tighter than ||, so this is true for
                                        // Wi-Fi enabled with a non-zero IP address, or for one of
                                        // the listed mobile network types while mobile data is
                                        // connected.
                                        if (((lWifiManager.isWifiEnabled())
                                                        && (lWifiManager.getConnectionInfo() != null) && (lWifiManager
                                                        .getConnectionInfo().getIpAddress() != 0))
                                                        || ((lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
                                                                        || (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA)
                                                                        || (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA)
                                                                        || (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA)
                                                                        || (lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0) || (lTelephonyManager
                                                                        .getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A))
                                                        && (lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED)) {
                                                // Use format "18" on WiFi or a fast mobile data
                                                // connection, "17" otherwise.

                                                lYouTubeFmtQuality = "18";
                                        }

                                        // Cancellation is checked between steps so a back press
                                        // makes the task return null without doing further work.
                                        if (isCancelled())
                                                return result;

                                        // Get the YouTube URL given the chosen format
                                        // and the provided video ID.
                                        lUriStr = YouTubeUtility.calculateYouTubeUrl(lYouTubeFmtQuality, true, params[0]);

                                        if (isCancelled())
                                                return result;

                                        result = lUriStr;

                                } catch (Exception e) {

                                        // Any failure is logged and result stays null, so
                                        // onPostExecute shows the error alert.
                                        Log.e(this.getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
                                }
                        }
                        return result;
                }

                @Override
                protected void onPostExecute(String uri) {
                        super.onPostExecute(uri);
                        // A cancelled task leaves the dialog handling to onCancelled and touches
                        // no views here.
                        if (!isCancelled()) {

                                // A null or empty URL means the lookup failed; the dialog is
                                // dismissed first so the alert is not shown behind it.
                                if (TextUtils.isEmpty(uri)) {
                                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                                myProgressDialog.dismiss();
                                                myProgressDialog = null;
                                        }
                                        // It didnt found the URI, prompt with a message
                                        showErrorAlert();
                                } else {

                                        Log.e("Player", "Uri=" + uri);
                                        videoUrl = uri;
                                        // Start caching if the service is bound and the video is not cached yet
                                        if (mBound) {

                                                // The cache record is checked again because it may
                                                // have been written since onStart, so a download
                                                // only starts for a video with no recorded path.
                                                final String mCachePath = SQLUtils.getInstance(VideoPlayer.this).getCachedPath(
                                                                videoId);

                                                if (TextUtils.isEmpty(mCachePath)) {
                                                        mService.startDownload(videoUrl, videoId);
                                                        // The first cache poll runs after three seconds;
                                                        // mCachingProgressUpdate then repeats every second
                                                        // while the service stays bound.
                                                        mHandler.postDelayed(mCachingProgressUpdate, 3000);
                                                }

                                        }
                                        video_view.setVideoURI(Uri.parse(uri));

                                        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                @Override
                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                        // isCancelled here is the task's own state, so a
                                                        // cancelled task never closes the activity when
                                                        // playback ends.
                                                        if (!isCancelled())
                                                                finish();
                                                }
                                        });
                                        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                                @Override
                                                public void onPrepared(final MediaPlayer mp) {

                                                        if (!isCancelled()) {
                                                                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                                                        myProgressDialog.dismiss();
                                                                        myProgressDialog = null;
                                                                }
                                                                videoDuration = video_view.getDuration();
                                                                Log.d(tag, "Duration=" + videoDuration);
                                                                btnPlayPause.setImageResource(R.drawable.ic_pause);
                                                                txtVideoLength.setText(getVideoDuration(videoDuration));
                                                                mHandler.postDelayed(mProgressUpdate, 1000);
                                                                // Same restore rule as the local path: a saved
                                                                // position greater than 0 is sought before starting.
                                                                if (lastPosition > 0)
                                                                        video_view.seekTo(lastPosition);
                                                                mp.start();
                                                        }
                                                }
                                        });
                                        video_view.requestFocus();
                                        video_view.start();
                                }

                        }
                }

                /**
                 * Showing an error dialog.
                 */
                private void showErrorAlert() {
                        // Any exception raised while building or showing the dialog is logged
                        // rather than thrown.
                        try {
                                AlertDialog.Builder lBuilder = new AlertDialog.Builder(VideoPlayer.this);
                                // Use the Builder class for convenient dialog
                                // construction
                                lBuilder.setTitle(mMsgErrorTitle);
                                // The dialog cannot be dismissed with back, so OK, which finishes
                                // the activity, is the only way out.
                                lBuilder.setCancelable(false);
                                lBuilder.setMessage(mMsgError);
                                lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                                finish();
                                        }
                                });
                                // Create the AlertDialog object and show it
                                AlertDialog lDialog = lBuilder.create();
                                lDialog.show();
                        } catch (Exception e) {
                                // Log problem.
                                Log.e(this.getClass().getSimpleName(), "Problem showing error dialog.", e);
                        }
                }
        }

        @Override
        public void onClick(View v) {
                switch (v.getId()) {

                case R.id.btnPlayPause:
                        // The flag is flipped first, so it already holds the new state when the
                        // branch below reads it.
                        isPaused = !isPaused;
                        if (isPaused) {
                                video_view.pause();
                                btnPlayPause.setImageResource(R.drawable.ic_play);
                                mHandler.removeCallbacks(mProgressUpdate);
                        } else {
                                // Resuming seeks to the position recorded by the last progress
                                // tick or onPause, then posts a tick at once instead of after one
                                // second.
                                video_view.seekTo(lastPosition);
                                video_view.start();
                                btnPlayPause.setImageResource(R.drawable.ic_pause);
                                mHandler.post(mProgressUpdate);
                        }
                        break;
                default:
                        break;
                }
        }

        /**
         * Converts milliseconds to [hh:]mm:ss, omitting hours when 0; e.g. 3725000 ms gives 1
         * hour, (3725000 % 3600000) / 60000 = 2 minutes, (3725000 % 60000) / 1000 = 5 seconds, so
         * "01:02:05", while 125000 ms gives "02:05".
         */
        private String getVideoDuration(int duration) {
                int hours = (duration / (1000 * 60 * 60));
                int minutes = (duration % (1000 * 60 * 60)) / (1000 * 60);
                int seconds = (duration % (1000 * 60)) / 1000;

                StringBuilder mBuilder = new StringBuilder();
                if (hours > 0) {
                        mBuilder.append(pad(hours)).append(":");
                }
                mBuilder.append(pad(minutes)).append(":");
                mBuilder.append(pad(seconds));

                return mBuilder.toString();
        }

        private String pad(int number) {
                // Zero-pads only single digits; 10 or more is printed as is, so 100 hours or more
                // appear in full.
                return number < 10 ? "0" + number : number + "";
        }

        /**
         * Reschedules itself only while playing, so the loop ends by itself on pause or
         * completion; e.g. position 30000 ms of a 120000 ms video sets progress to
         * 30000*100/120000 = 25.
         */
        Runnable mProgressUpdate = new Runnable() {
                @Override
                public void run() {
                        if (video_view.isPlaying()) {
                                lastPosition = video_view.getCurrentPosition();
                                if (videoDuration == 0)
                                        videoDuration = 1;
                                int mVideoProgress = (video_view.getCurrentPosition() * 100) / videoDuration;
                                Log.d(tag, "Progress= " + mVideoProgress + " lastPosition=" + video_view.getCurrentPosition()
                                                + " Total=" + videoDuration);
                                progress.setProgress(mVideoProgress);
                                txtCurrentOffset.setText(getVideoDuration(video_view.getCurrentPosition()));
                                mHandler.postDelayed(mProgressUpdate, 1000);
                        }
                }
        };
        /**
         * Polls the bound service's percentage every second; the loop ends once mBound is false,
         * or when the broadcast receiver or onStop removes it.
         */
        Runnable mCachingProgressUpdate = new Runnable() {
                @Override
                public void run() {
                        if (mBound) {
                                int cacheProgress = mService.getProgress();
                                progress.setSecondaryProgress(cacheProgress);
                                mHandler.postDelayed(mCachingProgressUpdate, 1000);
                                Log.d(tag, "Caching completed (" + cacheProgress + " %)");
                        }
                }
        };

        /** Defines callbacks for service binding, passed to bindService() */
        ServiceConnection mBindingConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                        // Clearing mBound makes the next cache poll stop rescheduling itself.
                        mBound = false;
                        Log.d(tag, "Service disconnected");
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.d(tag, "Service bounded");
                        // The cast assumes the binder is CachingService's LocalBinder, which holds
                        // only for a local, same-process binding.
                        CachingService.LocalBinder mLocalBinder = (CachingService.LocalBinder) binder;
                        mService = mLocalBinder.getService();
                        mBound = true;
                }
        };
}
