/*
 * Base class for the app's Robolectric tests. Each test builds the start activity, then drives the
 * UI through small helpers that type, scan, tap tabs, press back and read rows. screen() always
 * resolves two levels down, from the start activity's current tab group to that group's current
 * screen, so helpers act on what the user sees. The waiting helpers poll a condition for up to 30
 * seconds, run queued main-thread work between 50 ms sleeps, and fail on timeout. offline and
 * online swap the active network info through a static field.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandIns;

/**
 * Drives the app from its own start, LoginSucActivity, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * start sets this. Helpers that read app assume start has already run.
	 */
	protected LoginSucActivity app;

	@Before
	public void setUpHost() throws Exception {
		// Both calls run before every test, ahead of any start().
		Host.prepare();
		StandIns.web();
	}

	protected LoginSucActivity start() {
		// setup() takes the activity through create, start, post-create, resume and visible. idle
		// then runs whatever those steps posted.
		app = Robolectric.buildActivity(LoginSucActivity.class).setup().get();
		idle();
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Holds the network info that offline removed, so online can put it back. Calling online
	 * before offline sets it to null.
	 */
	private static NetworkInfo network;

	protected static void offline() {
		network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	protected static void online() {
		shadowOf(connectivity()).setActiveNetworkInfo(network);
	}

	/** Types text into the find-book screen and taps 查询. */
	protected void find(String text) {
		// The cast assumes the current tab shows FindBookActivity; any other screen throws
		// ClassCastException.
		FindBookActivity find = (FindBookActivity) screen();
		((TextView) find.findViewById(R.id.txt_inputcode)).setText(text);
		find.findViewById(R.id.btn_findbyinput).performClick();
	}

	/** Taps 扫描 on the find-book screen and answers as the scanner app does. */
	protected void scan(String code) {
		screen().findViewById(R.id.btn_findbook).performClick();
		// The scan request is read from app's shadow, not the screen's, because the scan is
		// started through the start activity. The action check confirms the scanner intent was the
		// one sent.
		ShadowActivity.IntentForResult request = shadowOf((Activity) app).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// As ActivityThread does on SDK 35: the result goes to the start screen, naming the tab group
		// that asked.
		ReflectionHelpers.callInstanceMethod(Activity.class, app, "dispatchActivityResult",
				ClassParameter.from(String.class, "tabOne"), ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("SCAN_RESULT", code)),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "scan"));
		// Runs the work that delivering the result queued on the main looper.
		idle();
	}

	/** Looks a book up by ISBN and puts it on the rack, then returns to the find-book screen. */
	protected void putOnRack(String isbn) {
		find(isbn);
		// The last price row is the put-on-rack entry, matching the row order FindByIsbnTest
		// checks. Clicking it saves the book, and back then leaves the details screen.
		ListView rows = waitForScreen(BookInfoActivity.class).getListView();
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		back();
	}

	/** Stores a book on the rack as a lookup would, with the given Douban info text. */
	protected void store(String isbn, String title, String info) throws Exception {
		BookInfo book = new BookInfo();
		book.setIsbn(isbn);
		book.setTitle(title);
		book.setInfo(info);
		new FindBookDBManager(app).addBookInfoItem(book);
		Thread.sleep(5);
	}

	/** Presses back on the screen shown in the current tab. */
	protected void back() {
		// The screen is captured once, so both halves of the key press go to the same activity
		// even if the down press changes which screen is shown.
		Activity shown = screen();
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Taps tab i of the tab bar. */
	protected void tab(int i) {
		// Clicks item i with both position and id set to i. idle lets the resulting tab switch
		// finish.
		GridView bar = (GridView) app.findViewById(R.tab.gridview);
		bar.performItemClick(null, i, i);
		idle();
	}

	protected String title() {
		return ((TextView) app.findViewById(R.id.topBarText)).getText().toString();
	}

	/** The screen shown in the current tab. */
	protected Activity screen() {
		// app.getCurrentActivity() is the tab group the start activity is showing. That group's
		// getCurrentActivity() is the screen on top of the tab.
		return ((ActivityGroup) app.getCurrentActivity()).getCurrentActivity();
	}

	/** Waits, running the main looper, until the tab shows a screen of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitForScreen(Class<T> screenClass) {
		// The cast is unchecked. It relies on the screen that ended the wait still being shown
		// after waitFor's final idle.
		waitFor(() -> screenClass.isInstance(screen()));
		return (T) screen();
	}

	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time. A condition that first holds after 40 polls returns
		// after about 2 s; one that never holds fails after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Running the looper before each sleep lets main-thread results of background work
			// arrive between checks.
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs work queued by whatever made the condition true, before the caller
		// inspects any state.
		idle();
	}

	/** Waits for a shown alert dialog whose message contains text. */
	protected static AlertDialog waitForDialog(String text) {
		AlertDialog[] found = new AlertDialog[1];
		// The one-element array lets the lambda pass the found dialog out, since a captured local
		// must be effectively final.
		waitFor(() -> (found[0] = dialog(text)) != null);
		return found[0];
	}

	/** Waits until no timer thread is left serving a looper of its own after a lookup ended. */
	protected static void waitForTimersToEnd() {
		// Looks through every live thread for a java.util.Timer thread whose stack includes
		// Looper.loop, meaning a timer task that started a looper and is still inside it.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey().getClass().getName().equals("java.util.TimerThread") && Arrays
						.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("android.os.Looper")
								&& f.getMethodName().equals("loop"))));
	}

	protected static AlertDialog dialog(String text) {
		// Only AlertDialogs that are still showing count. The first whose message contains text is
		// returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence message = shadowOf((AlertDialog) d).getMessage();
				if (message != null && message.toString().contains(text)) {
					return (AlertDialog) d;
				}
			}
		}
		return null;
	}

	protected static String row(ListView list, int position, int viewId) {
		// The list gets a 480 by 4000 layout before rows are built. getView is then called with a
		// null convertView, so each call inflates a fresh row instead of reading one shown on
		// screen.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText()
				.toString();
	}

	protected static void assertContains(String text, String part) {
		assertTrue("expected \"" + part + "\" in: " + text, text.contains(part));
	}
}
