/*
 * Opens self_download.db at version 1; on the first open, onCreate makes the download_info table,
 * whose rows hold a file's name and md5, its range bounds and the bytes finished so far.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database behind SelfDownloadDAO: table download_info, one row per byte range. */
public class SelfDownloadDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "self_download.db";
    private static final int DB_VERSION = 1;

    public SelfDownloadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id; start, end and finished hold the same values as the
        // SelfDownloadModel fields of those names.
        db.execSQL("create table download_info (_id integer primary key autoincrement, file_name text, "
                + "md5 text, start integer, end integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
