/*
 * Runs BookSummaryTask synchronously on search-page URLs and checks what it writes into a
 * MainBookSummary: the books on the page, the page number and the page count. The search helper
 * builds the query with start as the result offset, 0 for the first page and 15 for the second.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** BookSummaryTask reading Douban's search pages. */
public class BookSummaryTaskTest extends AppTest {

	private static MainBookSummary read(String url) {
		MainBookSummary summary = new MainBookSummary();
		// run() is called directly rather than on a thread, so the summary is complete when it
		// returns.
		new BookSummaryTask(url, summary).run();
		return summary;
	}

	private static String search(String text, int start) {
		return "http://book.douban.com/subject_search?start=" + start + "&search_text=" + text + "&cat=1001";
	}

	@Test
	public void readsTheBooksAndThePager() {
		MainBookSummary first = read(search("Java", 0));
		// 15 books on the first page and 3 at offset 15 make 18 results over 2 pages.
		assertEquals(15, first.getBookSummaryList().size());
		assertEquals(1, first.getPage());
		assertEquals(2, first.getPageCount());
		BookSummary book = first.getBookSummaryList().get(1);
		assertEquals("http://book.douban.com/subject/1002/", book.getBookUrl());
		assertEquals("http://img3.douban.com/spic/s1002.jpg", book.getBookImg());
		assertEquals("Java核心技术", book.getTitle());
		assertEquals("李华 / 电子工业出版社 / 2011-2 / 42.00元", book.getDesc());
		assertEquals("7.1", book.getRatingNum());
		assertEquals("(113人评价)", book.getEvaluate());
		MainBookSummary second = read(search("Java", 15));
		assertEquals(3, second.getBookSummaryList().size());
		assertEquals(2, second.getPageCount());
	}

	@Test
	public void aPageWithoutResultsGivesAnEmptyList() {
		MainBookSummary none = read(search("Python", 0));
		assertTrue(none.getBookSummaryList().isEmpty());
		// With no results, the page count stays 0 rather than 1.
		assertEquals(0, none.getPageCount());
	}

	@Test
	public void aPageWithoutContentChangesNothing() {
		MainBookSummary summary = new MainBookSummary();
		List<BookSummary> before = new ArrayList<BookSummary>();
		summary.setBookSummaryList(before);
		// A book page rather than a search page. The task must leave the existing list object in
		// place instead of replacing it.
		new BookSummaryTask("http://book.douban.com/subject/1001/", summary).run();
		assertSame(before, summary.getBookSummaryList());
	}
}
