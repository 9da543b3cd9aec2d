/*
 * Builds the main screen: a five-button grid bar drives a TabHost of five tab activities, and a
 * software update check runs at start-up. When the network is up, initGlobal reads the installed
 * versionCode, then fetches version.xml to external storage on a worker thread and parses the
 * server version from it. If the server version is newer, the user can download the apk while a
 * notification and spinner show, and the package installer opens at the end. In every other case
 * showTips shows the startup dialogs, which depend on SharedPreferences flags. The static version
 * fields hold the state that these steps share.
 */
package com.lorvetro.android.findbook;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.liucd.share.common.InfoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoginSucActivity extends TabActivity {
	private GridView gvTopBar;
	private TextView topBarText;

	/**
	 * Static, so these values outlive one activity instance within the process; onCreate offers
	 * the update only when localVersion < serverVersion.
	 */
	public static float serverVersion = 0;//服务器版本号,取自version.xml
	public static float localVersion = 0;//当前版本.
	public static float preVersion = 0;//移动客户端前一次运行的版本号
	//升级服务器地址，系统属性findbook.update.server可改指
	static final String UPDATE_SERVER = System.getProperty("findbook.update.server", "http://203.0.113.10:28888/");

	/**
	 * Parallel arrays indexed by tab position; their length of 5 sets both the grid's column count
	 * and each button's width in fillViews.
	 */
	int[] imgIds = { R.drawable.tabone, R.drawable.tabtwo, R.drawable.tabthree, R.drawable.tabfour, R.drawable.tabfive };
	int[] strIds = { R.string.tabtext, R.string.tabtext, R.string.tabtext, R.string.tabtext, R.string.tabtext };
	int[] selResId = { R.drawable.tabonesel, R.drawable.tabtwosel, R.drawable.tabthreesel, R.drawable.tabfoursel,
			R.drawable.tabfivesel };

	private TabBtnAdapter topImgAdapter;
	private TabHost mHost;
	
	private NotificationManager nm;

	/**
	 * Created in onCreate before any showTips call, because showTips uses it as the dialog's view
	 * and reads its checked state in the button listener.
	 */
	private CheckBox checkBox;//自定义checkbox
	/**
	 * Created on the main thread, so runnables posted from the download threads run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Must be assigned before downFile runs, because downFile shows it at once and its thread
	 * cancels it when it ends.
	 */
	public ProgressDialog pBar;	// 定义下载进度条

	// 安装已下载的apk
	private final DialogInterface.OnClickListener openListener = new DialogInterface.OnClickListener() {
		// Opens the same /sdcard/BookRadar.apk path that downFile writes, with the apk MIME type
		// so the package installer handles it.
		public void onClick(DialogInterface dialog, int which) {
			Toast.makeText(LoginSucActivity.this, "下载完毕，开始安装", Toast.LENGTH_LONG).show();
			File file = new File("/sdcard/BookRadar.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_suc);

		// Order matters: switchTab(0) uses topImgAdapter and topBarText from fillViews, and it
		// selects by the tag that setupIntent registered.
		fillViews();
		setupIntent();
		switchTab(0);
		
		checkBox = new CheckBox(this);//自定义　checkbox
		checkBox.setText("下次启动不在提示！");//checkbox名称
		
		if (InfoHelper.checkNetWork(this)) {
			initGlobal();
			// Example: versionCode 5 with a server file that reads 6 shows the dialog. If the file
			// can't be read, serverVersion stays at the seed value 1, and any versionCode of 1 or
			// more skips to showTips.
			if(localVersion < serverVersion){		
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.title_about)+"软件升级")
				.setIcon(R.drawable.launcher_icon)
				.setMessage("发现新版本,建议立即更新使用.")
				.setPositiveButton("更新", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showNotification();
								
								pBar = new ProgressDialog(LoginSucActivity.this);    // 下载时显示的进度框
								pBar.setTitle("正在下载");
								pBar.setIcon(R.drawable.launcher_icon);
								pBar.setMessage("请稍候...");		
								pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);//圆形旋转条
								// showNotification has already set nm by this point, and the
								// failure paths in downFile and down() cancel the notification
								// through nm.
								downFile(UPDATE_SERVER + "BookRadar.apk");
							}
						}).setNeutralButton("暂不更新", new DialogInterface.OnClickListener() {//自定义按钮
							public void onClick(DialogInterface dialog, int which) {
								showTips();								
							}
						});					
				alert.create().show();
			}else{
				showTips();				
			}			
		}else{
			showTips();
			Toast.makeText(LoginSucActivity.this, "网络连接失败，请检查网络设置！", Toast.LENGTH_LONG).show();
		}		
	}
	
	public void showTips(){
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(LoginSucActivity.this);
		preVersion = setting.getFloat(getResources().getString(R.string.preVersion), 0);
		// Example: a stored preVersion of 4 with an installed versionCode of 5 counts as an
		// upgrade. The clear then removes every key, so both dialogs show again, and the next
		// start with network records 5 as preVersion.
		if (preVersion == 0 || localVersion > preVersion) {   // 首次运行或者版本升级后
			clearPreferences();
		}
		
		// A missing key defaults to true, so the permission prompt shows until the user ticks the
		// checkbox and confirms.
		boolean tips = setting.getBoolean(getResources().getString(R.string.notTip),
				true);
		if (tips) {
			new AlertDialog.Builder(this)
					.setMessage(
							"欢迎使用绿色版BookRadar图书比价，比价查询过程将产生一定的流量，是否允许应用程序建立连接？")
					.setTitle(getString(R.string.title_about)).setIcon(
							R.drawable.launcher_icon).setView(checkBox)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only a confirm with the box ticked stores false; an unticked
									// confirm leaves the prompt to show on the next start.
									if (checkBox.isChecked()) {
										SharedPreferences setting = PreferenceManager
												.getDefaultSharedPreferences(LoginSucActivity.this);
										SharedPreferences.Editor ed = setting.edit();
										ed.putBoolean(getResources().getString(
												R.string.notTip), false);
										ed.commit();
									}
									dialog.cancel();
								}
							}).setNegativeButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		}
		
		// This dialog has no buttons, so cancelling it (for example with the back key) is what
		// stores false and stops it from showing again.
		boolean updateTip = setting.getBoolean(getResources().getString(R.string.updateTip), true);
		if (updateTip) {
			new AlertDialog.Builder(this)
					.setMessage(
							"V1.3.2更新内容：" +
							"\n   1.修复上传比价结果重复问题" +
							"\n   2.修复无内存卡时出现的错误" +
							"\n   3.修复发送邮件出现的错误" +
							"\n   4.更改系统反馈邮箱地址：feedback@mail.example" +
							"\n   5.解决”我的书架“滑动查看，无法响应点击事件问题")
					.setTitle(getString(R.string.title_about)).setIcon(
							R.drawable.launcher_icon)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(LoginSucActivity.this);
								       		
							SharedPreferences.Editor ed = setting.edit();
							ed.putBoolean(getResources().getString(R.string.updateTip),false);
							ed.commit();
						}
					})              
					.show();
		}
	}
	
	// 显示Notification
    protected void showNotification() {
		// 定义Notification的各种属性
		CharSequence from = "BookRadar";                    //通知标题
		CharSequence message = "BookRadar is updating...";  //下载提示说明
		// Tapping the notification reopens this activity through the PendingIntent.
		Intent intent = new Intent(LoginSucActivity.this, LoginSucActivity.class);    //主窗方向
		PendingIntent contentIntent = PendingIntent.getActivity(LoginSucActivity.this,
			0,													//区分不同的PendingIntent
			intent, 0);
		
		Notification notif = new Notification(android.R.drawable.stat_sys_download,
			"BookRadar is updating...", System.currentTimeMillis());

		// 指定Notification的Intent和stringId
		notif.setLatestEventInfo(this, from, message, contentIntent);
		// 取得NotificationManager对象
		nm = (NotificationManager) this.getSystemService(
				NOTIFICATION_SERVICE);
		
		//发出状态通知.
		nm.notify(R.string.app_name, notif);
	}
    
	public void initGlobal()
	{
		try {
			// The integer versionCode is widened to float so it can be compared with the parsed
			// server version.
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			//第一次运行，将运行的版本号记录下来，以备后用.
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(LoginSucActivity.this);
			// The value is written only while the stored one is 0, so an existing preVersion is
			// kept until showTips clears preferences after an upgrade.
			if(setting.getFloat(getResources().getString(R.string.preVersion), 0) == 0)
			{
				SharedPreferences.Editor ed = setting.edit();
				ed.putFloat(getResources().getString(R.string.preVersion),localVersion);
				ed.commit();
			}
			//获得各个XML文件的数据
			serverVersion = 1;
			version(UPDATE_SERVER + "version.xml");     //读取版本号
			readXML();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	//从网络拿到version.xml文件
	public void version(final String url){
		// The network call runs off the UI thread; the join below then blocks the caller until the
		// file is written or the wait times out.
		Thread download = new Thread() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					try {
						response = client.execute(get);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {

							File file = new File(Environment
									.getExternalStorageDirectory()
									+ "/BRadarversion.xml");

							fileOutputStream = new FileOutputStream(file);
							try {
								byte[] buf = new byte[1024];
								int ch = -1;
								// Copies in 1024-byte chunks until read returns -1 at the end of
								// the stream.
								while ((ch = is.read(buf)) != -1) {
									fileOutputStream.write(buf, 0, ch);
								}
							} finally {
								is.close();
								fileOutputStream.close();
							}
						}
						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		download.start();
		// readXML reads the file this thread writes, so the check waits for it, at most five
		// seconds, rather than read the file an earlier start fetched.
		try {
			download.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//读version.xml里面的数据
	void readXML() {		
		//读取version.xml的数据
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance(); 		
			//得到DOM解析器的工厂实例 
			dbf.setExpandEntityReferences(false);
			DocumentBuilder docBuilder;
			docBuilder = dbf.newDocumentBuilder();
					
			//读取BRadarversion.xml文件的数据
			File f = new File(Environment
					.getExternalStorageDirectory()
					+ "/BRadarversion.xml");
			InputStream is = new FileInputStream(f);
		
			Document doc = docBuilder.parse(is); 
			is.close();
			Element root = doc.getDocumentElement();
			//获得文档树中所有Versions节点
			NodeList nodeList = root.getElementsByTagName("Versions");
			// Only the first Versions element counts. If none exists, the null dereference or a
			// NumberFormatException from the parse reaches initGlobal's catch, and serverVersion
			// keeps its current value.
			Element nd = (Element) nodeList.item(0);
			//获得第一个结点的第一个子元素，即文本节点所对应的值
			String s=nd.getChildNodes().item(0).getNodeValue().toString();
			serverVersion = Float.parseFloat(s);
		}catch (IOException ioe){
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {			
		}
	}	
		
	void downFile(final String url){
		// Shown on the UI thread before the worker starts; the worker's end paths cancel it.
		pBar.show();	// 显示进度条
		new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File("/sdcard/BookRadar.apk");
						fileOutputStream = new FileOutputStream(file);
						try {
							byte[] buf = new byte[1024];
							int ch = -1;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
							}
						} finally {
							is.close();
							fileOutputStream.close();
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Reached only after the whole body has been written; down() moves the install
					// step to the UI thread.
					down();
				} catch (ClientProtocolException e) {
					// Each failure path dismisses the spinner and the notification, then posts the
					// toast through handler so it runs on the UI thread.
					pBar.cancel();
					nm.cancel(R.string.app_name);// 下载失败，取消掉这个通知
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(LoginSucActivity.this, "网络原因，请稍后再试", Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				} catch (IOException e) {
					pBar.cancel();
					nm.cancel(R.string.app_name);// 下载失败，取消掉这个通知
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(LoginSucActivity.this, "网络原因，请稍后再试", Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}					
			}
		}.start();		
	}
	
	void down(){
		// Posted through handler because this is called from the download thread, while the
		// dialog, the notification and startActivity work on the UI thread.
		handler.post(new Runnable() { 
             public void run() { 
                 nm.cancel(R.string.app_name);// 取消掉这个通知
             	 pBar.cancel();	// 关闭ProgressDialog
                 File file = new File("/sdcard/BookRadar.apk");                           
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
				startActivity(intent);
			}
        });
	}
	
	void clearPreferences(){		
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(LoginSucActivity.this);
		SharedPreferences.Editor ed = setting.edit();
		// clear removes every key, including preVersion, notTip and updateTip, not only the tip
		// flags.
		ed.clear();
		ed.commit();
	}
	
	private void fillViews() {
		topBarText = (TextView) findViewById(R.id.topBarText);
		gvTopBar = (GridView) findViewById(R.tab.gridview);
		gvTopBar.setNumColumns(imgIds.length);
		gvTopBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// 设置 GridView 的排列方式为如何居中
		gvTopBar.setGravity(Gravity.CENTER);
		gvTopBar.setVerticalSpacing(0);

		// Example: a 480-pixel-wide, 800-pixel-high display gives buttons 480/5 = 96 pixels wide
		// and (int)(800*0.07) = 56 pixels high.
		int width = this.getWindowManager().getDefaultDisplay().getWidth()
				/ imgIds.length;
		int height = (int) (this.getWindowManager().getDefaultDisplay().getHeight() * 0.07);
		topImgAdapter = new TabBtnAdapter(this, imgIds, width,
				height,
				selResId, strIds);
		gvTopBar.setAdapter(topImgAdapter);
		gvTopBar.setOnItemClickListener(new ItemClickEvent());
	}

	// 为每一个Tab按钮设置文字和内容
	private void setupIntent() {
		mHost = this.getTabHost();

		// The tags "tabOne" to "tabFive" must match the strings in switchTab, which selects tabs
		// only by tag.
		mHost.addTab(buildTabSpec("tabOne", R.string.tabOne,
				new Intent(this, TabFindBookGroup.class)));
		// FLAG_ACTIVITY_CLEAR_TOP is set only on the second tab's intent.
		mHost.addTab(buildTabSpec("tabTwo", R.string.tabTwo,
				new Intent(this, TabBookListGroup.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mHost.addTab(buildTabSpec("tabThree", R.string.tabThree,
				new Intent(this, TabSetMsgGroup.class)));
		mHost.addTab(buildTabSpec("tabFour", R.string.tabFour,
				new Intent(this, TabReturnMsgGroup.class)));
		mHost.addTab(buildTabSpec("tabFive", R.string.tabFive,
				new Intent(this, TabHelpMsgGroup.class)));
	}

	// 为每一个TabSpec设置文字和内容
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel,
			final Intent content) {
		return this.mHost.newTabSpec(tag).setIndicator(getString(resLabel))
				.setContent(content);
	}

	/**
	 * The grid position equals the tab index, because the adapter's buttons come from imgIds in
	 * the same order as setupIntent adds the tabs.
	 */
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switchTab(position); // 切换
		}
	}

	void switchTab(int curInt) {
		topImgAdapter.setFocus(curInt); // 点亮按钮

		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// getCurrentFocus can be null when no view has focus, and then there is no window token to
		// hide the keyboard from.
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Positions outside 0 to 4 only highlight the button and hide the keyboard; the title and
		// the current tab stay unchanged.
		switch (curInt) {
		case 0:
			topBarText.setText(R.string.tabOne);
			mHost.setCurrentTabByTag("tabOne");
			break;
		case 1:
			topBarText.setText(R.string.tabTwo);
			mHost.setCurrentTabByTag("tabTwo");
			break;
		case 2:
			topBarText.setText(R.string.tabThree);
			mHost.setCurrentTabByTag("tabThree");
			break;
		case 3:
			topBarText.setText(R.string.tabFour);
			mHost.setCurrentTabByTag("tabFour");
			break;
		case 4:
			topBarText.setText(R.string.tabFive);
			mHost.setCurrentTabByTag("tabFive");
			break;
		}
	}
}
