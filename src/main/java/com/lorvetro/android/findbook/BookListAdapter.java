/*
 * Adapts a list of string maps to rack rows and reuses each inflated row through the
 * BookRackViewCache kept in its tag. The text is set at once. The cover is requested from
 * AsyncImageLoader: its return value is shown immediately, and its callback later finds the row by
 * URL through listView, so a recycled row never gets another book's cover. A null list gives no
 * rows.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

/**
 * Rows of saved books: the cover from "bookImg", loaded in the background, and the "bookDetail"
 * text.
 */
public class BookListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> list;
	private ListView listView;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * parentActivity is not kept. listView is kept so a row can be looked up by tag when its image
	 * arrives.
	 */
	public BookListAdapter(Activity parentActivity, Context context,
			List<Map<String, String>> list, ListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookRackViewCache viewCache;
		// A new row is inflated once and stores its view cache in its tag. A recycled convertView
		// reuses that cache, so the tag must always hold a BookRackViewCache.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.booklistitem, null);
			viewCache = new BookRackViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (BookRackViewCache) convertView.getTag();
		}
		// This assumes list is not null. That holds because getCount returns 0 for a null list, so
		// getView is never asked for a position.
		Map<String, String> book = list.get(position);
		viewCache.getBookInfo().setText(book.get("bookDetail"));
		String imgUrl = book.get("bookImg");
		ImageView imageView = viewCache.getBookImageView();
		// The late image is set on the row still tagged with its URL, not on a reused one.
		imageView.setTag(imgUrl);
		// Whatever downloadDrawableFromURL returns is shown at once. The callback may replace it
		// later.
		imageView.setImageDrawable(asyncImageLoader.downloadDrawableFromURL(imgUrl, imageView,
				new AsyncImageLoader.ImageDownloadCallBack() {
					public void downloaded(String imgUrl, Drawable downloadedImg, ImageView view) {
						// The row is looked up by tag instead of using view, because view may have
						// been rebound to another URL by then. When no view carries the tag, the
						// row has scrolled away or been reused, and the image is dropped.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imgUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(downloadedImg);
						}
					}
				}));
		return convertView;
	}
}
