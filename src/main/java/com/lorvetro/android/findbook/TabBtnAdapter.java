/*
 * Builds one text button per tab, with its image drawn above the text at a fixed width and height.
 * focus holds the selected index. setFocus changes it and redraws the bar, and getView chooses the
 * selected or the normal drawable by comparing the position with focus. The three arrays are read
 * at the same index, so they must be equally long; imgIds gives the count.
 */
package com.lorvetro.android.findbook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The tab bar's buttons: image imgIds[i] with text strIds[i], and selResId[i] for the selected tab.
 */
public class TabBtnAdapter extends BaseAdapter {
	private Context context;
	private int[] imgIds;
	private int[] selResId;
	private int[] strIds;
	private int width;
	private int height;
	/**
	 * Starts at 0, so the first tab is drawn as selected until setFocus is called.
	 */
	private int focus = 0;

	public TabBtnAdapter(Context context, int[] imgIds, int width, int height,
			int[] selResId, int[] strIds) {
		this.context = context;
		this.imgIds = imgIds;
		this.width = width;
		this.height = height;
		this.selResId = selResId;
		this.strIds = strIds;
	}

	@Override
	public int getCount() {
		return imgIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Marks the button at index as selected.
	 */
	public void setFocus(int index) {
		focus = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is ignored, so each redraw after
		// setFocus rebuilds every button.
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setText(strIds[position]);
		Drawable image = context.getResources().getDrawable(
				position == focus ? selResId[position] : imgIds[position]);
		// setCompoundDrawables draws with the drawable's own bounds. Without setBounds, the image
		// would have zero size.
		image.setBounds(0, 0, width, height);
		button.setCompoundDrawables(null, image, null, null);
		return button;
	}
}
