/*
 * Caches the title TextView and cover ImageView of one list row, so each findViewById on baseView
 * runs only until it returns a view. The fields are public, so a value assigned directly is
 * returned without any lookup.
 */
package com.lorvetro.android.findbook;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BookRackViewCache {
	private View baseView;

	public ImageView bookImageView;
	public TextView bookInfo;

	public BookRackViewCache(View baseView) {
		super();
		this.baseView = baseView;
	}

	public TextView getBookInfo() {
		if (bookInfo == null) {
			bookInfo = (TextView) baseView.findViewById(R.id.list_booktitle);
		}
		return bookInfo;
	}

	public ImageView getBookImageView() {
		if (bookImageView == null) {
			bookImageView = (ImageView) baseView.findViewById(R.id.list_book_img);
		}
		return bookImageView;
	}
}
