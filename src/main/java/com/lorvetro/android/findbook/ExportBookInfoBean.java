/*
 * Mutable bean for one rack book's export fields: ISBN, title, author, publisher, publication date
 * and original price, all as text, plus the per-shop NetBookInfo entries. The strings start empty
 * and the list starts as an empty ArrayList. A new bean can therefore be filled field by field, or
 * appended to, without null checks.
 */
package com.lorvetro.android.findbook;

import java.util.ArrayList;
import java.util.List;

/**
 * One exported row of the book rack.
 */
public class ExportBookInfoBean {
	private String isbn = "";
	private String title = "";
	private String author = "";
	private String publisher = "";
	private String publicationDate = "";
	private String orgPrice = "";
	/**
	 * getNetBookInfos returns this list itself, so callers can add entries to it directly.
	 * setNetBookInfos replaces it and accepts null.
	 */
	private List<NetBookInfo> netBookInfos = new ArrayList<NetBookInfo>();

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getOrgPrice() {
		return orgPrice;
	}

	public void setOrgPrice(String orgPrice) {
		this.orgPrice = orgPrice;
	}

	public List<NetBookInfo> getNetBookInfos() {
		return netBookInfos;
	}

	public void setNetBookInfos(List<NetBookInfo> netBookInfos) {
		this.netBookInfos = netBookInfos;
	}
}
