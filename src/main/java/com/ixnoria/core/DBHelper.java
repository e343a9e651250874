/*
 * Keeps two SQLite tables: samples holds location fixes as integer E6 coordinates with a GPS flag,
 * and records holds queued JSON texts under autoincrement ids. Reads and writes use the database
 * given to setDatabase, not one the helper opens itself, so setDatabase must come first; until
 * then db is null. getRecords and deleteRecords work as a pair: the uploader deletes exactly the
 * ids it was handed once the server accepts them.
 */
package com.ixnoria.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnoria.core.model.BaseRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The SDK's database: stored location samples and the queue of records waiting for upload.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ixnoria.db";
	/**
	 * Raising this makes onUpgrade drop both tables, losing every stored sample and queued record.
	 */
	private static final int DB_VERSION = 1;

	private SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE samples (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "time INTEGER, lat INTEGER, lng INTEGER, radius INTEGER, timeout INTEGER, gps INTEGER)");
		database.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS samples");
		database.execSQL("DROP TABLE IF EXISTS records");
		onCreate(database);
	}

	public final void setDatabase(SQLiteDatabase database) {
		this.db = database;
	}

	/**
	 * Time in epoch seconds of the newest stored sample of the provider kind, 0 when there is none.
	 */
	public final int getLastSampleTime(boolean gps) {
		// MAX over no matching rows still returns one row, holding NULL.
		Cursor c = db.rawQuery("SELECT MAX(time) FROM samples WHERE gps = ?",
				new String[] { gps ? "1" : "0" });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public final void insertSample(BaseRecord sample, boolean gps) {
		ContentValues v = new ContentValues();
		v.put("time", sample.timeS);
		v.put("lat", sample.latE6);
		v.put("lng", sample.lngE6);
		v.put("radius", sample.radiusM);
		v.put("timeout", sample.intervalS);
		v.put("gps", gps ? 1 : 0);
		db.insert("samples", null, v);
	}

	/**
	 * Samples of the last seconds, oldest first; only GPS samples when gpsOnly.
	 */
	public final ArrayList getRecentRecords(int seconds, boolean gpsOnly) {
		// Cut-off in epoch seconds: with now at 1,000,000 s and seconds at 3600, rows with time of
		// 996,400 or more are returned. Ordering by _id after time keeps insertion order within
		// one second.
		String since = String.valueOf(System.currentTimeMillis() / 1000L - seconds);
		String sql = "SELECT lat, lng, time, radius, timeout FROM samples WHERE time >= ?"
				+ (gpsOnly ? " AND gps = 1" : "") + " ORDER BY time, _id";
		ArrayList records = new ArrayList();
		Cursor c = db.rawQuery(sql, new String[] { since });
		try {
			while (c.moveToNext()) {
				BaseRecord r = new BaseRecord();
				r.latE6 = c.getInt(0);
				r.lngE6 = c.getInt(1);
				r.timeS = c.getInt(2);
				r.radiusM = c.getInt(3);
				r.intervalS = c.getInt(4);
				records.add(r);
			}
		} finally {
			c.close();
		}
		return records;
	}

	public final void addRecord(String data) {
		ContentValues v = new ContentValues();
		v.put("data", data);
		db.insert("records", null, v);
	}

	/**
	 * Up to limit queued records, oldest first, as row id (Long) to record text.
	 */
	public final LinkedHashMap getRecords(int limit) {
		LinkedHashMap records = new LinkedHashMap();
		Cursor c = db.rawQuery("SELECT _id, data FROM records ORDER BY _id LIMIT ?",
				new String[] { String.valueOf(limit) });
		try {
			while (c.moveToNext()) {
				records.put(Long.valueOf(c.getLong(0)), c.getString(1));
			}
		} finally {
			c.close();
		}
		return records;
	}

	public final void deleteRecords(Set ids) {
		for (Iterator i = ids.iterator(); i.hasNext();) {
			// One DELETE per id; an id no longer in the table deletes nothing.
			db.delete("records", "_id = ?", new String[] { String.valueOf(i.next()) });
		}
	}

	/**
	 * Clears only the samples; queued records stay until clearRecords.
	 */
	public final void deleteAll() {
		db.delete("samples", null, null);
	}

	public final void clearRecords() {
		db.delete("records", null, null);
	}
}
