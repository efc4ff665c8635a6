/*
 * Stores per-range download progress in the "download_info" table, one row per byte range of a
 * file, holding the file name, md5, start, end and bytes finished. Each method gets the database
 * from the helper, does its work and closes it, so no connection is kept between calls. Rows are
 * written as a batch when a file is split, read back in full when a download resumes, updated one
 * range at a time as bytes arrive, and removed per file.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SelfDownloadDAO {
    private SelfDownloadDbHelper dbHelper = null;

    public SelfDownloadDAO(Context context) {
        dbHelper = new SelfDownloadDbHelper(context);
    }

    /**
     * All inserts run inside one transaction, which is committed when setTransactionSuccessful is
     * followed by endTransaction.
     */
    public void insertDownloadThreads(List<SelfDownloadModel> threads) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        for (SelfDownloadModel thread : threads) {
            ContentValues values = new ContentValues();
            values.put("file_name", thread.getFileName());
            values.put("md5", thread.getMd5());
            values.put("start", thread.getStart());
            values.put("end", thread.getEnd());
            values.put("finished", thread.getFinished());
            db.insert("download_info", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public List<SelfDownloadModel> selectAllThreads() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<SelfDownloadModel> list = new ArrayList<>();
        // The selection has no arguments and no condition, so every stored range of every file is
        // read back.
        Cursor cursor = db.query("download_info", null, "", new String[]{}, null, null, null);
        while (cursor.moveToNext()) {
            SelfDownloadModel thread = new SelfDownloadModel();
            thread.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
            thread.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
            thread.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
            thread.setStart(cursor.getInt(cursor.getColumnIndex("start")));
            thread.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
            thread.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
            list.add(thread);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * A range is identified by file name plus start offset. The finished value counts bytes done
     * inside that range, not an absolute file offset.
     */
    public void updateDownloadThread(int finished, String fileName, int start) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.execSQL("update download_info set finished = ? where file_name = ? and start = ?",
                new Object[]{finished, fileName, start});
        db.close();
    }

    /**
     * Removes every range row of the file at once, whatever its md5.
     */
    public void deleteThreadByName(String fileName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("download_info", "file_name = ?", new String[]{fileName});
        db.close();
    }
}
