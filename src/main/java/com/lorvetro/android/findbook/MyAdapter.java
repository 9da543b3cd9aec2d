/*
 * A SimpleAdapter over the pricelist layout. Each row map's list_site, list_price and
 * list_savePrice values fill the views with the same ids, in that order.
 */
package com.lorvetro.android.findbook;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The price rows of BookInfoActivity: site, price and savings of each row map.
 */
public class MyAdapter extends SimpleAdapter {

	public MyAdapter(Context context, List<Map<String, Object>> listItem) {
		super(context, listItem, R.layout.pricelist, new String[] { "list_site",
				"list_price", "list_savePrice" }, new int[] { R.id.list_site,
				R.id.list_price, R.id.list_savePrice });
	}
}
