/*
 * Checks ISBN.checkISBN on valid and invalid codes, and ISBN.getISBN on three book page URLs.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import org.junit.Test;

/** The ISBN rules every lookup rests on, and reading the ISBN off a Douban book page. */
public class IsbnTest extends AppTest {

	@Test
	public void checkIsbnAcceptsValidTenAndThirteenDigitCodes() throws Exception {
		// 0306406152 passes the ISBN-10 sum: its digits, weighted 10 down to 1, total 132, a
		// multiple of 11.
		assertTrue(ISBN.checkISBN("0306406152"));
		assertTrue(ISBN.checkISBN("080442957X"));
		assertTrue(ISBN.checkISBN("080442957x"));
		// 9780306406157 passes the ISBN-13 sum: its digits, weighted alternately 1 and 3, total
		// 100, a multiple of 10.
		assertTrue(ISBN.checkISBN("9780306406157"));
		assertTrue(ISBN.checkISBN("9791090636071"));
	}

	@Test
	public void checkIsbnRefusesBadCodes() throws Exception {
		// Raising the last digit to 3 makes the total 133, which is no longer divisible by 11.
		assertFalse("bad check digit", ISBN.checkISBN("0306406153"));
		assertFalse("letter inside", ISBN.checkISBN("03064061A2"));
		assertFalse("X in a 13-digit code", ISBN.checkISBN("978030640615X"));
		// In the same way, 8 in place of 7 gives a total of 101.
		assertFalse("bad check digit", ISBN.checkISBN("9780306406158"));
		assertFalse("not 978 or 979", ISBN.checkISBN("9770306406158"));
		assertFalse("hyphens", ISBN.checkISBN("978-0306406157"));
		assertFalse("title text", ISBN.checkISBN("Java"));
		assertFalse(ISBN.checkISBN(""));
	}

	@Test
	public void getIsbnReadsTheBookPage() throws Exception {
		assertEquals("9787111200000", ISBN.getISBN("http://book.douban.com/subject/1001/"));
		// Pages without a readable ISBN give the empty string, not null or an exception.
		assertEquals("", ISBN.getISBN("http://book.douban.com/subject/1018/"));
		assertEquals("", ISBN.getISBN("http://book.douban.com/subject/9999/"));
	}
}
