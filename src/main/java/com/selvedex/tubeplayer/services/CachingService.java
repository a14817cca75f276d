/*
 * Downloads one video at a time into the app's download folder as <id>.mp4, resumes a partial file
 * with an HTTP Range request, and marks finished files as cached in the history database. A bound
 * client gets the service through LocalBinder, calls startDownload and polls getProgress. One
 * second after a request, downloadFile runs on a DownloaderTask worker thread. The cancel flag,
 * the progress, and the current url, id and file path are fields shared by the main thread and
 * that worker. When the task ends, onPostExecute broadcasts a completed or stopped action and
 * stops the service, unless the download was cancelled.
 */
package com.selvedex.tubeplayer.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class CachingService extends Service {

	private static final String tag = CachingService.class.getSimpleName();

	/**
	 * These actions are broadcast from onPostExecute, and each intent carries the url, "id" and
	 * "path" extras.
	 */
	public static final String ACTION_CACHING_COMPLETED = "com.tubeplayer.caching.COMPLETED";
	public static final String ACTION_CACHING_STOPPED = "com.tubeplayer.caching.STOPPED";
	public static final String EXTRA_URL = "url";

	/**
	 * Percent done for the current file; the worker thread writes it and getProgress reads it, so
	 * it is volatile.
	 */
	private volatile int downloadProgress = 0;
	private String url;
	private String videoId;
	private String filePath;
	/**
	 * This flag is set before the task is cancelled, so the copy loop stops and onPostExecute
	 * sends no broadcast.
	 */
	private volatile boolean isCancelled = false;
	private IBinder binder = new LocalBinder();
	private DownloaderTask mDownloaderTask = null;
	/**
	 * The service is created on the main thread, so this handler runs the delayed starts there.
	 */
	private Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(tag, "onCreate");
	}

	
	public int getProgress() {
		return downloadProgress;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand");
		// A start command while offline cancels any running download and stops the service; online
		// it only falls through to the default return.
		if(!Utils.isOnline(this))
		{
			if(mDownloaderTask != null)
			{
				isCancelled = true;
				mDownloaderTask.cancel(true);
				mDownloaderTask = null;
			}
			stopSelf();
				
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void startDownload(final String url,final  String id) {
		Log.d(tag, "startDownload url=" + url + " Id="+id);
		try {
			Log.e(tag,"url= "+URLDecoder.decode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		// A request for the id already being handled is ignored. A new id cancels the running
		// task, stores the url and id, and schedules the download one second later. The url stays
		// encoded until downloadFile decodes it.
		if (!id.equals(videoId)) {
			if (mDownloaderTask != null) {
				isCancelled = true;
				mDownloaderTask.cancel(true);
			}
			this.url = url;
			this.videoId = id;
			// A start still waiting for its delay is dropped, so only the newest request
			// downloads.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The new download starts uncancelled.
					isCancelled = false;
					mDownloaderTask = new DownloaderTask();
					mDownloaderTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, CachingService.this.url, videoId);
				}
			}, 1000);
		}
	}

	
	@Override
	public void onDestroy() {
		// The flag is set before cancelling, so the copy loop ends and no broadcast follows.
		if(mDownloaderTask != null)
		{
			isCancelled = true;
			mDownloaderTask.cancel(true);
			mDownloaderTask = null;
		}
		super.onDestroy();
	}
	/**
	 * Returns true when the bytes on disk reach the expected total, and false on a short read, a
	 * cancellation or any exception.
	 */
	private boolean downloadFile(String pUrl, String pVideoId) {
		try {
			URL url = new URL(URLDecoder.decode(pUrl, "UTF-8"));
			File direct = new File(Utils.getDownloadPath(this));

			if (!direct.exists()) {
				direct.mkdirs();
			}
			long downloaded = 0;
			File mFile = new File(direct, pVideoId + ".mp4");
			// filePath is stored before connecting, so the result intent carries it even when the
			// download fails.
			filePath = mFile.getAbsolutePath();
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			Log.d(tag,"Length="+mFile.length());
			if(mFile.exists())
			{
				// An empty leftover file is deleted and fetched from the start; a non-empty one is
				// resumed from its current length.
				if(mFile.length() ==0)
				{	
					mFile.delete();
				}
				else
				{
					connection.setRequestProperty("Range", "bytes=" + (mFile.length()) + "-"); 
					downloaded = mFile.length();
				}
			}
			// A server that ignores the Range request sends the whole file, which then replaces
			// the partial one.
			if (downloaded > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				downloaded = 0;
			// For a resumed request this is the number of bytes still to come, not the full size.
			long fileLength = connection.getContentLength();
			// With zero bytes left on a resume, the file is already complete. For a fresh
			// download, 1 keeps the progress division from dividing by zero.
			if (fileLength == 0) {
				if (downloaded > 0)
					return true;
				else {
					fileLength = 1;
				}
			}
			Log.e(tag, "FileLength= " + fileLength +" Downloaded="+downloaded);
			// download the file
			byte data[] = new byte[1024];
			int count;
			
			// Turns the remaining count into the full size: 400 bytes on disk plus a content
			// length of 600 gives 1000, so progress reads 40% after a 0-byte read and 100% when
			// downloaded reaches 1000.
			if(downloaded > 0)
				fileLength = fileLength+downloaded;
			
			BufferedInputStream input = new BufferedInputStream(
					connection.getInputStream());
			OutputStream output;
			// A resumed download appends to the partial file; a fresh one overwrites it.
			if (downloaded > 0) {
				output = new FileOutputStream(mFile,
						true);
			} else {
				output = new FileOutputStream(mFile);
			}
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(
					output, 1024);
			int progress;
			long currentMilli = System.currentTimeMillis();
			// The cancel flag is checked after each read, and the bytes already written stay on
			// disk, where the next start resumes from them.
			while ((count = input.read(data)) != -1 && !isCancelled) {
				downloaded += count;
				bufferedOutput.write(data, 0, count);
				progress = (int) ((downloaded * 100) / fileLength);
				downloadProgress = progress;
				
				// Only the logged value is made positive; downloadProgress keeps the raw figure.
				if (progress < 0) {
					Log.d(tag, "Nagative Progress=" + progress+" downloaded="+downloaded +" FileLength="+fileLength);
					progress = Math.abs(progress);
				}
				// Progress is logged at most once a second.
				if (System.currentTimeMillis() - currentMilli > 1000) {
					Log.d(tag, "Progress=" + progress+" downloaded="+downloaded +" FileLength="+fileLength);
					System.out.println("Progress :: " + progress);
					currentMilli = System.currentTimeMillis();
				}
			}
			bufferedOutput.flush();
			bufferedOutput.close();
			input.close();
			return downloaded >= fileLength;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gives clients bound in the same process direct access to the service instance.
	 */
	public class LocalBinder extends Binder {
		public CachingService getService() {
			return CachingService.this;
		}
	}

	private class DownloaderTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... pParams) {
			// Expects exactly two parameters, the encoded url and the video id, in that order.
			return downloadFile(pParams[0], pParams[1]);
		}

		@Override
		protected void onPostExecute(Boolean pResult) {
			// Runs on the main thread and reads the shared url, videoId and filePath fields, which
			// hold the most recent request.
			super.onPostExecute(pResult);
			Log.d(tag, "onPostExecute result=" + pResult);
			Intent mIntent = new Intent();
			mIntent.putExtra(EXTRA_URL, url);
			mIntent.putExtra("id", videoId);
			mIntent.putExtra("path", filePath);
			// On success the history row for this id is marked cached with its path, then
			// completion is broadcast and the service stops.
			if (pResult) {
				
				SQLUtils.getInstance(CachingService.this).markAsCached(videoId,
						filePath);
				mIntent.setAction(ACTION_CACHING_COMPLETED);
				CachingService.this.sendBroadcast(mIntent);
				CachingService.this.stopSelf();
			} else {
				Log.d(tag,"isCancelled="+isCancelled);
				// A failure not caused by cancellation broadcasts STOPPED; a cancelled task ends
				// with only a log line.
				if(!isCancelled)
				{
					mIntent.setAction(ACTION_CACHING_STOPPED);
					CachingService.this.sendBroadcast(mIntent);
					CachingService.this.stopSelf();
				}else
					Log.d(tag,"canceled forcefully");
			}
		}
	}
}
