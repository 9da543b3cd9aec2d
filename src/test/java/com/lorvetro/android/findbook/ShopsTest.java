/*
 * Tests the shop list screen under settings: which shops are ticked, and how ticking writes the
 * cbox preferences that decide which shops a lookup asks. It also tests the speed test, which
 * times seven shops, shows them by time and stores each time. The last test drives
 * BooksiteSettings, a separate screen over the same preferences, and checks that Utils.addBookSite
 * follows it.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandIns;

/** Choosing the shops, and timing them. */
public class ShopsTest extends AppTest {

	private TestNetActivity shopsScreen() {
		// Row 1 of the settings tab's list opens the shop screen.
		tab(2);
		((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		idle();
		return (TestNetActivity) screen();
	}

	/** Taps the row of the shop (or 测速) as a user does, on the row's own view. */
	private static void tapRow(TestNetActivity shops, String label) {
		ListView list = shops.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Both columns are matched because the speed-test row carries its label in the time
			// column; the click passes a freshly built row view, as a real tap supplies its own
			// row.
			if (row(list, i, R.id.list_netSite).equals(label) || row(list, i, R.id.list_netTime).equals(label)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		// Reached only if no row matched.
		fail("no row " + label);
	}

	private static boolean ticked(TestNetActivity shops, String shop) {
		ListView list = shops.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i, R.id.list_netSite).equals(shop)) {
				// The checkbox is read from a freshly built row view, which reflects the saved
				// state.
				return ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkstatus)).isChecked();
			}
		}
		throw new AssertionError("no row " + shop);
	}

	@Test
	public void tickedShopsAreTheOnesAsked() {
		start();
		TestNetActivity shops = shopsScreen();
		// Seven shops plus the speed-test row.
		assertEquals(8, shops.getListView().getAdapter().getCount());
		String[] names = { "当当", "京东", "卓越", "文轩", "蔚蓝", "99", "北发" };
		// Only the first three shops are ticked by default.
		boolean[] byDefault = { true, true, true, false, false, false, false };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], byDefault[i], ticked(shops, names[i]));
		}
		// Each tap toggles the shop and writes its cbox preference at once.
		tapRow(shops, "当当");
		tapRow(shops, "99");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cboxdang", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cboxjiu", false));
		tab(0);
		find("9787111200000");
		ListView rows = waitForScreen(BookInfoActivity.class).getListView();
		List<String> asked = new ArrayList<String>();
		// The last two rows are actions, so the loop reads only shop rows.
		for (int i = 0; i < rows.getAdapter().getCount() - 2; i++) {
			asked.add(row(rows, i, R.id.list_site));
		}
		// The unticked shop is gone, and the newly ticked one is asked.
		assertEquals(List.of("京东", "卓越", "99"), asked);
	}

	@Test
	public void speedTestTimesTheSevenShopsAndKeepsTheTimes() {
		start();
		TestNetActivity shops = shopsScreen();
		// Before any timing, the time title is blank.
		assertEquals("", ((TextView) shops.findViewById(R.id.list_title_nettime)).getText().toString());
		tapRow(shops, "测速");
		dialog("确定要检测各网店获取数据时间吗").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The title changes only when timing finishes.
		waitFor(() -> "本次测速时间".equals(((TextView) shops.findViewById(R.id.list_title_nettime)).getText().toString()));
		ListView list = shops.getListView();
		double last = 0;
		// The seven shop rows are in ascending order of time.
		for (int i = 0; i < 7; i++) {
			double seconds = Double.parseDouble(row(list, i, R.id.list_netTime));
			assertTrue(seconds >= last);
			last = seconds;
		}
		// Each shop's time is stored as a string preference; this reads the time for one shop.
		String dangdang = PreferenceManager.getDefaultSharedPreferences(app).getString("editdang", "");
		back();
		TestNetActivity again = shopsScreen();
		// Reopening the screen shows the stored times under the last-run title.
		assertEquals("上次查询时间", ((TextView) again.findViewById(R.id.list_title_nettime)).getText().toString());
		ListView shown = again.getListView();
		boolean found = false;
		for (int i = 0; i < 7; i++) {
			// The stored time must appear on that shop's row, wherever the row sorted.
			found |= row(shown, i, R.id.list_netSite).equals("当当") && row(shown, i, R.id.list_netTime).equals(dangdang);
		}
		assertTrue(found);
	}

	@Test
	public void shopsThatDoNotAnswerAreShownAsTimedOut() throws Exception {
		start();
		TestNetActivity shops = shopsScreen();
		// With the web server stopped, every request fails; finally restarts it so that later
		// tests can reach it.
		StandIns.stopWeb();
		try {
			tapRow(shops, "测速");
			dialog("确定要检测各网店获取数据时间吗").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "本次测速时间".equals(((TextView) shops.findViewById(R.id.list_title_nettime)).getText().toString()));
		} finally {
			StandIns.web();
		}
		for (int i = 0; i < 7; i++) {
			// Every shop then shows the over-50-seconds label.
			assertEquals("超过50秒", row(shops.getListView(), i, R.id.list_netTime));
		}
	}

	@Test
	public void booksiteSettingsChooseTheShopsLookupsAsk() {
		// Built on its own, outside the tabs.
		BooksiteSettings settings = Robolectric.buildActivity(BooksiteSettings.class).setup().get();
		assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
		CheckBoxPreference dangdang = (CheckBoxPreference) settings.findPreference("cboxdang");
		CheckBoxPreference winxuan = (CheckBoxPreference) settings.findPreference("cboxwen");
		assertTrue(dangdang.isChecked());
		assertFalse(winxuan.isChecked());
		// A click toggles the preference and saves it, so the ticked one turns off and the
		// unticked one turns on.
		dangdang.performClick(settings.getPreferenceScreen());
		winxuan.performClick(settings.getPreferenceScreen());
		List<String[]> sites = new ArrayList<String[]>();
		Utils.addBookSite(sites, settings);
		List<String> names = new ArrayList<String>();
		for (String[] site : sites) {
			names.add(site[0]);
		}
		// The default three shops with one removed and one added, in the fixed shop order.
		assertEquals(List.of("AMAZON", "JINGDONG", "WINXUAN"), names);
	}
}
