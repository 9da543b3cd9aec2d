/*
 * Stand-in for the outside library com.liucd.share.common, which no registry serves: only the member
 * this app calls, doing the real check.
 */
package com.liucd.share.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InfoHelper {

	/**
	 * True when the device has an active, connected network.
	 */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
