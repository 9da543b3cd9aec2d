/*
 * Serializable result of reading one search page: the searched text, the books on that page, its
 * page number and the total page count. The book list starts empty, and page and pageCount start
 * at 0.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A title or author search: the searched text, the books of the page read, that page's number and
 * the number of pages.
 */
public class MainBookSummary implements Serializable {
	private static final long serialVersionUID = 1L;
	private String searchText;
	/**
	 * The getter returns this list itself, not a copy. setBookSummaryList swaps in a new one.
	 */
	private List<BookSummary> bookSummaryList = new ArrayList<BookSummary>();
	private int page;
	private int pageCount;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public List<BookSummary> getBookSummaryList() {
		return bookSummaryList;
	}

	public void setBookSummaryList(List<BookSummary> bookSummaryList) {
		this.bookSummaryList = bookSummaryList;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
