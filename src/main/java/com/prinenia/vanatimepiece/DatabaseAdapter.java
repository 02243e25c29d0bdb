package com.prinenia.vanatimepiece;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Contains and manages the database that will store the user's alarm information.
 *
 */
public class DatabaseAdapter {
	// Will be used to create the alarm table
	private static final String DATABASE_NAME = "vanaalarms.db";
	private static final String DATABASE_TABLE = "alarms";
	/**
	 * Raising this runs onUpgrade, which drops the table, so all stored alarms are lost.
	 */
	private static final int DATABASE_VERSION = 6;
	
	// The rows that the alarm table will contain
	public static final String KEY_ID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_INDEX = "item";
	public static final String KEY_NOTE = "note";
	public static final String KEY_START = "start";
	public static final String KEY_HOUR = "hour";
	/**
	 * The column name differs from the constant name; other code refers to the column only through
	 * this constant.
	 */
	public static final String KEY_DEFAULT = "plain";
	public static final String KEY_RINGTONE = "ringtone";
	public static final String KEY_VIBRATE = "vibrate";
	/**
	 * Lookups by type and start recompute this value from the type and start / INTERVAL_HOUR.
	 * Starts in the same hour since the epoch share a uid; for example, weekday starts 3600000 and
	 * 7199999 both give 1. Such alarms of one type are read, updated and deleted together.
	 */
	public final static String KEY_UID = "uid";
	
	// Local variables that will be used by this adapter
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;
	
	/**
	 * This will be used to access the user's alarm settings that were set and
	 * stored in the AlarmDB.
	 * 
	 * @param context the context that will be generated in the application object.
	 */
	public DatabaseAdapter(Context context) {
		mDBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Will open up the SQLite database to be queried by other functions needing access.
	 * 
	 * @return an DatabaseAdapter object that will manage the alarm settings.
	 * @throws SQLException if the database cannot be opened for various reasons.
	 */
	public DatabaseAdapter open() throws SQLException {
		// This must run before any query method, or mDB is still null. The first call creates or
		// upgrades the file.
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes and terminates the connection to the SQLite database.
	 */
	public void close() {
		// Closing the helper also closes mDB. The adapter can be opened again with open().
		mDBHelper.close();
	}
	
	/**
	 * Receives the data that will be used to create a unique identifier to use
	 * when creating entries into the alarm database.
	 * 
	 * @param type the type that this alarm will use.
	 * @param start the time that this alarm is supposed to run.
	 * @return long a unique long value for the alarm.
	 */
	public static long makeUid(int type, long start) {
		// RTC_WAKEUP events are thrown as millisecs, bit shift over for the hour.
		return (start / AlarmManager.INTERVAL_HOUR) ^ ((long) type << 32);
	}
	
	/**
	 * Create a new entry in the database with the values passed into the function.
	 *  
	 * NOTE: This is used just internally to keep track of alarms and how to sort
	 * data from a listview to a database i/o access.
	 * 
	 * @param type int that determines the type of alarm needed to be stored.
	 * @param item int that represents the sub-type of the main alarm.
	 * @param note String that will be used to bring the user back to remember what
	 * 				they were doing.
	 * @param start long containing the timestamp of when this alarm should start.
	 * @param hour used in combination with the start time for nexst day ffxi events, analogous to the day.
	 * @param plain boolean value determining if the "default" notification should be set or not.
	 * @param ringtone String containing the URI of the ringtone to play, stored as an empty string when null.
	 * @param vibrate boolean that will allow user to disable vibrate if needed.
	 * @return long will return an ID number for the new line created in the database, -1 for failure.
	 */
	public long insertAlarm(int type, int item, String note, long start, long hour, boolean plain, String ringtone, boolean vibrate) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_INDEX, item);
		initialValues.put(KEY_NOTE, note);
		initialValues.put(KEY_START, start);
		initialValues.put(KEY_DEFAULT, plain);
		initialValues.put(KEY_VIBRATE, vibrate);
		initialValues.put(KEY_RINGTONE, ringtone == null ? "" : ringtone);
		initialValues.put(KEY_HOUR, hour);
		// The value depends on type and start, so later lookups match any start in the same hour.
		initialValues.put(KEY_UID, makeUid(type, start));
		
		// Returns the new _id, or -1 if the insert fails.
		return mDB.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Deletes the alarm based on the rowID that is passed to the function.
	 * 
	 * @param rowId the id of the alarm that is needing to be removed.
	 * @return int the number of rows deleted from the database.
	 */
	public int deleteAlarm(long rowId) {
		return mDB.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null);
	}
	
	/**
	 * Deletes the alarm based on an UID that is passed to the function.
	 * 
	 * @param type the type of the alarm to delete.
	 * @param start the timestamp the alarm was scheduled for.
	 * @return int the number of rows deleted from the database.
	 */
	public int deleteAlarm(int type, long start) {
		return mDB.delete(DATABASE_TABLE, KEY_UID + "=" + makeUid(type, start), null);
	}
	
	/**
	 * Returns a cursor that contains all alarms set on the device.
	 * 
	 * @return Cursor the cursor that will point to the first alarm
	 * 				  in the database.
	 */
	public Cursor getAllAlarms() {
		// Sorted by start ascending, so the earliest alarm comes first.
		return mDB.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_TYPE, KEY_INDEX, KEY_NOTE, KEY_START, KEY_DEFAULT, KEY_VIBRATE, KEY_RINGTONE, KEY_HOUR, KEY_UID}, null, null, null, null, KEY_START);
	}

	/**
	 * Finds the alarm in the database that matches the rowid and returns
	 * a Cursor that can be used to manage the alarm.
	 * 
	 * @param rowId is the alarm tag that we are looking for.
	 * @return Cursor will be used to grab the alarm in the database if it exists.
	 */
	public Cursor getAlarm(long rowId) {
		return mDB.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_TYPE, KEY_INDEX, KEY_NOTE, KEY_START, KEY_DEFAULT, KEY_VIBRATE, KEY_RINGTONE, KEY_HOUR, KEY_UID}, KEY_ID + "=" + rowId, null, null, null, null);
	}
	
	/**
	 * Finds the alarm in the database that matches the alarm specified by the uid.
	 * 
	 * @param type the type of the alarm that we are looking for.
	 * @param start the timestamp the alarm was scheduled for.
	 * @return Cursor will be used to grab the alarm in the database, one row containing the alarm if it exists, none otherwise
	 */
	public Cursor getAlarm(int type, long start) {
		// The uid column is not unique, so this can return several rows when alarms share a uid.
		return mDB.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_TYPE, KEY_INDEX, KEY_NOTE, KEY_START, KEY_DEFAULT, KEY_VIBRATE, KEY_RINGTONE, KEY_HOUR, KEY_UID}, KEY_UID + "=" + makeUid(type, start), null, null, null, null);
	}
	
	/**
	 * Checks to see if the alarm exists in the database
	 * 
	 * @param type the type of alarm that this is searching for
	 * @param start long timestamp of when the alarm was scheduled for
	 * @return true if it exists, false if it does not
	 */
	public boolean doesAlarmExist(int type, long start) {
		boolean exists = true;
		
		Cursor cursor = mDB.query(DATABASE_TABLE, new String[] {KEY_UID}, KEY_UID + "=" + makeUid(type, start), null, null, null, null);
		
		// Any row with the same uid counts, including rows whose start differs within the same
		// hour.
		if (cursor.getCount() <= 0) {
			exists = false;
		}
		// This method closes its own cursor; the other query methods leave closing to the caller.
		cursor.close();
		
		return exists;
	}
	
	/**
	 * Updates the alarm with the id specified with a new note for that alarm.
	 * 
	 * @param rowId the alarm id that we will be updating.
	 * @param note the string that contains the new note for the alarm.
	 * @return int the number of rows that have been updated.
	 */
	public int updateAlarm(long rowId, String note) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOTE, note);
		
		// Returns 0 when no row has this id.
		return mDB.update(DATABASE_TABLE, args, KEY_ID + "=" + rowId, null);
	}
	
	/**
	 * Updates the note section of the alarm specified by the type and uid
	 * 
	 * @param type is the alarm identifier that we are looking for.
	 * @param start is the alarm time that we are looking for.
	 * @param note the string that contains the new note for the alarm.
	 * @return int the number of rows that have been updated.
	 */
	public int updateAlarm(int type, long start, String note) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOTE, note);
		
		return mDB.update(DATABASE_TABLE, args, KEY_UID + "=" + makeUid(type, start), null);
	}
	
	/**
	 * This class is used to help with version control and will internally make sure that the database is valid.
	 * 
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Will automatically create a new database given the context it is in.
		 * 
		 * @param context the context of the activity that will manage the db.
		 */
		public DatabaseHelper(Context context) {
			// The version passed here decides whether onCreate or onUpgrade runs when the database
			// is opened.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * This will be called then the database is created and will make sure the database has the correct schema.
		 * 
		 * @param db the database that will have been created and needs the alarm table made if it doesn't already exist. 
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY becomes SQLite's rowid, which is what insert returns. uid
			// has no uniqueness constraint.
			db.execSQL("CREATE TABLE " + DATABASE_TABLE +
					" (" +
					KEY_ID + " INTEGER PRIMARY KEY," +
					KEY_TYPE + " INTEGER," +
					KEY_INDEX + " INTEGER," +
					KEY_NOTE + " TEXT," +
					KEY_START + " INTEGER," +
					KEY_HOUR + " INTEGER," +
					KEY_DEFAULT + " INTEGER," +
					KEY_VIBRATE + " INTEGER," +
					KEY_RINGTONE + " TEXT," +
					KEY_UID + " INTEGER" +
					");");
		}
		
		/**
		 * When the DATABASE_VERSION has changed, the old database should be removed and purged with the new version of data.
		 * 
		 * @param db the database object to be modified based on the new schema instructions.
		 * @param oldVersion the old version of the database.
		 * @param newVersion the new version of the database.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade from any older version discards every row; nothing is carried over.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Rebuilds the table with the current columns, so later inserts and queries find every
			// key.
			onCreate(db);
		}
	}
}
