package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

/** Job 15: back returns to the tab's previous screen, and closes the app on its first. */
public class BackKeyTest extends AppTest {

	private void back() {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backWalksTheTabThenCloses() {
		start();
		FindBookActivity find = (FindBookActivity) screen();
		((TextView) find.findViewById(R.id.txt_inputcode)).setText("9787302012344");
		find.findViewById(R.id.btn_findbyinput).performClick();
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
