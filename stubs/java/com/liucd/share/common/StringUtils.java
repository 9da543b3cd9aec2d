/*
 * Stand-in for the outside library com.liucd.share.common, which no registry serves: only the member
 * this app calls.
 */
package com.liucd.share.common;

public class StringUtils {

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
