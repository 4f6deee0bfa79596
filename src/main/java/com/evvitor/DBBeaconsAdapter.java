/*
 * Stores beacons in a one-table SQLite database. open must run before any query or write, since
 * they all use the database it sets, and close releases it. Rows are keyed by the beacon's own id:
 * addBeacon inserts with that id, and updateBeacon rewrites every other column of that row.
 * disableAllBeacons clears the enabled flag on every row, so after it only the beacons then added
 * or updated are enabled.
 */
package com.evvitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local beacons table */
public class DBBeaconsAdapter {

	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final DatabaseHelper helper;
	/**
	 * Null until open runs; every method below except close reads it.
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
					+ "longitude REAL, latitude REAL, message TEXT, page_id TEXT, distances TEXT, timeout INTEGER)");
		}

		/**
		 * With DATABASE_VERSION at 1 this is not reached.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBBeaconsAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// SQLite keeps the boolean as 0 or 1 in the INTEGER column, and the tests read it back
		// that way.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Every column of every row, in ascending _id order.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String page_id, String distances, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, page_id, distances, timeout);
		values.put("_id", id);
		// An id that already exists makes the insert fail, which SQLiteDatabase.insert reports by
		// returning -1; updateBeacon is the way to change an existing row.
		db.insert(TABLE, null, values);
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String page_id, String distances, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, page_id, distances, timeout);
		// Matches on the primary key, so an unknown id changes no row and adds none.
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Shared by add and update so both write the same columns; _id is left out because update
	 * selects the row by it.
	 */
	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String page_id, String distances, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("page_id", page_id);
		values.put("distances", distances);
		values.put("timeout", timeout);
		return values;
	}
}
