/*
 * Checks the feedback tab's first row and the help tab. The Weibo row starts LoginSplashActivity
 * through the start activity. The test then builds that activity from the same intent and advances
 * the main looper by one second to see it open the sign-in page and finish.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Feedback by Weibo, and the help tab. */
public class FeedbackAndHelpTest extends AppTest {

	@Test
	public void weiboFeedbackOpensTheSignInPage() {
		start();
		tab(3);
		((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		Intent splash = shadowOf((Activity) app).getNextStartedActivity();
		assertEquals(LoginSplashActivity.class.getName(), splash.getComponent().getClassName());
		LoginSplashActivity weibo = Robolectric.buildActivity(LoginSplashActivity.class, splash).setup().get();
		// Nothing is started until the 1000 ms delay posted in onCreate has passed.
		assertNull(shadowOf(weibo).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent browser = shadowOf(weibo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://weibo.com/login.php", browser.getDataString());
		assertTrue(weibo.isFinishing());
	}

	@Test
	public void helpTabShowsTheHelpText() {
		start();
		tab(4);
		// The help tab's first screen shows the help text, which includes the heading for the
		// product's main features.
		assertContains(((TextView) screen().findViewById(R.id.helpsMessage)).getText().toString(), "产品主要功能如下");
	}
}
