/*
 * Gives one shared, lazily created access point to the app's SQLite database, which holds a
 * viewing-history table and a search-keyword table. getInstance builds it on first use from the
 * application context, and freeResources closes the helper and clears the instance so the next
 * call opens it again. Each read or write method gets the database from the helper on its own and
 * works on one table. History rows are inserted or updated per video id, and CachingService flips
 * their cached flag and path after a download. Keyword rows are replaced by keyword, so the newest
 * time wins.
 */
package com.selvedex.tubeplayer.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selvedex.tubeplayer.modals.Keywords;
import com.selvedex.tubeplayer.modals.Video;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SQLUtils implements SQLTables {

	public static final String TAG = "SQLUtils"; 
	/**
	 * The constructor is private; instances come only from initialize.
	 */
	private SQLUtils(Context context) {
		mSqlHelper = new SQLHelper(context);
	}

	private static SQLUtils sInstance = null;

	/**
	 * Stores the application context, not the caller's, so the instance does not keep an activity
	 * alive; later calls keep the existing instance.
	 */
	public static void initialize(Context context) {
		if (sInstance == null) {
			Log.e(TAG,"db initialize");
			sInstance = new SQLUtils(context.getApplicationContext());
		}
	}

	public static SQLUtils getInstance(Context c) {
		if (sInstance == null) {
			SQLUtils.initialize(c);
		}
		return sInstance;
	}

	/**
	 * After this call getInstance builds a new instance with a new helper.
	 */
	public void freeResources() {
		mSqlHelper.close();
		sInstance = null;
	}
	public SQLiteDatabase getWritableDatabase() {
		return mSqlHelper.getWritableDatabase();
	}

	public SQLiteDatabase getReadableDatabase() {
		return mSqlHelper.getReadableDatabase();
	}

	/**
	 * Drops both tables in one transaction; the tables are not recreated here.
	 */
	public void dropTable() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL(DROP_HISTORY_TABLE);
			db.execSQL(DROP_SEARCH_HISTORY_TABLE);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "SQLException = dropTable =" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception = dropTable =" + e.getMessage());
		}
	}

	public ArrayList<Keywords> getSearchKeywords() {
		ArrayList<Keywords> mList = new ArrayList<Keywords>();
		final SQLiteDatabase mDatabase = getReadableDatabase();
		// Distinct rows, newest first. last_updated holds "yyyy-MM-dd HH:mm:ss" text, so
		// descending text order is also time order. An empty table gives an empty list.
		Cursor mCursor = mDatabase.query(true, TABLE_SEARCH_HISTORY, null,
				null, null, null,
				null,SEARCH_HISTORY_PROJECTION.last_updated.name()+" DESC", null);
		if (null != mCursor && mCursor.moveToFirst()) {
			while (!mCursor.isAfterLast()) {
				Keywords mKeywords = new Keywords();
				mKeywords.setKeyword(mCursor.getString(mCursor.getColumnIndex(SEARCH_HISTORY_PROJECTION.keyword.name())));
				mKeywords.setLast_updated(mCursor.getString(mCursor.getColumnIndex(SEARCH_HISTORY_PROJECTION.last_updated.name())));
				mList.add(mKeywords);
				mCursor.moveToNext();
			}
		}
		if (null != mCursor)
			mCursor.close();
		return mList;
	}
	
	public void addKeyword(String keyword)
	{
		final SQLiteDatabase mDatabase = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(SEARCH_HISTORY_PROJECTION.keyword.name(), keyword);
		cv.put(SEARCH_HISTORY_PROJECTION.last_updated.name(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		// replace deletes any row with the same keyword first, so searching "cats" again keeps one
		// row and moves it to the top with the new time.
		mDatabase.replace(TABLE_SEARCH_HISTORY, null, cv);
	}
	
	/**
	 * Inserts the video or updates its existing row by id. last_updated is set to the current time
	 * in milliseconds, so getHistory lists it first. is_cached and cached_path are not in the
	 * values: an update keeps them, and an insert takes 0 and null.
	 */
	public void addToHistory(Video video)
	{
		final SQLiteDatabase mDatabase = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(HISTORY_PROJECTION.duration.name(),video.getDuration());
		cv.put(HISTORY_PROJECTION.id.name(), video.getId());
		cv.put(HISTORY_PROJECTION.title.name(), video.getTitle());
		cv.put(HISTORY_PROJECTION.uploaded.name(), video.getUploaded());
		cv.put(HISTORY_PROJECTION.uploader.name(), video.getUploader());
		cv.put(HISTORY_PROJECTION.view_count.name(), video.getViewCount());
		cv.put(HISTORY_PROJECTION.last_updated.name(), System.currentTimeMillis());
		if(isExists(video.getId()))
		{
			mDatabase.update(TABLE_HISTORY,cv,HISTORY_PROJECTION.id.name()
					+ "=?", new String[] { video.getId() });
		}
		else
			mDatabase.insert(TABLE_HISTORY, null, cv);
	}
	
	/**
	 * True when a history row with this id exists, whatever its cached state.
	 */
	public boolean isExists(String id)
	{
		final SQLiteDatabase mDatabase = getReadableDatabase();
		Cursor mCursor = mDatabase.query(TABLE_HISTORY, null, HISTORY_PROJECTION.id.name()
				+ "=?", new String[] { id }, null, null, null);
		boolean status = false;
		if (null != mCursor && mCursor.moveToFirst()) {
			status = true;
		}
		if (null != mCursor)
			mCursor.close();
		return status;
	}
	
	public void clearSearchHistory()
	{
		final SQLiteDatabase mDatabase = getWritableDatabase();
		mDatabase.delete(TABLE_SEARCH_HISTORY, null, null);
	}
	public void clearHistory()
	{
		final SQLiteDatabase mDatabase = getWritableDatabase();
		mDatabase.delete(TABLE_HISTORY, null, null);
	}
	
	/**
	 * True only for a row with this id whose is_cached is 1; a missing row or one reset by
	 * removedAsCached gives false.
	 */
	public boolean isCached(final String id) {
		boolean status = false;
		final SQLiteDatabase mDatabase = getReadableDatabase();
		Cursor mCursor = mDatabase.query(TABLE_HISTORY, new String[] {HISTORY_PROJECTION.id.name() },
				HISTORY_PROJECTION.id.name() + "=? AND "+HISTORY_PROJECTION.is_cached.name() + "=?", new String[] { id,"1" }, null,
				null, null);

		if (null != mCursor) {
			if(mCursor.getCount() > 0)
			{
				status = true;
			}
		}
		mCursor.close();
		return status;
	}

	/**
	 * Sets the flag back to 0 but keeps cached_path; getCachedPath then returns "" because it
	 * filters on is_cached = 1.
	 */
	public void removedAsCached(final String id)
	{
		ContentValues cv = new ContentValues();
		cv.put(HISTORY_PROJECTION.is_cached.name(), 0);
		final SQLiteDatabase mDatabase = getWritableDatabase();
		mDatabase.update(TABLE_HISTORY, cv,HISTORY_PROJECTION.id.name()
						+ "=?", new String[] { id });
	}
	/**
	 * Update only: with no history row for this id, no row changes and nothing is inserted.
	 */
	public void markAsCached(final String id,final String path)
	{
		ContentValues cv = new ContentValues();
		cv.put(HISTORY_PROJECTION.is_cached.name(), 1);
		cv.put(HISTORY_PROJECTION.cached_path.name(), path);
		final SQLiteDatabase mDatabase = getWritableDatabase();
		mDatabase.update(TABLE_HISTORY, cv,HISTORY_PROJECTION.id.name()
				+ "=?", new String[] { id });
	}
	
	/**
	 * Returns the stored path of a cached video, or "" when there is no such row or the video is
	 * not marked cached.
	 */
	public String getCachedPath(final String id)
	{
		String path = "";
		final SQLiteDatabase mDatabase = getReadableDatabase();
		Cursor mCursor = mDatabase.query(TABLE_HISTORY, new String[] {HISTORY_PROJECTION.cached_path.name() },
				HISTORY_PROJECTION.id.name() + "=? AND "+HISTORY_PROJECTION.is_cached.name() + "=?", new String[] { id,"1" }, null,
				null, null);
		
		if (null != mCursor) {
			if(mCursor.moveToFirst())
			{
				path = mCursor.getString(mCursor.getColumnIndex(HISTORY_PROJECTION.cached_path.name()));
			}
		}
		mCursor.close();
		return path;
	}
	
	/**
	 * Returns every history row as a Video, most recently added first, or an empty list.
	 */
	public ArrayList<Video> getHistory() {
		final SQLiteDatabase mDatabase = getReadableDatabase();
		ArrayList<Video> mVideos = new ArrayList<Video>();

		Cursor mCursor = mDatabase.query(TABLE_HISTORY, null,
				null, null, null, null,
				HISTORY_PROJECTION.last_updated.name()+" DESC");

		if (null != mCursor && mCursor.moveToFirst()) {
			// Column indexes are looked up once, before the loop, and reused for every row.
			int id = mCursor.getColumnIndex(HISTORY_PROJECTION.id.name());
			int is_cached = mCursor.getColumnIndex(HISTORY_PROJECTION.is_cached.name());
			int cached_path = mCursor.getColumnIndex(HISTORY_PROJECTION.cached_path.name());
			int duration = mCursor.getColumnIndex(HISTORY_PROJECTION.duration.name());
			int title = mCursor.getColumnIndex(HISTORY_PROJECTION.title.name());
			int uploader = mCursor.getColumnIndex(HISTORY_PROJECTION.uploader.name());
			int uploaded = mCursor.getColumnIndex(HISTORY_PROJECTION.uploaded.name());
			int view_count = mCursor.getColumnIndex(HISTORY_PROJECTION.view_count.name());

			while (!mCursor.isAfterLast()) {
				Video mVideo = new Video();
				mVideo.setId(mCursor.getString(id));
				// The stored integer maps to a boolean: 1 means cached, any other value means not
				// cached.
				mVideo.setCached(mCursor.getInt(is_cached) == 1);
				mVideo.setCachedPath(mCursor.getString(cached_path));
				mVideo.setDuration(mCursor.getInt(duration));
				mVideo.setTitle(mCursor.getString(title));
				mVideo.setUploader(mCursor.getString(uploader));
				mVideo.setUploaded(mCursor.getString(uploaded));
				mVideo.setViewCount(mCursor.getInt(view_count));
				mVideos.add(mVideo);
				mCursor.moveToNext();
			}
		}
		if (null != mCursor)
			mCursor.close();
		return mVideos;
	}
	
	/**
	 * Creates both tables when the database file is first made, and drops and recreates them when
	 * DB_VERSION rises.
	 */
	private class SQLHelper extends SQLiteOpenHelper {

		public SQLHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "[onCreate] Creating databases");
			db.execSQL(CREATE_HISTORY_TABLE);
			db.execSQL(CREATE_SEARCH_HISTORY_TABLE);
			Log.i(TAG,"databases created");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			Log.i(TAG, "[onOpen] on Open database");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "[onUpgrade] Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", all old data will be destroyed");
			db.execSQL(DROP_HISTORY_TABLE);
			db.execSQL(DROP_SEARCH_HISTORY_TABLE);
			// onCreate is reused so upgraded and new databases get the same schema.
			onCreate(db);
		}

	}

	/**
	 * Made in the constructor and closed by freeResources.
	 */
	SQLHelper mSqlHelper;
}
