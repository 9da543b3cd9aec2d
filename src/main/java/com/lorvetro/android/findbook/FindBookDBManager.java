/*
 * Reads and writes the book history table defined by FindBookDBHelper. Each method builds a new
 * helper, opens the database, and closes it before returning, so no connection is kept between
 * calls. Reads map each row into a BookInfo by column position, while addBookInfoItem replaces any
 * row with the same ISBN inside one transaction. clearHistory empties the table by rerunning the
 * helper's drop-and-create.
 */
package com.lorvetro.android.findbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class FindBookDBManager {
	
	private final Context activity;
	
	public FindBookDBManager(Context activity) {
		this.activity = activity;
	}
	/**
	 * This order fixes the cursor indexes used below: 0 id, 1 isbn, 2 title, 3 info, 4 sitePrice,
	 * 5 oldBookPrice, 6 timestamp.
	 */
	private static final String[] GET_ITEM_COL = { 
		FindBookDBHelper.ID_COL,
		FindBookDBHelper.ISBN_COL,
		FindBookDBHelper.TITLE_COL,
		FindBookDBHelper.INFO_COL,
		FindBookDBHelper.SITEPRICE_COL,
		FindBookDBHelper.OLDBOOKPRICE_COL,
		FindBookDBHelper.TIMESTAMP_COL
	};
	
	List<BookInfo> getBookInfoItems() {
		SQLiteOpenHelper helper = new FindBookDBHelper(activity);
		List<BookInfo> items = new ArrayList<BookInfo>();
		SQLiteDatabase db = helper.getReadableDatabase();
		  Cursor cursor = null;
		  try {
			  // Rows come back newest first; if the query or a row read throws, the error is
			  // printed and the rows read so far are still returned.
			  cursor = db.query(FindBookDBHelper.TABLE_NAME, GET_ITEM_COL, null, null, null, null,
	                    FindBookDBHelper.TIMESTAMP_COL + " DESC");
			  
			  
			  while (cursor.moveToNext()) {
				  // Indexes 1 to 6 go to the BookInfo constructor in table order, and the id is
				  // set separately afterwards.
				  BookInfo result = new BookInfo(cursor.getString(1), cursor.getString(2),
		                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6));
		            result.setId(cursor.getInt(0));
				  items.add(result);
			  }
			 
		  } catch (Exception e) {
			  e.printStackTrace();
		  } finally {
			  if (cursor != null) {
				 cursor.close();
			  }
			  
			  db.close();
		}
		  return items;
	}
	
	public BookInfo getByIsbn(String isbn) {
		// Callers get this empty BookInfo, not null, when nothing matches or the query fails.
		BookInfo bookInfo = new BookInfo();
		SQLiteOpenHelper helper = new FindBookDBHelper(activity);
		List<BookInfo> items = new ArrayList<BookInfo>();
		SQLiteDatabase db = helper.getReadableDatabase();
		  Cursor cursor = null;
		  try {
			  // select * depends on the table's column order matching GET_ITEM_COL, which holds
			  // because onCreate declares the columns in that same order.
			  cursor = db.rawQuery("select * from " + FindBookDBHelper.TABLE_NAME + " where isbn = ?", new String[]{
                    isbn});
			  
			  while (cursor.moveToNext()) {
				  BookInfo result = new BookInfo(cursor.getString(1), cursor.getString(2),
		                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6));
		            result.setId(cursor.getInt(0));
				  items.add(result);
			  }
			 
		  } catch (Exception e) {
			  e.printStackTrace();
		  } finally {
			  if (cursor != null) {
				 cursor.close();
			  }
			  
			  db.close();
		}
		  // With several matching rows, the first one the query returns is used; the query has no
		  // ORDER BY.
		  if (items != null && items.size() > 0) {
			bookInfo = items.get(0);
		}
		return bookInfo;
	
	}
	
	public void addBookInfoItem(BookInfo result) throws Exception {
		SQLiteOpenHelper helper = new FindBookDBHelper(activity);
	    SQLiteDatabase db = helper.getWritableDatabase();
	    db.beginTransaction();
	    try {
	    	// Deleting earlier rows for this ISBN first means a repeated lookup moves the book to
	    	// the top of the timestamp-sorted list instead of duplicating it.
	    	db.delete(FindBookDBHelper.TABLE_NAME,
	                  FindBookDBHelper.ISBN_COL + "=?", new String[]{ result.getIsbn() });
	    	ContentValues values = new ContentValues();
	        values.put(FindBookDBHelper.ISBN_COL, result.getIsbn());
	        values.put(FindBookDBHelper.TITLE_COL, result.getTitle());
	        values.put(FindBookDBHelper.INFO_COL, result.getInfo());
	        values.put(FindBookDBHelper.SITEPRICE_COL, result.getSitePrice());
	        values.put(FindBookDBHelper.OLDBOOKPRICE_COL, result.getOldBookPrice());
	        values.put(FindBookDBHelper.TIMESTAMP_COL, System.currentTimeMillis());
	        db.insert(FindBookDBHelper.TABLE_NAME, FindBookDBHelper.TIMESTAMP_COL, values);
	        // Without this mark, endTransaction in finally rolls back both the delete and the
	        // insert; an exception skips it, so the old row survives a failed insert.
	        db.setTransactionSuccessful();
	    } catch (Exception e) {
	    	throw e;
	    } finally {
	    	db.endTransaction();
	    	db.close();
	    }
	}
	
	void deleteByIsbn(String isbn) throws Exception {
		SQLiteOpenHelper helper = new FindBookDBHelper(activity);
	    SQLiteDatabase db = helper.getWritableDatabase();
	      try {
	    	db.delete(FindBookDBHelper.TABLE_NAME , FindBookDBHelper.ISBN_COL + "=?", new String[]{
	                isbn});
	      } catch (Exception e) {
	    	  throw e;
	      } finally {
	    	  db.close();
	      }
	}
	
	void clearHistory() {
		SQLiteOpenHelper helper = new FindBookDBHelper(activity);
	    SQLiteDatabase db = helper.getWritableDatabase();
	    try {
	      // onCreate drops and recreates the table on the open database, which removes every row;
	      // this second helper is only used to reach that method.
	      FindBookDBHelper fb = new FindBookDBHelper(activity);
	      fb.onCreate(db);
	    } finally {
	      db.close();
	    }
	}
	
}
