/*
 * Prepares process-wide services before any activity runs: the SQL helper receives the application
 * context, then the shared image loader is configured and initialized once.
 */
package com.selvedex.tubeplayer;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selvedex.tubeplayer.sql.SQLUtils;
import com.selvedex.tubeplayer.utils.SecureImageDownloader;

import java.io.File;

public class TubePlayerApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		SQLUtils.initialize(getApplicationContext());

		// Display options that cache every loaded image in memory and on disk by default.
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();

		File cacheDir = getCacheDir();

		// Images are cached without a size limit in the app's cache directory and weakly in
		// memory, and one thread downloads them one at a time.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(mOptions)
				.discCache(new UnlimitedDiscCache(cacheDir)).threadPoolSize(1)
				.memoryCache(new WeakMemoryCache())
				.imageDownloader(new SecureImageDownloader(this)).build();

		ImageLoader.getInstance().init(config);
	}
}
