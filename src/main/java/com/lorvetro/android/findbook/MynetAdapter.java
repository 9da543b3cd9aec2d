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
	
	public static class ViewHolder {
		public CheckBox ch1;
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
	}
	
	public MynetAdapter(Context context, List<Map<String, Object>> list,
			Map<String, Boolean> isSelected) {
		this.context = context;
		this.list = list;
		MynetAdapter.isSelected = isSelected;
		mInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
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
			
			holder.textView1 = (TextView) convertView.findViewById(R.id.list_netSite);
			holder.textView2 = (TextView) convertView.findViewById(R.id.list_netTime);
			holder.textView3 = (TextView) convertView.findViewById(R.id.test_nettime); 
			holder.ch1= (CheckBox) convertView.findViewById(R.id.checkstatus);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();		
		} 
		
		Map<String, Object> book = list.get(position);
		
		holder.textView1.setText(book.get("list_netsite").toString());
		holder.textView2.setText(book.get("list_nettime").toString());

		if (book.get("list_nettime").toString().equals("测速")) {
			holder.ch1.setVisibility(View.GONE);
			holder.textView3.setVisibility(View.VISIBLE);
			holder.textView3.setText("测速");
		} else {
			holder.ch1.setVisibility(View.VISIBLE);
			holder.textView3.setVisibility(View.GONE);
			if (book.get("list_netsite").toString().equals("当当")) {			
				holder.ch1.setChecked(isSelected.get("当当"));
			}
			if (book.get("list_netsite").toString().equals("京东")) {
				holder.ch1.setChecked(isSelected.get("京东"));
			}
			if (book.get("list_netsite").toString().equals("99")) {
				holder.ch1.setChecked(isSelected.get("99"));
			}
			if (book.get("list_netsite").toString().equals("蔚蓝")) {
				holder.ch1.setChecked(isSelected.get("蔚蓝"));
			}
			if (book.get("list_netsite").toString().equals("文轩")) {
				holder.ch1.setChecked(isSelected.get("文轩"));
			}
			if (book.get("list_netsite").toString().equals("北发")) {
				holder.ch1.setChecked(isSelected.get("北发"));
			}
			if (book.get("list_netsite").toString().equals("卓越")) {
				holder.ch1.setChecked(isSelected.get("卓越"));
			}
		}
		return convertView;
	}	
}
