/*
 * Holds one row's child views so each is looked up at most once: every getter calls findViewById
 * on the base view the first time and returns the stored reference after that.
 */
package com.lorvetro.android.findbook;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
	private View baseView;
	/**
	 * These fields are public, so a value set from outside is returned by its getter without any
	 * lookup.
	 */
	public TextView bookTitle;
	public TextView bookInfo;
	public TextView bookPrice;
	public TextView bookDetail;
	public ImageView bookImageView;

	/**
	 * baseView must contain the sum_ ids. A missing id leaves its field null, so every later
	 * getter call searches again.
	 */
	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	public TextView getBookTitle() {
		if (bookTitle == null) {
			bookTitle = (TextView) baseView.findViewById(R.id.sum_booktitle);
		}
		return bookTitle;
	}

	public TextView getBookInfo() {
		if (bookInfo == null) {
			bookInfo = (TextView) baseView.findViewById(R.id.sum_bookinfo);
		}
		return bookInfo;
	}

	public TextView getBookPrice() {
		if (bookPrice == null) {
			bookPrice = (TextView) baseView.findViewById(R.id.sum_price);
		}
		return bookPrice;
	}

	public TextView getBookDetail() {
		if (bookDetail == null) {
			bookDetail = (TextView) baseView.findViewById(R.id.sum_detail);
		}
		return bookDetail;
	}

	public ImageView getBookImageView() {
		if (bookImageView == null) {
			bookImageView = (ImageView) baseView
					.findViewById(R.id.sum_book_img);
		}
		return bookImageView;
	}
}
