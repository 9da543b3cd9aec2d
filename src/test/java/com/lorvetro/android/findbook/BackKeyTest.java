/*
 * Checks BaseGroup's back stack end to end. In the find tab, back steps from the Douban details to
 * the book info to the find screen, and one more press finishes the app. In the rack, feedback and
 * settings tabs, opening one screen and pressing back returns to the same first-screen instance.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

/** Back returns to the tab's previous screen, and closes the app on its first. */
public class BackKeyTest extends AppTest {

	@Test
	public void backWalksTheFindTabThenCloses() {
		start();
		Object find = screen();
		find("9787302012344");
		waitForScreen(BookInfoActivity.class).findViewById(R.id.txt_doubaninfo).performClick();
		idle();
		assertTrue(screen() instanceof DoubanInfoActivity);
		back();
		assertTrue(screen() instanceof BookInfoActivity);
		back();
		// assertSame rather than instanceof: the find screen must be the very activity shown
		// before, resumed rather than recreated.
		assertSame(find, screen());
		assertFalse(app.isFinishing());
		back();
		assertTrue(app.isFinishing());
	}

	@Test
	public void backReturnsInEveryTab() {
		start();
		tab(1);
		BookListActivity rack = (BookListActivity) screen();
		RackTest.menu(rack, 2);
		assertTrue(screen() instanceof SendEmailActivity);
		back();
		assertSame(rack, screen());
		int[] tabs = { 2, 3 };
		for (int tab : tabs) {
			tab(tab);
			Object first = screen();
			((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, tab - 2, 0);
			idle();
			assertNotSame(first, screen());
			back();
			assertSame(first, screen());
		}
	}
}
