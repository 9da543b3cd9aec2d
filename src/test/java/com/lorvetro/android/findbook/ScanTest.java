/*
 * Tests what happens to the scanner's result once it reaches the find tab. A valid known ISBN
 * opens its details, an unknown one shows a not-found dialog, and a bad checksum is refused at
 * once. Offline scans are queued without duplicates and later offered as input suggestions.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;

/** The scan button, and the scanner's answer handed to TabFindBookGroup. */
public class ScanTest extends AppTest {

	@Test
	public void scannedIsbnIsLookedUp() {
		start();
		scan("9787302012344");
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		assertContains(((TextView) info.findViewById(R.id.txt_bookinfo)).getText().toString(), "书名：数据结构与算法");
	}

	@Test
	public void unknownScannedIsbnIsNotFound() {
		start();
		scan("9787111000006");
		waitForDialog("查无此书！");
		// Lets the timers still pending after the dialog run out before the test ends.
		waitForTimersToEnd();
	}

	@Test
	public void invalidCodeIsRefused() {
		start();
		// A last digit one higher fails the checksum, and the refusal dialog is checked without
		// waiting.
		scan("9787302012345");
		assertNotNull(dialog("ISBN 不符合标准!"));
	}

	@Test
	public void offlineScanIsSavedForLater() {
		start();
		offline();
		scan("9787302012344");
		scan("9787544212342");
		// The repeated code is not queued a second time.
		scan("9787302012344");
		assertEquals("9787302012344|9787544212342|", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("isbnList", ""));
		online();
		start();
		AutoCompleteTextView input = (AutoCompleteTextView) screen().findViewById(R.id.txt_inputcode);
		// After going back online, the input suggestions are the two queued codes in scan order.
		assertEquals(2, input.getAdapter().getCount());
		assertEquals("9787544212342", input.getAdapter().getItem(1));
	}
}
