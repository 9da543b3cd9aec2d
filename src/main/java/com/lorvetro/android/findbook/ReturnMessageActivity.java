/*
 * Shows a two-row list inside a parent group activity and sends each tap to another screen after
 * checking the network. Row 0 starts LoginSplashActivity as an ordinary activity. Row 1 asks the
 * parent, cast to TabReturnMsgGroup, to swap CommentEmailActivity into its own view with slide
 * animations. Dialogs use the parent as context and the back key is passed to the parent
 * BaseGroup, so this activity only works when hosted by such a group.
 */
package com.lorvetro.android.findbook;

import android.app.AlertDialog;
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
 * 留言活动。
 */
public class ReturnMessageActivity extends ListActivity {

	/**
	 * 列表数据适配器。
	 */
	SimpleAdapter adapter;

	/**
	 * 列表显示数据模型。
	 */
	private List<Map<String, String>> mData;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msglist);

		mData = getData();
		// Each row binds its "msgTitle" value to the R.id.msgSetMsg view of the returnmsg layout.
		adapter = new SimpleAdapter(this, mData,
				R.layout.returnmsg, new String[] { "msgTitle" },
				new int[] { R.id.msgSetMsg });
		setListAdapter(adapter);
	}

	/**
	 * The order of the two maps fixes the positions 0 and 1 that onListItemClick branches on.
	 */
	private List<Map<String, String>> getData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();
		map.put("msgTitle", "反馈到新浪微博");
		list.add(map);

		map = new HashMap<String, String>();
		map.put("msgTitle", "反馈到邮箱");
		list.add(map);

		return list;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			// With no connection an alert is shown on the parent and the return skips navigation.
			if(!Utils.haveInternet(getParent())){  
                new AlertDialog.Builder(getParent()).setTitle(getString(R.string.title_about)).setIcon(R.drawable.launcher_icon)
                    .setMessage("网络连接失败，请检查网络设置！").setPositiveButton("确定", null).create().show();
                return;
            }  
			// Unlike row 1, this leaves the parent group by starting a separate activity.
			Intent toweibo = new Intent(this, LoginSplashActivity.class);
			startActivity(toweibo);
		}
		if (position == 1) {
			if(!Utils.haveInternet(getParent())){  
                new AlertDialog.Builder(getParent()).setTitle(getString(R.string.title_about)).setIcon(R.drawable.launcher_icon)
                    .setMessage("网络连接失败，请检查网络设置！").setPositiveButton("确定", null).create().show();
                return;
            } 
			
			Intent toemail = new Intent(this, CommentEmailActivity.class);
			((TabReturnMsgGroup) getParent()).switchActivity("toemail", toemail,
					R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The parent group decides what back does for the screens embedded in it.
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 获取当前的视图。
	 * @return BaseGroup
	 */
	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}
}
