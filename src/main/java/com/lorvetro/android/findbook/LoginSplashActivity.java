/*
 * Shows the splash layout. After one second it starts a view intent for the sign-in address and
 * finishes itself, so going back from the browser does not return to the splash.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

/**
 * Feedback by Weibo: shows the splash, then opens Weibo's sign-in page in the browser and closes.
 * The sign-in itself is Weibo's web page; no Weibo SDK runs here.
 */
public class LoginSplashActivity extends Activity {
	private static final String WEIBO_LOGIN = "http://weibo.com/login.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The Handler is created on the main thread during onCreate, so the runnable also runs
		// there, 1000 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEIBO_LOGIN)));
				finish();
			}
		}, 1000);
	}
}
