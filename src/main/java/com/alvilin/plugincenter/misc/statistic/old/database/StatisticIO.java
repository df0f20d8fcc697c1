/*
 * Lazily made singleton over an SQLite database of two tables that share one schema, with id as
 * the primary key. Every public method is synchronized on the instance and catches database
 * errors. Instead of throwing, a method prints the error and returns an empty list, -1 or nothing.
 */
package com.alvilin.plugincenter.misc.statistic.old.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics database: table "customdata" holds the records waiting for upload, and
 * "tempdatacustom" those that wait for the next flush; each row is an id and its JSON content.
 */
public class StatisticIO {
    private static final String DB_NAME = "statistic.db";
    private static final int DB_VERSION = 1;
    private static final String[] TABLES = new String[] {
        "customdata", "tempdatacustom"
    };
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_CONTENT = "content";

    private static StatisticIO sInstance;

    private final SQLiteOpenHelper mHelper;

    /**
     * Both tables are created in the first onCreate. With DB_VERSION 1 and an empty onUpgrade, a
     * later version change would leave their schema as it is.
     */
    private StatisticIO(Context context) {
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
                            + COLUMN_CONTENT + " TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized StatisticIO getInstance(Context context) {
        if (sInstance == null) {
            // The application context outlives any activity passed in, and the singleton would
            // otherwise keep that activity.
            sInstance = new StatisticIO(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * All rows of the table in insertion order; an empty list on error.
     */
    public synchronized List<Record> queryRecordsFromTable(String tableName) {
        List<Record> records = new ArrayList<Record>();
        Cursor cursor = null;
        try {
            cursor = mHelper.getReadableDatabase().query(tableName, new String[] {
                COLUMN_ID, COLUMN_CONTENT
            }, null, null, null, null, "rowid");
            while (cursor.moveToNext()) {
                records.add(new Record(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure part way drops the rows already read, so callers never see a partial
            // table.
            records.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Inserts the record, or replaces the row that has its id.
     */
    public synchronized void addOrUpdateRecord(String tableName, Record record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, record.mId);
        values.put(COLUMN_CONTENT, record.mContent);
        try {
            // SQLite REPLACE deletes the row with the same id before inserting. For example, a
            // second "same" record leaves one row holding the newer content.
            mHelper.getWritableDatabase().replaceOrThrow(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteAllRecordFromTable(String tableName) {
        try {
            mHelper.getWritableDatabase().delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the rows with these ids, all or none; returns how many, -1 on error.
     */
    public synchronized int deleteRecords(List<String> ids, String tableName) {
        SQLiteDatabase db = null;
        try {
            db = mHelper.getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            for (String id : ids) {
                count += db.delete(tableName, COLUMN_ID + " = ?", new String[] {
                    id
                });
            }
            // Reached only when every delete succeeded, since otherwise endTransaction rolls back.
            // For example, ids ["a","b"] with only "a" stored returns 1, and an empty list returns
            // 0.
            db.setTransactionSuccessful();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // getWritableDatabase or beginTransaction may throw before a transaction is open, and
            // endTransaction must then not run.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
}
