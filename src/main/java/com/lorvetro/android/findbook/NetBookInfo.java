/*
 * A serializable holder for one store result: the site name, price and link kept as strings, plus
 * a test time, each read and written through plain getters and setters with no checks.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;

public class NetBookInfo implements Serializable{
	/**
	 * A fixed UID lets data that was serialized earlier still deserialize, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String netName;//网站名称
	private String bookPrice;//价格
	private String bookHttp;//链接
	
	private String testTime;//测试时间
	public String getTestTime() {
		return testTime;
	}

	public void setTestTime(String testTime) {
		this.testTime = testTime;
	}
	
	public String getBookHttp() {
		return bookHttp;
	}

	public void setBookHttp(String bookHttp) {
		this.bookHttp = bookHttp;
	}
	
	public String getNetName() {
		return netName;
	}

	public void setNetName(String netName) {
		this.netName = netName;
	}	
	
	public String getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}
}
