/*
 * Exercises FindBookDBManager on Robolectric's application context. It also exercises
 * BookListActivity's private helpers for the "isbnList" preference, which it calls by reflection.
 * That list stores each ISBN followed by "|", and the helpers must keep that form when removing
 * entries.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rack's database and the rewriting of the saved ISBN list. */
public class StorageTest extends AppTest {

	/**
	 * The arguments are ISBN, title, info, site prices in "name,price,link;" form, and list price,
	 * as the getters checked in the first test confirm.
	 */
	private static BookInfo book(String isbn, String title) {
		return new BookInfo(isbn, title, "info " + title, "当当,30.00,d;", "35.00");
	}

	private static String titles(List<BookInfo> books) {
		StringBuilder titles = new StringBuilder();
		for (BookInfo book : books) {
			titles.append(book.getTitle()).append(";");
		}
		return titles.toString();
	}

	@Test
	public void rackKeepsOneRowPerIsbnNewestFirst() throws Exception {
		FindBookDBManager db = new FindBookDBManager(RuntimeEnvironment.getApplication());
		db.addBookInfoItem(book("1", "A"));
		// The pauses keep the inserts apart in time, since the expected "A2;B;" puts the latest
		// insert first.
		Thread.sleep(5);
		db.addBookInfoItem(book("2", "B"));
		Thread.sleep(5);
		// Re-adding ISBN 1 replaces row A rather than adding a third row, and moves it to the
		// front.
		db.addBookInfoItem(book("1", "A2"));
		assertEquals("A2;B;", titles(db.getBookInfoItems()));
		BookInfo b = db.getByIsbn("2");
		assertEquals("info B", b.getInfo());
		assertEquals("当当,30.00,d;", b.getSitePrice());
		assertEquals("35.00", b.getOldBookPrice());
		// An unknown ISBN gives a BookInfo whose ISBN is null, not a null result.
		assertNull(db.getByIsbn("3").getIsbn());
		db.deleteByIsbn("1");
		assertEquals("B;", titles(db.getBookInfoItems()));
		db.clearHistory();
		assertEquals("", titles(db.getBookInfoItems()));
	}

	/**
	 * Seeds the preference, calls the named private method with one typed argument, and returns
	 * the stored list afterwards.
	 */
	private String rewrite(BookListActivity rack, String saved, String method, ClassParameter<?> argument) {
		PreferenceManager.getDefaultSharedPreferences(rack).edit().putString("isbnList", saved).commit();
		ReflectionHelpers.callInstanceMethod(rack, method, argument);
		return PreferenceManager.getDefaultSharedPreferences(rack).getString("isbnList", null);
	}

	@Test
	public void savedIsbnListIsRewrittenWithItsSeparators() {
		start();
		tab(1);
		BookListActivity rack = (BookListActivity) screen();
		// removeSavedISBN drops every occurrence: "a|b|a|" without "a" is "b|". deleteISBN works
		// by position, so index 1 of "a|b|" leaves "a|", and removing the only entry leaves "".
		assertEquals("b|", rewrite(rack, "a|b|a|", "removeSavedISBN", ClassParameter.from(String.class, "a")));
		assertEquals("a|", rewrite(rack, "a|b|", "deleteISBN", ClassParameter.from(int.class, 1)));
		assertEquals("", rewrite(rack, "a|", "deleteISBN", ClassParameter.from(int.class, 0)));
		PreferenceManager.getDefaultSharedPreferences(rack).edit().putString("isbnList", "a|b|").commit();
		assertArrayEquals(new String[] { "a", "b" }, ReflectionHelpers.callInstanceMethod(rack, "getISBNArray"));
		PreferenceManager.getDefaultSharedPreferences(rack).edit().putString("isbnList", "").commit();
		// An empty stored list gives null, not an empty array.
		assertNull(ReflectionHelpers.callInstanceMethod(rack, "getISBNArray"));
	}
}
