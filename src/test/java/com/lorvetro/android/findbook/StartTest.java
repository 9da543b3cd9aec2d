/*
 * Drives the launched app through AppTest's helpers. It checks the five-entry tab bar and the
 * title and first screen of each tab, that ticking the welcome dialog's box stops both start
 * dialogs on the next start, and that an offline start shows a toast but still welcomes.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, its tab bar and its dialogs. */
public class StartTest extends AppTest {

	@Test
	public void tabBarSwitchesTabAndTitle() {
		start();
		assertEquals(5, ((GridView) app.findViewById(R.tab.gridview)).getAdapter().getCount());
		String[] titles = { "查找图书", "我的书架", "系统设置", "意见反馈", "帮助" };
		Class<?>[] firstScreens = { FindBookActivity.class, BookListActivity.class, SetEmailAndNetActivity.class,
				ReturnMessageActivity.class, HelpsActivity.class };
		// Walks the tabs in reverse, checking each title and the class of the screen that tab
		// shows first.
		for (int i = 4; i >= 0; i--) {
			tab(i);
			assertEquals(titles[i], title());
			assertTrue(firstScreens[i].isInstance(screen()));
		}
	}

	@Test
	public void welcomeDoesNotReturnOnceTicked() {
		start();
		AlertDialog welcome = dialog("欢迎使用");
		assertNotNull(dialog("更新内容"));
		((CheckBox) shadowOf(welcome).getView()).setChecked(true);
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("更新内容").cancel();
		idle();
		// Clears Robolectric's record of shown dialogs, so dialog() after the second start sees
		// only what that start showed.
		ShadowDialog.reset();
		start();
		assertNull(dialog("欢迎使用"));
		assertNull(dialog("更新内容"));
	}

	@Test
	public void offlineStartSaysSo() {
		offline();
		start();
		// Offline, the start shows this toast and still shows the welcome dialog.
		assertEquals("网络连接失败，请检查网络设置！", ShadowToast.getTextOfLatestToast());
		assertNotNull(dialog("欢迎使用"));
	}
}
