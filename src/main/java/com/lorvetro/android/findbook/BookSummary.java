/*
 * Serializable holder for one search result: the book link, cover image URL, title, description
 * line, rating, and rating-count text. Each field starts as an empty string rather than null.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;

/**
 * One book of a Douban search result page.
 */
public class BookSummary implements Serializable {
	/**
	 * A fixed version id, so serialized instances stay readable across rebuilds as long as the
	 * fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String bookUrl = "";
	private String bookImg = "";
	private String title = "";
	private String desc = "";
	private String ratingNum = "";
	private String evaluate = "";

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}

	public String getBookImg() {
		return bookImg;
	}

	public void setBookImg(String bookImg) {
		this.bookImg = bookImg;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getRatingNum() {
		return ratingNum;
	}

	public void setRatingNum(String ratingNum) {
		this.ratingNum = ratingNum;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
	}
}
