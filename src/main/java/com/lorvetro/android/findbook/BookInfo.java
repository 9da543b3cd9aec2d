/*
 * Holds one book's details and the prices gathered for it. It is Serializable so that
 * BookSummaryActivity can pass it as the "bookInfo" extra of an Intent. In that flow several
 * worker threads fill one instance while a timer polls it: price results are added to
 * netBookInfos, failures are counted in errorFlag, and the poller compares the sum of the two with
 * the number of sites queried.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookInfo implements Serializable{
	
	private static final long serialVersionUID = -8487335061158856651L;

	private int id;
	
	private String isbn;
	
	/**
	 * title, info and sitePrice start as empty strings, not null; the poller takes a non-empty
	 * info as proof that the book's details were found.
	 */
	private String title="";
	
	private String info="";
	
	private String sitePrice="";
	
	/**
	 * oldBookPrice reads "0.00" until a constructor or setter replaces it.
	 */
	private String oldBookPrice="0.00";
	
	/**
	 * notAll starts true. The poller sets it false when it gives up at the timeout with fewer
	 * results than sites, and true when every site has reported.
	 */
	private boolean notAll=true;
	
	/**
	 * errorFlag is read as a count of sites that failed, and the poller adds it to the number of
	 * results.
	 */
	private int errorFlag;

	private List<NetBookInfo> netBookInfos=new ArrayList<NetBookInfo>();
	
	private long time;
	
	public BookInfo() {
		super();
	}

	public BookInfo(String isbn, String title,String info, String sitePrice,
			String oldBookPrice) {
		super();
		this.isbn = isbn;
		this.title = title;
		this.info = info;
		this.sitePrice = sitePrice;
		this.oldBookPrice = oldBookPrice;
	}
	
	
	
	public BookInfo(String isbn, String title, String info, String sitePrice,
			String oldBookPrice, long time) {
		super();
		this.isbn = isbn;
		this.title = title;
		this.info = info;
		this.sitePrice = sitePrice;
		this.oldBookPrice = oldBookPrice;
		this.time = time;
	}

	public int getErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(int errorFlag) {
		this.errorFlag = errorFlag;
	}

	public boolean isNotAll() {
		return notAll;
	}

	public void setNotAll(boolean notAll) {
		this.notAll = notAll;
	}

	public String getOldBookPrice() {
		return oldBookPrice;
	}

	public void setOldBookPrice(String oldBookPrice) {
		this.oldBookPrice = oldBookPrice;
	}

	public String getSitePrice() {
		return sitePrice;
	}

	public void setSitePrice(String sitePrice) {
		this.sitePrice = sitePrice;
	}

	public List<NetBookInfo> getNetBookInfos() {
		return netBookInfos;
	}

	public void setNetBookInfos(List<NetBookInfo> netBookInfos) {
		this.netBookInfos = netBookInfos;
	}

	/**
	 * Adds are serialized on this object's lock. getNetBookInfos returns this same list rather
	 * than a copy, and setNetBookInfos replaces it.
	 */
	public synchronized void addNetBookInfo(NetBookInfo netBookInfo) {
		this.netBookInfos.add(netBookInfo);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
