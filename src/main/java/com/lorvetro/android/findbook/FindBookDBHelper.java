/*
 * Opens the local SQLite database that holds one history table of looked-up books: an integer id
 * key, ISBN, title, info, two price text columns and an integer timestamp. The column-name
 * constants are shared with FindBookDBManager, which builds its queries from them. onCreate drops
 * any existing table before creating it, so calling it on an open database empties the history.
 */
package com.lorvetro.android.findbook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class FindBookDBHelper extends SQLiteOpenHelper {
	/**
	 * Any change to this number makes the framework call onUpgrade, which drops the table and
	 * loses all stored history.
	 */
	private static final int DB_VERSION = 3;
	
	private static final String DB_NAME = "bookinfo_history.db";
	
	static final String TABLE_NAME = "history";
	static final String ID_COL = "id";
	static final String ISBN_COL = "isbn";
	static final String TITLE_COL = "title";
	static final String INFO_COL = "info";
	static final String SITEPRICE_COL = "sitePrice";
	static final String OLDBOOKPRICE_COL = "oldBookPrice";
	static final String TIMESTAMP_COL = "timestamp";
	
	FindBookDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	  
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
				ID_COL + " INTEGER PRIMARY KEY, " +
				ISBN_COL + " TEXT, " +
				TITLE_COL + " TEXT, " +
				INFO_COL + " TEXT," +
				SITEPRICE_COL + " TEXT, " +
				OLDBOOKPRICE_COL + " TEXT, " +
				TIMESTAMP_COL + " INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change, up or down the schema, is handled the same way: discard the old
		// table and rebuild it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
}
