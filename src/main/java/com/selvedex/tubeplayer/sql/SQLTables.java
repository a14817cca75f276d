/*
 * Holds the database name and version, the two table names, enums whose constant names are used as
 * column names, and the SQL that creates and drops both tables. SQLUtils implements this interface
 * to use these constants without qualification.
 */
package com.selvedex.tubeplayer.sql;

public interface SQLTables {
	public static final String DB_NAME = "tubeplayer.db";
	/**
	 * Raising this makes SQLUtils drop and recreate both tables, which loses their rows.
	 */
	public static final int DB_VERSION = 1;
	public static final String TABLE_HISTORY = "history";
	public static final String TABLE_SEARCH_HISTORY = "search_keywords";

	public enum HISTORY_PROJECTION {
		id, title, uploader, uploaded, view_count, duration, is_cached, cached_path, last_updated
	}

	public enum SEARCH_HISTORY_PROJECTION {
		keyword, last_updated
	}

	 /**
	  * id is the primary key, so each video has one history row; is_cached defaults to 0, so a new
	  * row starts uncached.
	  */
	 String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY
			+ " (" + HISTORY_PROJECTION.id.name() + " TEXT NOT NULL, "
			+ HISTORY_PROJECTION.title.name() + " TEXT, "
			+ HISTORY_PROJECTION.uploader.name() + " TEXT, "
			+ HISTORY_PROJECTION.uploaded.name() + " TEXT, "
			+ HISTORY_PROJECTION.view_count.name()
			+ " INTEGER default 0, "
			+ HISTORY_PROJECTION.duration.name()
			+ " INTEGER default 0, "
			+ HISTORY_PROJECTION.is_cached.name()
			+ " INTEGER default 0, " + HISTORY_PROJECTION.cached_path.name()
			+ " TEXT, " + HISTORY_PROJECTION.last_updated.name()
			+ " INTEGER default 0, " + "PRIMARY KEY("
			+ HISTORY_PROJECTION.id.name() + "));";

	 /**
	  * keyword is the primary key, so each keyword is stored once and replacing it refreshes its
	  * time.
	  */
	 String CREATE_SEARCH_HISTORY_TABLE = "CREATE TABLE " + TABLE_SEARCH_HISTORY
			+ " (" + SEARCH_HISTORY_PROJECTION.keyword.name() + " TEXT, "
			+ SEARCH_HISTORY_PROJECTION.last_updated.name()
			+ " INTEGER default 0, " + "PRIMARY KEY("
			+ SEARCH_HISTORY_PROJECTION.keyword.name() + "));";

	 /** The statement to drop history table. */
     String DROP_HISTORY_TABLE = "DROP TABLE IF EXISTS " + TABLE_HISTORY;

     /** The statement to drop search history table. */
     String DROP_SEARCH_HISTORY_TABLE = "DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY;
}
