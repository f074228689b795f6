/*
 * Persists download tasks in one SQLite table through SQLiteOpenHelper. toValues turns each
 * DownloadTask into a row, and query turns rows back into tasks. insert writes the generated row
 * id into the task, after which update and delete address the row by that id. Every writing method
 * and query are synchronized on the store, so callbacks from transfer threads and main-thread
 * calls do not interleave their database work. cleanUp rewrites states 0 to 2 as stopped (4).
 */
package com.iflytek.autoupdate.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 下载任务表，close() 之后用到时自动重新打开
 */
public class DownloadTaskStore extends SQLiteOpenHelper {

	private static final String TABLE = "download_task";

	public DownloadTaskStore(Context context) {
		// The schema is version 1 and onUpgrade does nothing, so raising this number leaves the
		// old table as it is.
		super(context, "autoupdate_download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids of deleted rows from coming back, so an id in a late broadcast
		// or notification cannot name a newer task.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, status INTEGER,"
				+ " visible INTEGER, use_range INTEGER, url TEXT, title TEXT, file_path TEXT, etag TEXT,"
				+ " total_length INTEGER, current_length INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 上次进程留下的等待、准备、下载中的任务都已不在下载，置为停止
	 */
	public synchronized void cleanUp() {
		ContentValues values = new ContentValues();
		values.put("status", 4);
		getWritableDatabase().update(TABLE, values, "status IN (?, ?, ?)", new String[] { "0", "1", "2" });
	}

	public synchronized void insert(DownloadTask task) {
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value becomes
		// the task id.
		task.setId(getWritableDatabase().insert(TABLE, null, toValues(task)));
	}

	public synchronized void update(DownloadTask task) {
		// Every column is rewritten from the task, so the task passed in must be fully loaded,
		// such as one from query or the instance the service keeps.
		getWritableDatabase().update(TABLE, toValues(task), "_id = ?", new String[] { String.valueOf(task.getId()) });
	}

	public synchronized void delete(long id) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public DownloadTask findByUrl(String url) {
		// Several rows can share a URL; the newest one is returned because query sorts by _id
		// descending.
		ArrayList<DownloadTask> tasks = query("url = ?", new String[] { url });
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	public DownloadTask findById(long id) {
		ArrayList<DownloadTask> tasks = query("_id = ?", new String[] { String.valueOf(id) });
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	public ArrayList<DownloadTask> findAll() {
		return query(null, null);
	}

	private synchronized ArrayList<DownloadTask> query(String selection, String[] args) {
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		// Reads all columns, newest first. getReadableDatabase reopens the database after close().
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				DownloadTask task = new DownloadTask();
				task.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
				task.setType(c.getInt(c.getColumnIndexOrThrow("type")));
				task.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
				task.setVisible(c.getInt(c.getColumnIndexOrThrow("visible")) != 0);
				task.setRange(c.getInt(c.getColumnIndexOrThrow("use_range")) != 0);
				task.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
				task.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
				task.setFilePath(c.getString(c.getColumnIndexOrThrow("file_path")));
				task.setEtag(c.getString(c.getColumnIndexOrThrow("etag")));
				task.setTotalLength(c.getLong(c.getColumnIndexOrThrow("total_length")));
				task.setCurrentLength(c.getLong(c.getColumnIndexOrThrow("current_length")));
				tasks.add(task);
			}
		} finally {
			// The cursor is closed in finally, so a failed column lookup does not leak it.
			c.close();
		}
		return tasks;
	}

	private ContentValues toValues(DownloadTask task) {
		ContentValues values = new ContentValues();
		values.put("type", task.getType());
		values.put("status", task.getStatus());
		// Booleans are stored as 1 or 0 and read back as != 0.
		values.put("visible", task.isVisible() ? 1 : 0);
		values.put("use_range", task.isRange() ? 1 : 0);
		values.put("url", task.getUrl());
		values.put("title", task.getTitle());
		values.put("file_path", task.getFilePath());
		values.put("etag", task.getEtag());
		values.put("total_length", task.getTotalLength());
		values.put("current_length", task.getCurrentLength());
		return values;
	}
}
