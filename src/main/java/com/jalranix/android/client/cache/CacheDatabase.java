/*
 * Keeps a local SQLite store with three tables: a response cache keyed by definition type and id,
 * a media cache keyed by definition subtype and id, and a transfer queue of TransferQueueItem
 * rows. getInstance must run first, because it opens the writable database and fills the static
 * InsertHelper objects and column indexes that the add methods bind by. Readers map cursor columns
 * to results by position, so each projection order must match the getters that follow it. The add
 * methods catch SQLite and null-pointer failures and log them, while the query and delete methods
 * let failures propagate. trimCache deletes the earliest-expiring cache rows in batches and
 * returns their keys.
 */
package com.jalranix.android.client.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.jalranix.android.client.TransferQueueItem;
import com.jalranix.android.client.TransferQueueItem.TransferState;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton whose database handle, inserters, column indexes and transaction counter are all
 * static, so every caller shares one connection and one set of bound values.
 */
public class CacheDatabase {
    private static final String LOG_TAG = "CacheDatabase";
    /**
     * Set once by getInstance and never reset, so later calls ignore the Context they pass.
     */
    private static CacheDatabase instance = null;

    private CacheDatabase() {
    }

    /**
     * Synchronized so only one caller builds the instance. On the first call it opens the writable
     * database and records, for each table, the position of every column in its InsertHelper; the
     * bind calls in addCache, addMediaCache and addTransferItem use these positions. If
     * getWritableDatabase returns null, the instance is still returned but the inserters stay
     * null, and only the methods that test cacheDatabase for null skip their work.
     */
    public static synchronized CacheDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new CacheDatabase();
            CacheOpenHelper cacheOpenHelper = new CacheOpenHelper(context);
            cacheDatabase = cacheOpenHelper.getWritableDatabase();
            if (cacheDatabase != null) {
                // DATABASE_NAME doubles as the name of the main cache table.
                cacheInserter = new DatabaseUtils.InsertHelper(cacheDatabase, DATABASE_NAME);
                cacheDefinitionTypeIndex = cacheInserter.getColumnIndex(CACHE_DEFINITION_TYPE_COL);
                cacheDefinitionIdIndex = cacheInserter.getColumnIndex(CACHE_DEFINITION_ID_COL);
                cacheLastModifyColIndex = cacheInserter.getColumnIndex(CACHE_LAST_MODIFY_COL);
                cacheETagColIndex = cacheInserter.getColumnIndex(CACHE_ETAG_COL);
                cacheExpiresColIndex = cacheInserter.getColumnIndex(CACHE_EXPIRES_COL);
                cacheMimeTypeColIndex = cacheInserter.getColumnIndex(CACHE_MIMETYPE_COL);
                cacheEncodingColIndex = cacheInserter.getColumnIndex(CACHE_ENCODING_COL);
                cacheHttpStatusColIndex = cacheInserter.getColumnIndex(CACHE_HTTP_STATUS_COL);
                cacheContentLengthColIndex = cacheInserter.getColumnIndex(CACHE_CONTENTLENGTH_COL);
                cacheOfflineIndex = cacheInserter.getColumnIndex(CACHE_OFFLINE_COL);

                mediaCacheInserter = new DatabaseUtils.InsertHelper(cacheDatabase, MEDIA_CACHE_TABLE);
                mediaCacheDefinitionSubtypeIndex = mediaCacheInserter.getColumnIndex(CacheDatabase.CACHE_DEFINITION_SUBTYPE_COL);
                mediaCacheDefinitionIdIndex = mediaCacheInserter.getColumnIndex(CACHE_DEFINITION_ID_COL);
                mediaCacheLastModifyColIndex = mediaCacheInserter.getColumnIndex(CacheDatabase.CACHE_LAST_MODIFY_COL);
                mediaCacheETagColIndex = mediaCacheInserter.getColumnIndex(CACHE_ETAG_COL);
                mediaCacheExpiresColIndex = mediaCacheInserter.getColumnIndex(CACHE_EXPIRES_COL);
                mediaCacheMimeTypeColIndex = mediaCacheInserter.getColumnIndex(CACHE_MIMETYPE_COL);
                mediaCacheEncodingColIndex = mediaCacheInserter.getColumnIndex(CACHE_ENCODING_COL);
                mediaCacheHttpStatusColIndex = mediaCacheInserter.getColumnIndex(CACHE_HTTP_STATUS_COL);
                mediaCacheContentLengthColIndex = mediaCacheInserter.getColumnIndex(CACHE_CONTENTLENGTH_COL);
                mediaCacheOfflineIndex = mediaCacheInserter.getColumnIndex(CACHE_OFFLINE_COL);

                // The transfer inserter also resolves the _id column, so addTransferItem can bind
                // an explicit id when replacing a row.
                transfersInserter = new DatabaseUtils.InsertHelper(cacheDatabase, TRANSFERS_TABLE);
                transfersIdIndex = transfersInserter.getColumnIndex(ID_COL);
                transfersLabelIndex = transfersInserter.getColumnIndex(TRANSFER_LABEL_COL);
                transfersRemoteIdIndex = transfersInserter.getColumnIndex(TRANSFER_REMOTE_ID_COL);
                transfersFolderIdIndex = transfersInserter.getColumnIndex(TRANSFER_FOLDER_ID_COL);
                transfersUniqueIndex = transfersInserter.getColumnIndex(TRANSFER_UNIQUE_COL);
                transfersSourceUriIndex = transfersInserter.getColumnIndex(TRANSFER_SOURCE_URI_COL);
                transfersTimeIndex = transfersInserter.getColumnIndex(TRANSFER_TIME_COL);
                transfersStateIndex = transfersInserter.getColumnIndex(TRANSFER_STATE_COL);
                transfersPrint = transfersInserter.getColumnIndex(TRANSFER_PRINT_COL);
                transfersMimetype = transfersInserter.getColumnIndex(TRANSFER_MIME_COL);
                transfersNewScribble = transfersInserter.getColumnIndex(TRANSFER_NEWSCRIBBLE_COL);
                transfersFailCount = transfersInserter.getColumnIndex(TRANSFER_FAILS_COL);
                transfersEdit = transfersInserter.getColumnIndex(TRANSFER_EDITED);
            }
        }

        return instance;
    }

    /**
     * Used as the table name of the main cache in every query and delete below.
     */
    static final String DATABASE_NAME = "cache";
    static final int DATABASE_VERSION = 9;
    static final String TRANSFERS_TABLE = "transfer_queue";
    static final String MEDIA_CACHE_TABLE = "media_cache";
    /**
     * Shared by all methods and stays null only if opening the database failed.
     */
    private static SQLiteDatabase cacheDatabase = null;
    /**
     * Nesting depth of startCacheTransaction calls; only the change from 0 to 1 and back to 0
     * touches SQLite.
     */
    private static int cacheTransactionRefcount = 0;
    static final String ID_COL = "_id";
    /**
     * Minimal projection for hasCache, which only needs to know that a row exists.
     */
    static final String[] ID_PROJECTION = {ID_COL};
    static final String TRANSFER_LABEL_COL = "label";
    static final String TRANSFER_REMOTE_ID_COL = "rcid";
    static final String TRANSFER_FOLDER_ID_COL = "folderId";
    static final String TRANSFER_UNIQUE_COL = "makeunique";
    static final String TRANSFER_SOURCE_URI_COL = "sourceUri";
    static final String TRANSFER_TIME_COL = "time";
    static final String TRANSFER_STATE_COL = "state";
    static final String TRANSFER_PRINT_COL = "print";
    static final String TRANSFER_MIME_COL = "mimetype";
    static final String TRANSFER_NEWSCRIBBLE_COL = "newScribble";
    static final String TRANSFER_FAILS_COL = "failCount";
    static final String TRANSFER_EDITED = "edited";

    static final String CACHE_DEFINITION_TYPE_COL = "definitionType";
    static final String CACHE_DEFINITION_ID_COL = "definitionId";
    static final String CACHE_DEFINITION_SUBTYPE_COL = "definitionSubtype";
    private static int mediaCacheDefinitionSubtypeIndex;
    private static int cacheDefinitionTypeIndex;
    private static int cacheDefinitionIdIndex;
    private static int mediaCacheDefinitionIdIndex;

    static final String CACHE_LAST_MODIFY_COL = "lastmodify";
    private static int cacheLastModifyColIndex;
    private static int mediaCacheLastModifyColIndex;

    static final String CACHE_ETAG_COL = "etag";
    private static int cacheETagColIndex;
    private static int mediaCacheETagColIndex;

    static final String CACHE_EXPIRES_COL = "expires";
    private static int cacheExpiresColIndex;
    private static int mediaCacheExpiresColIndex;

    /**
     * Same column name as TRANSFER_MIME_COL, but the two live in different tables.
     */
    static final String CACHE_MIMETYPE_COL = "mimetype";
    private static int cacheMimeTypeColIndex;
    private static int mediaCacheMimeTypeColIndex;
    private static int transfersMimetype;

    static final String CACHE_ENCODING_COL = "encoding";
    private static int cacheEncodingColIndex;
    private static int mediaCacheEncodingColIndex;

    static final String CACHE_HTTP_STATUS_COL = "httpstatus";
    private static int cacheHttpStatusColIndex;
    private static int mediaCacheHttpStatusColIndex;

    static final String CACHE_CONTENTLENGTH_COL = "contentlength";
    private static int cacheContentLengthColIndex;
    private static int mediaCacheContentLengthColIndex;

    static final String CACHE_OFFLINE_COL = "offline";
    private static int cacheOfflineIndex;
    private static int mediaCacheOfflineIndex;

    /**
     * Filled once by getInstance and reused by the synchronized add methods.
     */
    private static DatabaseUtils.InsertHelper mediaCacheInserter;
    private static DatabaseUtils.InsertHelper cacheInserter;
    private static DatabaseUtils.InsertHelper transfersInserter;

    private static int transfersTimeIndex;
    private static int transfersStateIndex;
    private static int transfersLabelIndex;
    private static int transfersUniqueIndex;
    private static int transfersSourceUriIndex;
    private static int transfersRemoteIdIndex;
    private static int transfersFolderIdIndex;
    private static int transfersIdIndex;
    private static int transfersPrint;
    private static int transfersNewScribble;
    private static int transfersFailCount;
    private static int transfersEdit;


    /**
     * Counts nested starts, and only the outermost call opens a SQLite transaction and returns
     * true. It is not synchronized, so callers on different threads must coordinate themselves.
     * Each call must be paired with endCacheTransaction: start, start, end, end opens one
     * transaction and commits it on the last end.
     */
    boolean startCacheTransaction() {
        boolean retVal;

        cacheTransactionRefcount++;

        if (cacheTransactionRefcount == 1) {
            cacheDatabase.beginTransaction();
            retVal = true;
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Commits only when the count drops back to 0; inner ends just decrement and return false. The
     * transaction is always marked successful, so this path never rolls it back.
     */
    boolean endCacheTransaction() {
        boolean retVal;

        cacheTransactionRefcount--;

        if (cacheTransactionRefcount == 0) {
            try {
                cacheDatabase.setTransactionSuccessful();
            } finally {
                // Placed in finally so the transaction is closed even if marking it successful
                // throws.
                cacheDatabase.endTransaction();
            }
            retVal = true;
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns the first row matching both keys. It returns null when a key is null, the database
     * is missing, or no row matches. The offline column is neither read nor set here.
     */
    CacheResult getCache(final String definitionType, final String definitionId) {
        CacheResult ret = null;

        if ((definitionType != null) && (definitionId != null) && (cacheDatabase != null)) {
            Cursor c = cacheDatabase.query(DATABASE_NAME, new String[] {CACHE_DEFINITION_TYPE_COL, CACHE_DEFINITION_ID_COL,
                    CACHE_LAST_MODIFY_COL, CACHE_ETAG_COL, CACHE_EXPIRES_COL, CACHE_MIMETYPE_COL, CACHE_ENCODING_COL,
                    CACHE_HTTP_STATUS_COL, CACHE_CONTENTLENGTH_COL,

            }, String.format("%1$s = ? AND %2$s = ?", CACHE_DEFINITION_TYPE_COL, CACHE_DEFINITION_ID_COL), new String[] {definitionType, definitionId,

            }, null, null, null);
            // Columns are read by index in projection order: 0 is the type, 1 the id, and so on
            // through 8, the content length.
            if (c.moveToFirst()) {
                ret = new CacheResult();
                ret.definitionType = c.getString(0);
                ret.definitionId = c.getString(1);
                ret.lastModified = c.getString(2);
                ret.etag = c.getString(3);
                ret.expires = c.getLong(4);
                ret.mimeType = c.getString(5);
                ret.encoding = c.getString(6);
                ret.httpStatusCode = c.getInt(7);
                ret.contentLength = c.getLong(8);
            }
            c.close();
        }

        return ret;
    }


    /**
     * Same lookup as getCache but on the media table, keyed by subtype instead of type.
     */
    CacheResult getMediaCache(final String definitionSubtype, final String definitionId) {
        CacheResult ret = null;

        if ((definitionSubtype != null) && (definitionId != null) && (cacheDatabase != null)) {
            Cursor c = cacheDatabase.query(MEDIA_CACHE_TABLE, new String[] {CacheDatabase.CACHE_DEFINITION_SUBTYPE_COL,
                    CacheDatabase.CACHE_DEFINITION_ID_COL, CacheDatabase.CACHE_LAST_MODIFY_COL, CacheDatabase.CACHE_ETAG_COL,
                    CacheDatabase.CACHE_EXPIRES_COL, CacheDatabase.CACHE_MIMETYPE_COL, CacheDatabase.CACHE_ENCODING_COL,
                    CacheDatabase.CACHE_HTTP_STATUS_COL, CacheDatabase.CACHE_CONTENTLENGTH_COL

            }, String.format("%1$s = ? AND %2$s = ?", CacheDatabase.CACHE_DEFINITION_SUBTYPE_COL, CacheDatabase.CACHE_DEFINITION_ID_COL),
                    new String[] {definitionSubtype, definitionId,

                    }, null, null, null);
            if (c.moveToFirst()) {
                ret = new CacheResult();
                // The media table has no type column, so every result is labelled images and
                // carries the subtype separately.
                ret.definitionType = "images";
                ret.setDefinitionSubtype(c.getString(0));
                ret.definitionId = c.getString(1);
                ret.lastModified = c.getString(2);
                ret.etag = c.getString(3);
                ret.expires = c.getLong(4);
                ret.mimeType = c.getString(5);
                ret.encoding = c.getString(6);
                ret.httpStatusCode = c.getInt(7);
                ret.contentLength = c.getLong(8);
            }
            c.close();
        }

        return ret;
    }


    /**
     * Synchronized because the shared transfer inserter holds bound values between the prepare
     * call and execute.
     */
    public synchronized void addTransferItem(final TransferQueueItem tfitem) {

        if (tfitem != null) {
            try {
                // With no id, a new row is inserted and SQLite assigns its _id. An existing id
                // uses replace, which swaps out any row with that _id.
                if (tfitem.getId() == null) {
                    transfersInserter.prepareForInsert();
                } else {
                    transfersInserter.prepareForReplace();
                    transfersInserter.bind(transfersIdIndex, tfitem.getId().longValue());
                }
                transfersInserter.bind(transfersLabelIndex, tfitem.getLabel());
                transfersInserter.bind(transfersRemoteIdIndex, tfitem.getRemoteClientId());
                // If getFolderId, getSourceUri, getTime or getState returns null, unboxing throws
                // NullPointerException. It is caught below, nothing is written, and the item's id
                // stays as it was.
                transfersInserter.bind(transfersFolderIdIndex, tfitem.getFolderId().longValue());
                // Booleans are stored as 1 or 0, and the readers turn them back by testing == 1.
                transfersInserter.bind(transfersUniqueIndex, tfitem.isUnique());
                transfersInserter.bind(transfersSourceUriIndex, tfitem.getSourceUri().toString());
                transfersInserter.bind(transfersTimeIndex, tfitem.getTime().longValue());
                // State is stored as the enum ordinal, so reordering TransferState changes what
                // stored rows mean; convert maps the ordinal back.
                transfersInserter.bind(transfersStateIndex, tfitem.getState().ordinal());
                transfersInserter.bind(transfersPrint, tfitem.isPrint());
                transfersInserter.bind(transfersMimetype, tfitem.getMimeType());
                transfersInserter.bind(transfersNewScribble, tfitem.isNewScribble());
                transfersInserter.bind(transfersFailCount, tfitem.getFailCount());
                transfersInserter.bind(transfersEdit, tfitem.isEdited());

                Log.d(LOG_TAG, "tfitem id before = " + tfitem.getId());
                // execute returns the row id of the inserted or replaced row, which becomes the
                // item's id; InsertHelper reports a failed write as -1.
                tfitem.setId(transfersInserter.execute());
                Log.d(LOG_TAG, "tfitem id after = " + tfitem.getId());
            } catch (SQLiteMisuseException ex) {
                Log.e(LOG_TAG, "SQLiteMisuseException cannot write to db: " + ex.getMessage());
            } catch (SQLiteException ex) {
                Log.e(LOG_TAG, "SQLiteException cannot write to db: " + ex.getMessage());
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "NullPointerException in addCache " + ex.getMessage());
            }
        }
    }

    /**
     * Reads every transfer row with no filter or ordering. Its projection order differs from the
     * other transfer queries, so the constructor takes _id from index 7, remote id from 6 and
     * folder id from 1; changing the projection or the getters alone mixes up fields. Unlike the
     * cache methods, it does not check for a null database.
     */
    public List<TransferQueueItem> getTransferQueue() {
        Cursor c = cacheDatabase.query(TRANSFERS_TABLE, new String[] {TRANSFER_LABEL_COL, TRANSFER_FOLDER_ID_COL, TRANSFER_UNIQUE_COL,
                TRANSFER_SOURCE_URI_COL, TRANSFER_TIME_COL, TRANSFER_STATE_COL, TRANSFER_REMOTE_ID_COL, ID_COL, TRANSFER_PRINT_COL,
                TRANSFER_MIME_COL, TRANSFER_NEWSCRIBBLE_COL, TRANSFER_FAILS_COL, TRANSFER_EDITED,

        }, null, null, null, null, null);

        // Sized to the row count so the list does not grow while it is filled.
        List<TransferQueueItem> items = new ArrayList<TransferQueueItem>(c.getCount());
        while (c.moveToNext()) {
            TransferQueueItem item = new TransferQueueItem(c.getLong(7), c.getString(0), c.getString(6), c.getLong(1), c.getInt(2) == 1, Uri
                    .parse(c.getString(3)), c.getLong(4), convert(c.getInt(5)), c.getInt(8) == 1, c.getString(9), c.getInt(10) == 1, c.getInt(11),
                    c.getInt(12) == 1);
            items.add(item);
        }
        c.close();

        return items;
    }

    /**
     * Returns the pending rows of one folder; folderId is bound as a text argument against the
     * folder column.
     */
    public List<TransferQueueItem> getPendingScribblesForFolder(final String folderId) {

        Cursor c = cacheDatabase.query(TRANSFERS_TABLE, new String[] {ID_COL, TRANSFER_LABEL_COL, TRANSFER_REMOTE_ID_COL, TRANSFER_FOLDER_ID_COL,
                TRANSFER_UNIQUE_COL, TRANSFER_SOURCE_URI_COL, TRANSFER_TIME_COL, TRANSFER_STATE_COL, TRANSFER_PRINT_COL, TRANSFER_MIME_COL,
                TRANSFER_NEWSCRIBBLE_COL, TRANSFER_FAILS_COL, TRANSFER_EDITED,

        }, String.format("%1$s = ? AND %2$s = ?", new Object[] {TRANSFER_FOLDER_ID_COL, TRANSFER_STATE_COL,

        }), new String[] {folderId, Integer.toString(TransferState.Pending.ordinal()),

        }, null, null, null);

        List<TransferQueueItem> result = new ArrayList<TransferQueueItem>();

        // moveToFirst followed by do-while visits each row once and leaves the list empty when
        // nothing matches.
        if (c.moveToFirst()) {

            do {
                TransferQueueItem ret = new TransferQueueItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, Uri
                        .parse(c.getString(5)), c.getLong(6), convert(c.getInt(7)), c.getInt(8) == 1, c.getString(9), c.getInt(10) == 1, c
                        .getInt(11), c.getInt(12) == 1);
                result.add(ret);
            } while (c.moveToNext());
        }

        c.close();

        return result;

    }

    /**
     * Returns rows whose edited flag is stored as 1, whatever their state.
     */
    public List<TransferQueueItem> getEditFilesWaitingForUpload() {

        Cursor c = cacheDatabase.query(TRANSFERS_TABLE, new String[] {ID_COL, TRANSFER_LABEL_COL, TRANSFER_REMOTE_ID_COL, TRANSFER_FOLDER_ID_COL,
                TRANSFER_UNIQUE_COL, TRANSFER_SOURCE_URI_COL, TRANSFER_TIME_COL, TRANSFER_STATE_COL, TRANSFER_PRINT_COL, TRANSFER_MIME_COL,
                TRANSFER_NEWSCRIBBLE_COL, TRANSFER_FAILS_COL, TRANSFER_EDITED

        }, String.format("%1$s = ?", new Object[] {TRANSFER_EDITED}), new String[] {"1"},

        null, null, null);

        List<TransferQueueItem> result = new ArrayList<TransferQueueItem>();

        if (c.moveToFirst()) {

            do {
                TransferQueueItem ret = new TransferQueueItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, Uri
                        .parse(c.getString(5)), c.getLong(6), convert(c.getInt(7)), c.getInt(8) == 1, c.getString(9), c.getInt(10) == 1, c
                        .getInt(11), c.getInt(12) == 1);
                result.add(ret);
            } while (c.moveToNext());
        }

        c.close();

        return result;

    }

    /**
     * Deletes only rows whose stored state ordinal equals that of Completed.
     */
    public void clearCompletedTransfers() {
        cacheDatabase.delete(TRANSFERS_TABLE, String.format("%1$s = ?", new Object[] {TRANSFER_STATE_COL}),
                new String[] {Integer.toString(TransferState.Completed.ordinal())});
    }

    /**
     * Empties the transfer queue and leaves both cache tables untouched.
     */
    public void clearAllTransfers() {
        cacheDatabase.delete(TRANSFERS_TABLE, null, null);
    }

    /**
     * Returns one pending row that is not marked edited, or null if there is none. With no ORDER
     * BY, SQLite decides which matching row comes first.
     */
    public TransferQueueItem getPendingItem() {
        Cursor c = cacheDatabase.query(TRANSFERS_TABLE, new String[] {ID_COL, TRANSFER_LABEL_COL, TRANSFER_REMOTE_ID_COL, TRANSFER_FOLDER_ID_COL,
                TRANSFER_UNIQUE_COL, TRANSFER_SOURCE_URI_COL, TRANSFER_TIME_COL, TRANSFER_STATE_COL, TRANSFER_PRINT_COL, TRANSFER_MIME_COL,
                TRANSFER_NEWSCRIBBLE_COL, TRANSFER_FAILS_COL, TRANSFER_EDITED,

        }, String.format("%1$s = ? AND %2$s = 0", new Object[] {CacheDatabase.TRANSFER_STATE_COL, TRANSFER_EDITED}), new String[] {Integer
                .toString(TransferState.Pending.ordinal())},

        null, null, null);

        TransferQueueItem ret = null;
        if (c.moveToFirst()) {
            ret = new TransferQueueItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, Uri.parse(c.getString(5)),
                    c.getLong(6), convert(c.getInt(7)), c.getInt(8) == 1, c.getString(9), c.getInt(10) == 1, c.getInt(11), c.getInt(12) == 1);
        }
        c.close();

        return ret;
    }

    /**
     * Same as getPendingItem but also returns rows marked edited.
     */
    public TransferQueueItem getPendingItemIgnoreEditFlag() {
        Cursor c = cacheDatabase.query(TRANSFERS_TABLE, new String[] {ID_COL, TRANSFER_LABEL_COL, TRANSFER_REMOTE_ID_COL, TRANSFER_FOLDER_ID_COL,
                TRANSFER_UNIQUE_COL, TRANSFER_SOURCE_URI_COL, TRANSFER_TIME_COL, TRANSFER_STATE_COL, TRANSFER_PRINT_COL, TRANSFER_MIME_COL,
                TRANSFER_NEWSCRIBBLE_COL, TRANSFER_FAILS_COL, TRANSFER_EDITED,

        }, String.format("%1$s = ?", new Object[] {CacheDatabase.TRANSFER_STATE_COL}), new String[] {Integer.toString(TransferState.Pending
                .ordinal())},

        null, null, null);

        TransferQueueItem ret = null;
        if (c.moveToFirst()) {
            ret = new TransferQueueItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1, Uri.parse(c.getString(5)),
                    c.getLong(6), convert(c.getInt(7)), c.getInt(8) == 1, c.getString(9), c.getInt(10) == 1, c.getInt(11), c.getInt(12) == 1);
        }
        c.close();

        return ret;
    }

    /**
     * Turns a stored ordinal back into a TransferState. Any value outside 0 to values().length -
     * 1, such as -1, falls back to Pending instead of throwing.
     */
    public static TransferState convert(final int ordinal) {
        TransferState ret;
        TransferState[] transferStates = TransferState.values();
        if ((ordinal >= 0) && (ordinal < transferStates.length)) {
            ret = transferStates[ordinal];
        } else {
            ret = TransferState.Pending;
        }

        return ret;
    }

    /**
     * Deletes matching rows from the main cache table, and does nothing when a key is null or the
     * database is missing.
     */
    void removeCache(final String definitionType, final String definitionId) {
        if ((definitionType != null) && (definitionId != null) && (cacheDatabase != null)) {
            cacheDatabase.delete(DATABASE_NAME, String.format("%1$s = ? AND %2$s = ?", CACHE_DEFINITION_TYPE_COL, CACHE_DEFINITION_ID_COL),
                    new String[] {definitionType, definitionId});
        }
    }

    void removeMediaCache(final String definitionSubtype, final String definitionId) {
        if ((definitionSubtype != null) && (definitionId != null) && (cacheDatabase != null)) {
            cacheDatabase.delete(MEDIA_CACHE_TABLE,
                    String.format("%1$s = ? AND %2$s = ?", CacheDatabase.CACHE_DEFINITION_SUBTYPE_COL, CacheDatabase.CACHE_DEFINITION_ID_COL),
                    new String[] {definitionSubtype, definitionId,

                    });
        }
    }

    /**
     * Synchronized for the same reason as addTransferItem. It is a plain insert, not a replace. A
     * null cacheResult throws NullPointerException at the first field access, which is caught and
     * logged.
     */
    synchronized void addCache(final String definitionType, final String definitionId, final CacheResult cacheResult) {
        if ((definitionType != null) && (definitionId != null) && (cacheDatabase != null)) {
            try {
                cacheInserter.prepareForInsert();
                cacheInserter.bind(cacheDefinitionTypeIndex, definitionType);
                cacheInserter.bind(cacheDefinitionIdIndex, definitionId);
                cacheInserter.bind(cacheLastModifyColIndex, cacheResult.lastModified);
                cacheInserter.bind(cacheETagColIndex, cacheResult.etag);
                cacheInserter.bind(cacheExpiresColIndex, cacheResult.expires);
                cacheInserter.bind(cacheMimeTypeColIndex, cacheResult.mimeType);
                cacheInserter.bind(cacheEncodingColIndex, cacheResult.encoding);
                cacheInserter.bind(cacheHttpStatusColIndex, cacheResult.httpStatusCode);
                cacheInserter.bind(cacheContentLengthColIndex, cacheResult.contentLength);
                // Unlike getCache, which never reads this column, this method writes the offline
                // flag.
                cacheInserter.bind(cacheOfflineIndex, cacheResult.offline);
                cacheInserter.execute();
            } catch (SQLiteMisuseException ex) {
                Log.e(LOG_TAG, "SQLiteMisuseException cannot write to db: " + ex.getMessage());
            } catch (SQLiteException ex) {
                Log.e(LOG_TAG, "SQLiteException cannot write to db: " + ex.getMessage());
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "NullPointerException in addCache " + ex.getMessage());
            }
        }
    }


    /**
     * Mirror of addCache for the media table, keyed by subtype instead of type.
     */
    synchronized void addMediaCache(final String definitionSubtype, final String definitionId, final CacheResult cacheResult) {
        if ((definitionSubtype != null) && (definitionId != null) && (cacheDatabase != null)) {
            try {

                mediaCacheInserter.prepareForInsert();
                mediaCacheInserter.bind(mediaCacheDefinitionSubtypeIndex, definitionSubtype);
                mediaCacheInserter.bind(mediaCacheDefinitionIdIndex, definitionId);
                mediaCacheInserter.bind(mediaCacheLastModifyColIndex, cacheResult.lastModified);
                mediaCacheInserter.bind(mediaCacheETagColIndex, cacheResult.etag);
                mediaCacheInserter.bind(mediaCacheExpiresColIndex, cacheResult.expires);
                mediaCacheInserter.bind(mediaCacheMimeTypeColIndex, cacheResult.mimeType);
                mediaCacheInserter.bind(mediaCacheEncodingColIndex, cacheResult.encoding);
                mediaCacheInserter.bind(mediaCacheHttpStatusColIndex, cacheResult.httpStatusCode);
                mediaCacheInserter.bind(mediaCacheContentLengthColIndex, cacheResult.contentLength);
                mediaCacheInserter.bind(mediaCacheOfflineIndex, cacheResult.offline);
                mediaCacheInserter.execute();
            } catch (SQLiteMisuseException ex) {
                Log.e(LOG_TAG, "SQLiteMisuseException cannot write to db: " + ex.getMessage());
            } catch (SQLiteException ex) {
                Log.e(LOG_TAG, "SQLiteException cannot write to db: " + ex.getMessage());
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "NullPointerException in addMediaCache " + ex.getMessage());
            }
        }
    }


    /**
     * Clears both cache tables but leaves the transfer queue.
     */
    void clearCache() {
        if (cacheDatabase != null) {
            cacheDatabase.delete(DATABASE_NAME, null, null);
            cacheDatabase.delete(MEDIA_CACHE_TABLE, null, null);
        }
    }

    /**
     * True when the main cache table has at least one row; the media table is not checked.
     */
    boolean hasCache() {
        boolean ret = false;

        if (cacheDatabase != null) {
            Cursor c = cacheDatabase.query(DATABASE_NAME, ID_PROJECTION, null, null, null, null, null);
            ret = c.moveToFirst();
            c.close();
        }

        return ret;
    }

    /**
     * Sums content length over the main cache table only. On an empty table SUM yields NULL, which
     * getLong reads as 0.
     */
    long getCacheTotalSize() {
        long ret = 0;

        Cursor c = cacheDatabase.rawQuery("SELECT SUM(" + CACHE_CONTENTLENGTH_COL + ") as sum FROM " + DATABASE_NAME, null);
        if (c.moveToFirst()) {
            ret = c.getLong(0);
        }
        c.close();

        return ret;
    }

    /**
     * Deletes rows from the main cache table, earliest expiry first, until the summed content
     * length of deleted rows reaches trimSize. It returns the keys of every row it deleted so the
     * caller can act on them. Rows with length 0 are skipped and not returned. Because of the
     * do-while, the first row is processed even when trimSize is already 0 or less.
     */
    List<CacheFileIdentificator> trimCache(long trimSize) {
        final int ELEMSIZE = 100;
        List<CacheFileIdentificator> pathList = new ArrayList<CacheFileIdentificator>(ELEMSIZE);

        // Ordered by expires ascending, so the rows that expire soonest are deleted first.
        Cursor c = cacheDatabase.query(DATABASE_NAME, new String[] {CACHE_CONTENTLENGTH_COL, CACHE_DEFINITION_TYPE_COL, CACHE_DEFINITION_ID_COL},
                null, null, null, null, String.format("%1$s ASC", CACHE_EXPIRES_COL));

        if (c.moveToFirst()) {
            // Batch size: one compiled DELETE matches up to 100 rows.
            final int BUFSIZE = ELEMSIZE;
            StringBuilder pathStr = new StringBuilder(1620);

            // the first clause opens the WHERE, the others are joined with OR
            pathStr.append(String.format("DELETE FROM %1$s WHERE (%2$s = ? AND %3$s = ?) ", DATABASE_NAME, CACHE_DEFINITION_TYPE_COL,
                    CACHE_DEFINITION_ID_COL));
            // Adds 99 more clauses to the first one, giving 100 clauses and 200 placeholders.
            for (int i = 1; i < BUFSIZE; i++) {
                pathStr.append(String.format(" OR (%1$s = ? AND %2$s = ?)", CACHE_DEFINITION_TYPE_COL, CACHE_DEFINITION_ID_COL));
            }

            // Compiled once and reused for every batch.
            SQLiteStatement deleteStatement = cacheDatabase.compileStatement(pathStr.toString());

            // each row takes two bind slots: type and id
            int bufCounter = 1;
            do {
                long fileSize = c.getLong(0);
                if (fileSize != 0) {
                    // Example: trimSize 500 with sizes 200, 0, 400 deletes the first row (300
                    // left), skips the zero, deletes the third (-100 left), and the loop stops.
                    trimSize -= fileSize;

                    String definitionType = c.getString(1);
                    String definitionId = c.getString(2);
                    // Placeholders are 1-based, so row n of a batch fills slots 2n-1 and 2n.
                    deleteStatement.bindString(bufCounter, definitionType);
                    deleteStatement.bindString(bufCounter + 1, definitionId);
                    pathList.add(new CacheFileIdentificator(definitionType, definitionId));
                    bufCounter += 2;
                    // A counter of 201 means 100 rows are bound, so the batch runs and binding
                    // starts over at slot 1.
                    if (bufCounter == 2 * BUFSIZE + 1) {
                        deleteStatement.execute();
                        bufCounter = 1;
                    }
                }
            } while (c.moveToNext() && (trimSize > 0));

            // Check for remaining rows
            if (bufCounter > 1) {
                // A partial batch runs with the slots at and above bufCounter still holding either
                // the previous batch's values, whose rows are already deleted, or no binding at
                // all, which acts as NULL and matches nothing.
                deleteStatement.execute();
            }
            deleteStatement.close();
        }
        c.close();

        // Empty when the table is empty or holds only zero-length rows.
        return pathList;
    }

}
