package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: back returns to the tab's previous screen, and closes the app on its first. */
public class BackKeyTest extends AppTest {

	@Test
	public void backWalksTheTabThenCloses() {
		start();
		Object find = screen();
		find("9787302012344");
		waitForScreen(BookInfoActivity.class).findViewById(R.id.txt_doubaninfo).performClick();
		idle();
		assertTrue(screen() instanceof DoubanInfoActivity);
		back();
		assertTrue(screen() instanceof BookInfoActivity);
		back();
		assertSame(find, screen());
		assertFalse(app.isFinishing());
		back();
		assertTrue(app.isFinishing());
	}
}
