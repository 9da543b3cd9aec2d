/*
 * Binds a list of maps with the keys "list_netsite" and "list_nettime" to netlist rows. Rows whose
 * time text is "测速" hide the checkbox and show that text instead. Other rows show a checkbox whose
 * state comes from the static isSelected map, looked up by site name. Because the map is static,
 * each new adapter replaces it for every instance and for any other code that reads
 * MynetAdapter.isSelected.
 */
package com.lorvetro.android.findbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MynetAdapter extends BaseAdapter {

	public static Map<String, Boolean> isSelected;
	
	private Context context;
	private LayoutInflater mInflater;
	private List<Map<String,Object>> list;
	
	/**
	 * Cached in each row's tag, so a recycled row skips the four findViewById lookups.
	 */
	public static class ViewHolder {
		public CheckBox checkBox;
		public TextView siteText;
		public TextView timeText;
		public TextView testText;
	}
	
	public MynetAdapter(Context context, List<Map<String, Object>> list,
			Map<String, Boolean> isSelected) {
		this.context = context;
		this.list = list;
		// Assigns the static field, so the map passed to the latest adapter wins.
		MynetAdapter.isSelected = isSelected;
		mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return (list != null) ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (list != null) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.netlist, null);
			holder = new ViewHolder();	
			
			holder.siteText = (TextView) convertView.findViewById(R.id.list_netSite);
			holder.timeText = (TextView) convertView.findViewById(R.id.list_netTime);
			holder.testText = (TextView) convertView.findViewById(R.id.test_nettime); 
			holder.checkBox= (CheckBox) convertView.findViewById(R.id.checkstatus);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();		
		} 
		
		// The map must hold non-null values for both keys, because toString is called on them
		// directly.
		Map<String, Object> book = list.get(position);
		
		holder.siteText.setText(book.get("list_netsite").toString());
		holder.timeText.setText(book.get("list_nettime").toString());

		if (book.get("list_nettime").toString().equals("测速")) {
			holder.checkBox.setVisibility(View.GONE);
			holder.testText.setVisibility(View.VISIBLE);
			holder.testText.setText("测速");
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.testText.setVisibility(View.GONE);
			// Each of these seven site names needs an entry in isSelected, because a missing key
			// unboxes null and throws. A site outside these names leaves the checkbox in whatever
			// state the reused row view had.
			if (book.get("list_netsite").toString().equals("当当")) {			
				holder.checkBox.setChecked(isSelected.get("当当"));
			}
			if (book.get("list_netsite").toString().equals("京东")) {
				holder.checkBox.setChecked(isSelected.get("京东"));
			}
			if (book.get("list_netsite").toString().equals("99")) {
				holder.checkBox.setChecked(isSelected.get("99"));
			}
			if (book.get("list_netsite").toString().equals("蔚蓝")) {
				holder.checkBox.setChecked(isSelected.get("蔚蓝"));
			}
			if (book.get("list_netsite").toString().equals("文轩")) {
				holder.checkBox.setChecked(isSelected.get("文轩"));
			}
			if (book.get("list_netsite").toString().equals("北发")) {
				holder.checkBox.setChecked(isSelected.get("北发"));
			}
			if (book.get("list_netsite").toString().equals("卓越")) {
				holder.checkBox.setChecked(isSelected.get("卓越"));
			}
		}
		return convertView;
	}	
}
