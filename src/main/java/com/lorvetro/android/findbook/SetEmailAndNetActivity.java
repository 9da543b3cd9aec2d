/*
 * Shows a two-row settings menu inside a parent group and swaps the chosen screen into that group.
 * Row 0 opens FindBookSettings and row 1 opens TestNetActivity, both through
 * TabSetMsgGroup.switchActivity with slide animations. The back key goes to the parent BaseGroup,
 * so this activity must be hosted by one.
 */
package com.lorvetro.android.findbook;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置邮箱、网络Activity。
 */
public class SetEmailAndNetActivity extends ListActivity {

	/**
	 * 列表显示数据适配器。
	 */
	SimpleAdapter adapter;

	/**
	 * 列表显示数据模型。
	 */
	private List<Map<String, String>> mData;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setlist);

		// 初始化数据
		mData = getData();
		// Binds each row's "msgTitle" to the R.id.tosetmsgs view of the toset layout.
		adapter = new SimpleAdapter(this, mData, R.layout.toset,
				new String[] { "msgTitle" }, new int[] { R.id.tosetmsgs });
		setListAdapter(adapter);
	}

	/**
	 * 获取当前模型的数据。
	 * @return List
	 */
	private List<Map<String, String>> getData() {
		// List order sets the positions 0 and 1 that onListItemClick checks.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();

		map.put("msgTitle", "邮箱设置");
		list.add(map);

		map = new HashMap<String, String>();
		map.put("msgTitle", "网店设置");
		list.add(map);

		return list;
	}

	/**
	 * 列表元素点击事件，发件箱配置、网店配置。
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Both rows use the same id "tosetemailandnet", so the group gets that id whichever screen
		// is opened.
		if (position == 0) {
			
			// 发件箱配置
			Intent settingsIntent = new Intent(this, FindBookSettings.class);
			((TabSetMsgGroup) getParent()).switchActivity("tosetemailandnet",
					settingsIntent, R.anim.push_left_in, R.anim.push_left_out);
		}

		if (position == 1) {
			
			// 网店配置
			Intent bookinfoIntent = new Intent(this, TestNetActivity.class);
			((TabSetMsgGroup) getParent()).switchActivity("tosetemailandnet",
					bookinfoIntent, R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * 退出返回Activity。
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The parent group decides what back does.
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 获取当前模型View。
	 * @return BaseGroup
	 */
	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}
}
