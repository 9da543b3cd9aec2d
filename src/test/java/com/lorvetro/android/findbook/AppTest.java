package com.lorvetro.android.findbook;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/**
 * Drives the app from its own start, LoginSucActivity, against the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected LoginSucActivity app;

	@Before
	public void setUpHost() throws Exception {
		Host.prepare();
		StandIns.web();
	}

	protected LoginSucActivity start() {
		app = Robolectric.buildActivity(LoginSucActivity.class).setup().get();
		idle();
		return app;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Taps tab i of the tab bar. */
	protected void tab(int i) {
		GridView bar = (GridView) app.findViewById(R.tab.gridview);
		bar.performItemClick(null, i, i);
		idle();
	}

	protected String title() {
		return ((TextView) app.findViewById(R.id.topBarText)).getText().toString();
	}

	/** The screen shown in the current tab. */
	protected Activity screen() {
		return ((ActivityGroup) app.getCurrentActivity()).getCurrentActivity();
	}

	protected BaseGroup group() {
		return (BaseGroup) app.getCurrentActivity();
	}

	/** Waits, running the main looper, until the tab shows a screen of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitForScreen(Class<T> screenClass) {
		waitFor(() -> screenClass.isInstance(screen()));
		return (T) screen();
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** Waits for a shown alert dialog whose message contains text. */
	protected static AlertDialog waitForDialog(String text) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> (found[0] = dialog(text)) != null);
		return found[0];
	}

	protected static AlertDialog dialog(String text) {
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
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText()
				.toString();
	}

	protected static void assertContains(String text, String part) {
		assertTrue("expected \"" + part + "\" in: " + text, text.contains(part));
	}
}
