/*
 * Serializable wrapper, so a whole list of BookInfo can be passed as one value. The list stays
 * null until setList is called.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;
import java.util.List;

/**
 * The books looked up for the saved ISBNs, handed to IsbnListActivity.
 */
public class ISBNListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<BookInfo> list;

	public List<BookInfo> getList() {
		return list;
	}

	public void setList(List<BookInfo> list) {
		this.list = list;
	}
}
