/*
 * Covers the queue of ISBNs scanned while offline. pending() scans three valid codes offline, goes
 * back online and opens the queue from the rack tab's button. The tests then check the rows
 * against the isbnList preference, which holds each code followed by a bar. Deleting a row, or
 * looking a code up alone or from the batch list, removes just that code from the preference.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The ISBNs saved while offline. */
public class PendingIsbnTest extends AppTest {

	private ListView pending() {
		start();
		offline();
		scan("9787302012344");
		scan("9787544212342");
		// The rows and the stored string keep scan order, so row 1 is the second code scanned.
		scan("9787111200000");
		online();
		tab(1);
		screen().findViewById(R.id.isbn_button).performClick();
		idle();
		return (ListView) screen().findViewById(android.R.id.list);
	}

	private String saved() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString("isbnList", "");
	}

	@Test
	public void tapLooksUpAndLongPressDeletes() {
		ListView list = pending();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("9787544212342", row(list, 1, R.id.list_title));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		dialog("是否删除这条记录？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// Deleting row 1 after confirmation drops only the middle code, and the other two keep
		// their order.
		assertEquals("9787302012344|9787111200000|", saved());
		list.performItemClick(null, 0, 0);
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		assertContains(((TextView) info.findViewById(R.id.txt_bookinfo)).getText().toString(), "书名：数据结构与算法");
		// Looking up row 0 removes it from the queue once the details screen opens, leaving one
		// code.
		assertEquals("9787111200000|", saved());
	}

	@Test
	public void batchLookupListsTheBooksThenComparesOne() {
		ListView list = pending();
		View batch = screen().findViewById(R.id.txt_batchSearchIsbn);
		assertEquals(View.VISIBLE, batch.getVisibility());
		batch.performClick();
		IsbnListActivity found = waitForScreen(IsbnListActivity.class);
		ListView books = (ListView) found.findViewById(R.id.isbnList_listView);
		assertEquals(3, books.getAdapter().getCount());
		assertContains(row(books, 1, R.id.list_booktitle), "书名：星空之下");
		books.performItemClick(null, 1, 1);
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		assertEquals("19.60", row(info.getListView(), 0, R.id.list_price));
		// Opening row 1 from the batch list removes only the second code; 19.60 is that book's
		// cheapest price.
		assertEquals("9787302012344|9787111200000|", saved());
	}
}
