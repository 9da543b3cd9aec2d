package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 4: the scan button, and the scanner's answer handed to TabFindBookGroup. */
public class ScanTest extends AppTest {

	/** Taps 扫描 and answers as the scanner app does. */
	private void scan(String code) {
		screen().findViewById(R.id.btn_findbook).performClick();
		ShadowActivity.IntentForResult request = shadowOf((Activity) app).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// As ActivityThread does on SDK 35: the result goes to the start screen, naming the tab group
		// that asked.
		ReflectionHelpers.callInstanceMethod(Activity.class, app, "dispatchActivityResult",
				ClassParameter.from(String.class, "tabOne"), ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("SCAN_RESULT", code)),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "scan"));
		idle();
	}

	@Test
	public void scannedIsbnIsLookedUp() {
		start();
		scan("9787302012344");
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		assertContains(((TextView) info.findViewById(R.id.txt_bookinfo)).getText().toString(), "书名：数据结构与算法");
	}

	@Test
	public void invalidCodeIsRefused() {
		start();
		scan("9787302012345");
		assertNotNull(dialog("ISBN 不符合标准!"));
	}

	@Test
	public void offlineScanIsSavedForLater() {
		start();
		offline();
		scan("9787302012344");
		scan("9787544212342");
		scan("9787302012344");
		assertEquals("9787302012344|9787544212342|", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("isbnList", ""));
	}
}
