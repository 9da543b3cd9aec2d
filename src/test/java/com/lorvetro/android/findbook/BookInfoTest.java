/*
 * Exercises the book details screen after a lookup: putting a book on the rack, long-pressing a
 * shop row to open its page, opening the Douban details, and updating prices. lookUp types an ISBN
 * and waits for BookInfoActivity. tapRow finds a row by the text in its price column and clicks
 * it. The update tests confirm the dialog, then wait on the list, the rack database or the
 * progress dialog.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** What the book details screen offers. */
public class BookInfoTest extends AppTest {

	private BookInfoActivity lookUp(String isbn) {
		find(isbn);
		return waitForScreen(BookInfoActivity.class);
	}

	private static void tapRow(BookInfoActivity info, String label) {
		ListView rows = info.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Action entries such as the put-on-rack row carry their label in the list_price
			// column, with empty site and saving columns, so matching that view finds them.
			if (row(rows, i, R.id.list_price).equals(label)) {
				rows.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when no row carries the label.
		fail("no row " + label);
	}

	@Test
	public void putOnRackShowsInTheRack() {
		start();
		tapRow(lookUp("9787111200000"), "放入书架");
		assertNotNull(dialog("保存成功."));
		tab(1);
		BookListActivity rack = (BookListActivity) screen();
		ListView books = (ListView) rack.findViewById(android.R.id.list);
		assertEquals(1, books.getAdapter().getCount());
		assertContains(row(books, 0, R.id.list_booktitle), "书名：Java编程入门");
	}

	@Test
	public void longPressOpensTheShopPage() {
		start();
		ListView rows = lookUp("9787111200000").getListView();
		// Position 1 is the second shop row. Confirming the dialog that follows starts a chooser
		// that wraps the view intent.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		dialog("跳转到购买网站").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf((Activity) app).getNextStartedActivity();
		// The shop page intent is the chooser's EXTRA_INTENT, so the test checks the action and
		// address of that wrapped intent.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://product.dangdang.com/product.aspx?product_id=1001", view.getDataString());
	}

	@Test
	public void doubanDetailsShowTheInfo() {
		start();
		lookUp("9787544212342").findViewById(R.id.txt_doubaninfo).performClick();
		idle();
		String text = ((TextView) screen().findViewById(R.id.txt_doubaninfo)).getText().toString();
		assertContains(text, "ISBN:9787544212342");
		assertContains(text, "书名 : 星空之下");
		assertContains(text, "简介 : 一部关于星空的长篇小说。");
	}

	@Test
	public void updateOfABookWithoutDetailsEndsAtTheTimeout() throws Exception {
		start();
		// Stored with an empty info text, which makes this rack book one without details.
		store("9787111200000", "Java编程入门", "");
		tab(1);
		((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		info.findViewById(R.id.txt_updateinfo).performClick();
		dialog("更新比价结果").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Sets the activity's timers field to 60 after confirming. The test passes once no
		// ProgressDialog is left showing, within waitFor's 30 s.
		info.timers = 60;
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void updateAsksTheShopsAgainAndReplacesTheRackRecord() throws Exception {
		start();
		BookInfoActivity info = lookUp("9787111200000");
		tapRow(info, "放入书架");
		// Turns the cboxjiu preference on before updating. The refreshed list then has 6 rows
		// instead of 5, and row 3's site reads 99.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cboxjiu", true).commit();
		info.findViewById(R.id.txt_updateinfo).performClick();
		AlertDialog confirm = dialog("更新比价结果");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> info.getListView().getAdapter().getCount() == 6);
		assertEquals("99", row(info.getListView(), 3, R.id.list_site));
		// Waits until the rack record's site-price text holds the new 99,34.00 entry, then checks
		// that no second record was added.
		waitFor(() -> new FindBookDBManager(app).getBookInfoItems().get(0).getSitePrice().contains("99,34.00"));
		assertEquals(1, new FindBookDBManager(app).getBookInfoItems().size());
	}
}
