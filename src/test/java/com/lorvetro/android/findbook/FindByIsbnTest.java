/*
 * Checks lookup by typed ISBN. A known ISBN opens the details with three shop rows sorted by price
 * and two action rows. An unknown ISBN shows a not-found dialog. With no network, a toast appears
 * at once.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A typed ISBN looked up on Douban and the chosen shops. */
public class FindByIsbnTest extends AppTest {

	@Test
	public void typedIsbnShowsDetailsAndSortedPrices() {
		start();
		find("9787111200000");
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		String details = ((TextView) info.findViewById(R.id.txt_bookinfo)).getText().toString();
		assertContains(details, "书名：Java编程入门");
		assertContains(details, "作者：张明");
		assertContains(details, "定价：40.00元");
		assertContains(details, "ISBN：9787111200000");
		ListView rows = info.getListView();
		assertEquals(5, rows.getAdapter().getCount());
		// Shop rows rise in price, and each saving is the list price of 40.00 minus that row's
		// price, e.g. 40.00 - 32.50 = 7.50.
		String[][] expected = { { "京东", "30.00", "10.00" }, { "当当", "32.50", "7.50" }, { "卓越", "33.10", "6.90" },
				{ "", "上传比价结果", "" }, { "", "放入书架", "" } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], row(rows, i, R.id.list_site));
			assertEquals(expected[i][1], row(rows, i, R.id.list_price));
			assertEquals(expected[i][2], row(rows, i, R.id.list_savePrice));
		}
	}

	@Test
	public void unknownIsbnIsNotFound() {
		start();
		find("9787111000006");
		waitForDialog("查无此书！");
		assertTrue(screen() instanceof FindBookActivity);
		// The test ends only once no timer thread from the failed lookup is still looping.
		waitForTimersToEnd();
	}

	@Test
	public void offlineLookupSaysSo() {
		start();
		offline();
		find("9787111200000");
		// The toast is read straight after the click, with no idle, so the offline message must be
		// shown during the click itself.
		assertEquals("网络连接失败，请检查网络设置！", ShadowToast.getTextOfLatestToast());
	}
}
