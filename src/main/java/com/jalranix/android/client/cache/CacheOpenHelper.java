/*
 * Creates and migrates the SQLite schema behind the cache. The cache and media_cache tables hold
 * response metadata keyed uniquely by type or subtype plus id, and transfer_queue holds queued
 * transfer records keyed by source, rcid and folder. Because of ON CONFLICT REPLACE, a duplicate
 * key replaces the older row. The database is named "cache" at version 9. onUpgrade steps an older
 * schema up and, if it cannot reach 9 or a step throws, drops and rebuilds all three tables,
 * losing their data.
 */
package com.jalranix.android.client.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple class to help with database creation or upgrade.
 */
public class CacheOpenHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "CacheDatabase";

    public CacheOpenHelper(Context context) {
        // Version 9 must match the value onUpgrade ends at; raising it without a new upgrade step
        // makes onUpgrade wipe all tables.
        super(context, "cache", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null){
            db.execSQL("CREATE TABLE cache ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "definitionType TEXT, "
                    + "definitionId TEXT, "
                    + "lastmodify TEXT, "
                    + "etag TEXT, "
                    + "expires INTEGER, "
                    + "mimetype TEXT, "
                    + "encoding TEXT,"
                    + "httpstatus INTEGER, "
                    + "contentlength INTEGER, "
                    + "offline BOOLEAN DEFAULT 'FALSE', "
                    + " UNIQUE (definitionType, definitionId )"
                    + " ON CONFLICT REPLACE"
                    + ");");

        	// Fresh installs get all three tables in their latest form, so no upgrade steps run
        	// for them.
        	this.createMediaCacheTable(db);
        	this.createTransferQueueTable(db);
        }
    }

    private void createMediaCacheTable(SQLiteDatabase db) {

    	db.execSQL("CREATE TABLE media_cache ("
                + "_id INTEGER PRIMARY KEY, "
                + "definitionSubtype TEXT, "
                + "definitionId TEXT, "
                + "lastmodify TEXT, "
                + "etag TEXT, "
                + "expires INTEGER, "
                + "mimetype TEXT, "
                + "encoding TEXT,"
                + "httpstatus INTEGER, "
                + "contentlength INTEGER, "
                + "offline BOOLEAN DEFAULT 'FALSE', "
                + " UNIQUE (definitionSubtype, definitionId )"
                + " ON CONFLICT REPLACE"
                + ");");
    }

    /**
     * This is the only definition of transfer_queue, so each drop-and-recreate in onUpgrade
     * produces the version-9 columns, including print, edited and failCount.
     */
    private void createTransferQueueTable(SQLiteDatabase db) {

    	db.execSQL("CREATE TABLE transfer_queue ("
                + "_id INTEGER PRIMARY KEY, "
                + "label TEXT, "
                + "rcid TEXT, "
                + "folderId INTEGER, "
                + "makeunique BOOLEAN DEFAULT 'FALSE', "
                + "sourceUri TEXT, "
                + "time INTEGER, "
                + "state TEXT, "
                + "print BOOLEAN DEFAULT 'FALSE', "
                + "mimetype TEXT, "
                + "newScribble BOOLEAN DEFAULT 'FALSE', "
                + "edited BOOLEAN DEFAULT 'FALSE', "
                + "failCount INTEGER DEFAULT 0, "
                + " UNIQUE (sourceUri, rcid, folderId )"
                + " ON CONFLICT REPLACE"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Local counter so each block applies only to databases older than its target; for
        // example, from version 2 the steps for 3 and 4 run, and the step for 4 jumps straight to
        // 9.
        int version = oldVersion;

        try {
	        // Upgrade database if necessary
	        if (version < 2) {

	            db.execSQL("ALTER TABLE cache ADD COLUMN offline BOOLEAN DEFAULT 'FALSE';");

	            this.createMediaCacheTable(db);

	            version = 2;
	        }

	        if (version < 3) {

	        	this.createTransferQueueTable(db);

	        	version = 3;
	        }

	        if (version < 4) {

	        	db.execSQL("DROP TABLE IF EXISTS transfer_queue");

	        	this.createTransferQueueTable(db);

	        	// The recreated table already has the current schema.
	        	version = 9;
	        }

	        // Reached only when starting at version 4 or later, because lower versions leave the
	        // step above at 9.
	        if (version < 5) {

	            db.execSQL("ALTER TABLE transfer_queue ADD COLUMN print BOOLEAN DEFAULT 'FALSE';");

	            version = 5;
	        }

	        if (version < 6) {

	        	db.execSQL("DROP TABLE IF EXISTS transfer_queue");

	        	this.createTransferQueueTable(db);

	        	version = 6;
	        }

	        if (version < 7) {

	        	db.execSQL("DROP TABLE IF EXISTS transfer_queue");

	        	this.createTransferQueueTable(db);

	        	// The recreated table already has the current schema.
	        	version = 9;
	        }

	        // Only databases starting at version 7 or 8 reach these column additions; earlier
	        // paths have already set version to 9.
	        if (version < 8) {

	            db.execSQL("ALTER TABLE transfer_queue ADD COLUMN failCount INTEGER DEFAULT 0;");

	            version = 8;
	        }
	        if (version < 9) {

	            db.execSQL("ALTER TABLE transfer_queue ADD COLUMN edited BOOLEAN DEFAULT 'FALSE';");

	            version = 9;
	        }

	        Log.d(LOG_TAG, "after upgrade logic, at version " + version);
	        // Guard so any path that does not end at 9 rebuilds from scratch.
	        if (version != 9) {

	            this.recreateCacheDB(db);
	        }
        } catch (Exception e) {

    		// Any failed statement, such as adding a column that already exists, falls back to
    		// wiping and recreating every table.
    		this.recreateCacheDB(db);
        }
    }

	/**
	 * Drops all three tables, including queued transfers, and rebuilds them through onCreate.
	 */
	private void recreateCacheDB(SQLiteDatabase db) {

		Log.w(LOG_TAG, "Destroying old data during upgrade");

		db.execSQL("DROP TABLE IF EXISTS cache");
		db.execSQL("DROP TABLE IF EXISTS media_cache");
		db.execSQL("DROP TABLE IF EXISTS transfer_queue");

		this.onCreate(db);
	}
}
