package org.me.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import org.me.constant.Constant;

/**
 * Adress Database
 *
 */
public class Database extends SQLiteOpenHelper implements Constant {
	/**
	 * Database Version
	 */
	public static final int DATABASE_VERSION = 12;
	
	/**
	 * Database Name
	 */
	public static final String DATABASE_NAME = "Adresses.db";
	
	/**
	 * Table Name
	 */
	public static final String TABLE_NAME = "Adresses";
	
	/**
	 * ID Column
	 */
	public static final String ID_COLUMN = "_id";
	
	/**
	 * Adress Column
	 */
	public static final String ADRESS_COLUMN = "adress";
	
	/**
	 * Date Column
	 */
	public static final String DATE_COLUMN = "date";
	
	/**
	 * Columns
	 */
	public static final String[] COLUMNS = {ID_COLUMN, ADRESS_COLUMN, DATE_COLUMN};
	
	/**
	 * Database Like Format
	 */
	public static final String ADRESS_LIKE = ADRESS_COLUMN + " LIKE " + "'%%%s%%'";
	
	/**
	 * Database Where String
	 */
	public static final String ADRESS_WHERE = ADRESS_COLUMN + " = " + "'%s'";
	
	/**
	 * Date Order
	 */
	public static final String DATE_ORDER = DATE_COLUMN + " DESC";
	
	/**
	 * Delete Last
	 */
	public static final String DELETE_LAST = "DELETE FROM "+TABLE_NAME+" WHERE %s < ((SELECT MAX(%s)-%s FROM "+TABLE_NAME+"))";
	
	/**
	 * Delete Older
	 */
	public static final String DELETE_OLDER = "DELETE FROM "+TABLE_NAME+" WHERE "+DATE_COLUMN+" < %s";

	/**
	 * Database
	 */
	private SQLiteDatabase mDatabase = null;
	
	/**
	 * Constructor
	 * @param context
	 */
	public Database(Context context) {
		// Getting the writable database runs onCreate or onUpgrade when needed; on failure it is
		// logged and mDatabase stays null.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Try Get The Database
		try {
			if(mDatabase==null) {
				mDatabase = getWritableDatabase();
			} else if(mDatabase.isOpen()==false) {
				mDatabase = getWritableDatabase();
			}
		} catch(Exception e) {
			Log.e("Remote Camera", e.getLocalizedMessage());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Create Table Querry
		String create = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "+ADRESS_COLUMN+" VARCHAR(15) UNIQUE, "+DATE_COLUMN+" INTEGER)";
		// UNIQUE makes a second insert of the same address fail, which addDatabase turns into a
		// date update. SQLite does not enforce the VARCHAR length. AUTOINCREMENT keeps ids rising,
		// which deleteLast relies on.
		database.execSQL(create);
		
		// Create Index
		database.execSQL("CREATE INDEX IF NOT EXISTS IDX_ADRESS ON "+ TABLE_NAME + " ("+ ADRESS_COLUMN + ")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Every version change drops the table, so saved addresses are lost on upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	/**
	 * Close And Destroy Database
	 */
	public void onDestroy() {
		if(mDatabase!=null) {
			if(mDatabase.isOpen()==true) {
				try {
					mDatabase.close();
					mDatabase = null;
					SQLiteDatabase.releaseMemory();
				} catch(Exception e) {
					Log.e("Remote Camera", e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Validate Cursor
	 * @param cursor - Cursor
	 * @return true if valid
	 */
	public static boolean validCursor(final Cursor cursor) {
		return (cursor != null) && (cursor.isClosed()==false);
	}
	
	/**
	 * Query Database
	 * @param query - String to querry
	 * @return new cursor
	 */
	public Cursor getDatabase(final String query) {
		// Grouped by address, newest first; the text is bound, so quotes in it need no escaping,
		// though % and _ still act as wildcards.
		Cursor temp = null;
		// Try The Querry
		try {
			// Bind the search text instead of formatting it into the SQL
			String[] args = new String[] {"%" + query + "%"};
			// Execute The Querry			
			temp = mDatabase.query(TABLE_NAME, COLUMNS, ADRESS_COLUMN + " LIKE ?", args, ADRESS_COLUMN, null, DATE_ORDER);
		} catch(Exception e) {
			Log.e("Remote Camera", e.getLocalizedMessage());
		}
		return temp;
	}
	
	/**
	 * Query Database
	 * @return new cursor
	 */
	public Cursor getDatabase() {
		Cursor temp = null;
		// Try The Querry
		try {
			// Execute The Querry			
			temp = mDatabase.query(TABLE_NAME, COLUMNS, null, null, ADRESS_COLUMN, null, DATE_ORDER);
		} catch(Exception e) {
			Log.e("Remote Camera", e.getLocalizedMessage());
		}
		return temp;
	}
	
	/**
	 * Insert Adress, or update its date if it exists
	 * @param adres
	 */
	public void addDatabase(final String adres) {
		// Try The Insert
		try {
			// Get Some Values
			ContentValues values = new ContentValues();
			// insert returns -1 when the address already exists, which sends it to updateDatabase
			// below.
			values.put(ADRESS_COLUMN, adres);
			// Milliseconds since the epoch, the same unit deleteOlder compares against.
			values.put(DATE_COLUMN, System.currentTimeMillis());
			// Try To Insert
			long result = mDatabase.insert(TABLE_NAME, "", values);
			// Check Failure
			if(result < 0)
				updateDatabase(adres);
		} catch(Exception e) {
			Log.d("Remote Camera", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Update Adress Date
	 * @param adres
	 * @return - Success
	 */
	public boolean updateDatabase(final String adres) {
		boolean result = true;
		// Try The Update
		try {
			// Get Some Values
			ContentValues values = new ContentValues();
			values.put(DATE_COLUMN, System.currentTimeMillis());
			// Try To Update
			String[] args = new String[] {String.valueOf(adres)};
			// A null address becomes the text "null" through String.valueOf. Zero updated rows
			// means the address is not stored and gives false.
			int rows = mDatabase.update(TABLE_NAME, values, ADRESS_COLUMN + " = ?", args);
			// Check Failure
			result = rows != 0;
		} catch(Exception e) {
			Log.d("Remote Camera", e.getLocalizedMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * Delete Last Items
	 * @param maxItems - Max Items Available
	 */
	public void deleteLast(final int maxItems) {
		try {
			// Keeps ids from MAX(id)-maxItems upward: with max id 100 and maxItems 20, ids below
			// 80 go and at most 21 rows remain; gaps from deleted rows leave fewer.
			mDatabase.execSQL(String.format(DELETE_LAST, ID_COLUMN, ID_COLUMN, maxItems));
		} catch(SQLException e ) {
			Log.d("Remote Camera", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Delete Older Than
	 * @param daysBack - Old Days in the past
	 */
	public void deleteOlder(final int daysBack) {
		Calendar date = Calendar.getInstance();
		// daysBack 7 sets the cutoff to now minus seven days, in milliseconds like DATE_COLUMN.
		date.add(Calendar.DAY_OF_MONTH, -daysBack);
		try {
			mDatabase.execSQL(String.format(DELETE_OLDER, date.getTimeInMillis()));
		} catch(SQLException e) {
			Log.d("Remote Camera", "Cant Delete Older " + e.getLocalizedMessage());
		}
	}
}
