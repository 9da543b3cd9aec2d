/*
 * Shows a checklist of seven store sites with each site's last measured response time, lets the
 * user tick which sites to use, and times how long each site takes to answer a fixed search when
 * the final row is tapped. onCreate loads stored times from the default SharedPreferences into a
 * BookInfo and hands it to getData, which sorts the entries and builds the listItem rows plus
 * isSelected from stored checkbox preferences. Tapping the last row starts one SiteTimeTask thread
 * per site, and each thread appends its result through getTimeFromSite to the shared netBookInfos
 * list. A one-second Timer polls that list and finishes once every site has reported or after 50
 * ticks. It then saves the times with saveSearchTime and posts the BookInfo to MessageHandler,
 * which rebuilds the rows on the UI thread; tapping any other row toggles and saves that site's
 * checkbox.
 */
package com.lorvetro.android.findbook;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestNetActivity extends ListActivity {

	/**
	 * Maps each site name to its checked state; getData replaces it on each call, and onCreate
	 * passes it to the MynetAdapter constructor.
	 */
	public Map<String, Boolean> isSelected;
	private ProgressDialog progress;
	private TextView txtView;
	private Timer monitorTimer;
	private Handler messageHandler;
	private ListView listViews;
	/**
	 * Number of one-second ticks in the current speed test; it is reset to 0 when the test ends.
	 */
	private int timers = 0;

	private MynetAdapter ada;

	private BookInfo bookInfo = new BookInfo();
	/**
	 * Per-site results; each speed test swaps in a synchronized list because several worker
	 * threads append to it at the same time.
	 */
	private List<NetBookInfo> netBookInfos = new ArrayList<NetBookInfo>();
	/**
	 * Row maps backing the adapter, keyed by "list_netsite" and "list_nettime"; the last row is
	 * the speed-test trigger.
	 */
	private List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	private Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * Slot k of the stored-times array in onCreate belongs to allSiteName[k], and the timeout
	 * check compares results against these names.
	 */
	public String[] allSiteName = { "当当", "京东", "文轩", "蔚蓝", "99", "卓越",
			"北发" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.testnetlist);

		txtView = (TextView) findViewById(R.id.list_title_nettime);
		
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		// An empty stored time for the first site means no test has been saved yet, so all seven
		// slots keep "0"; otherwise all seven stored times are read.
		String dangdang = setting.getString(getResources().getString(
				R.string.editdang), "");
		this.netBookInfos = new ArrayList<NetBookInfo>();
		// Every slot defaults to "0", which getData shows as a blank time.
		String[] allresult = new String[7];
		allresult[0] = allresult[1] = allresult[2] = allresult[3] = allresult[4] = allresult[5] = allresult[6] = "0";

		if (dangdang != null && !dangdang.equals("")) {
			String jingdong = setting.getString(getResources().getString(
					R.string.editjing), "");
			String jiujiu = setting.getString(getResources().getString(
					R.string.editjiu), "");
			String weilan = setting.getString(getResources().getString(
					R.string.editwei), "");
			String wenxuan = setting.getString(getResources().getString(
					R.string.editwen), "");
			String zhuoyue = setting.getString(getResources().getString(
					R.string.editzhuo), "");
			String beifa = setting.getString(getResources().getString(
					R.string.editbei), "");

			// The assignment order follows allSiteName rather than the order the keys were read
			// above, so each stored time lands on its own site's row.
			allresult[0] = dangdang;
			allresult[1] = jingdong;
			allresult[2] = wenxuan;
			allresult[3] = weilan;
			allresult[4] = jiujiu;
			allresult[5] = zhuoyue;
			allresult[6] = beifa;
		}

		// Builds one placeholder entry per site with an empty link and a "0.00" price; only the
		// name and the time reach the list.
		for (int k = 0; k < allSiteName.length; k++) {
			NetBookInfo netBookInfo = new NetBookInfo();
			netBookInfo.setBookHttp("");
			netBookInfo.setBookPrice("0.00");
			netBookInfo.setTestTime(allresult[k]);
			netBookInfo.setNetName(allSiteName[k]);
			netBookInfos.add(netBookInfo);
		}

		bookInfo.setNetBookInfos(netBookInfos);
		// "last" marks data loaded from preferences. This makes getData set the header label from
		// the stored times.
		bookInfo.setTitle("last");
		getData(bookInfo);

		// 生成适配器 数组 =》 ListItem
		ada = new MynetAdapter(this, listItem, isSelected);
		// 添加并且显示
		setListAdapter(ada);
		listViews = getListView();
		// Multiple-choice mode lets several sites stay checked at once.
		listViews.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The handler binds to the looper of the thread running onCreate, so handleMessage can
		// touch views even though the timer posts from its own thread.
		Looper looper = Looper.myLooper();
		messageHandler = new MessageHandler(looper);
	}

	/**
	 * Sorts the entries in place with ComparatorTime, then appends one row per entry and a
	 * trailing speed-test row to listItem. It does not clear listItem first, so callers that
	 * rebuild must clear it themselves.
	 */
	public void getData(BookInfo bookInfo) {
		// 生成动态数组，加入数据
		List<NetBookInfo> net = bookInfo.getNetBookInfos();
		if (net != null && net.size() > 0) {
			ComparatorTime comparator = new ComparatorTime();
			Collections.sort(net, comparator);
			
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// These defaults apply only when a key is unset: three sites start checked and the
			// other four start unchecked.
			boolean dangdang = settings.getBoolean(getResources().getString(R.string.cboxdang), true);
			boolean jingdong = settings.getBoolean(getResources().getString(R.string.cboxjing), true);
			boolean jiujiu = settings.getBoolean(getResources().getString(R.string.cboxjiu), false);
			boolean weilan = settings.getBoolean(getResources().getString(R.string.cboxwei), false);
			boolean wenxuan = settings.getBoolean(getResources().getString(R.string.cboxwen), false);
			boolean zhuoyue = settings.getBoolean(getResources().getString(R.string.cboxzhuo), true);
			boolean beifa = settings.getBoolean(getResources().getString(R.string.cboxbei), false);
			
			isSelected = new HashMap<String, Boolean>();
			for (int k = 0; k < net.size(); k++) {
				NetBookInfo netInfo = net.get(k);
				map = new HashMap<String, Object>();
				map.put("list_netsite", netInfo.getNetName());
				
				// Each pass overwrites the header, so the last entry after sorting decides the
				// text; when every entry is a "0" placeholder, the header stays blank.
				if (bookInfo.getTitle().equals("last")) {
					if(netInfo.getTestTime().equals("0")){
						txtView.setText("");
					}else{
						txtView.setText("上次查询时间");
					}
				} 				
				
				// "0" means never measured and shows blank. "100" is the timeout marker and shows
				// the over-50-seconds label. Any other value is seconds, such as "1.23".
				if(netInfo.getTestTime().equals("0")){
					map.put("list_nettime", "");
				}else if( netInfo.getTestTime().equals("100")){
					map.put("list_nettime", "超过50秒");
				}else{
					map.put("list_nettime", netInfo.getTestTime());
				}
				
				// A name outside these seven checks gets no isSelected entry.
				if (netInfo.getNetName().equals("当当")){
					if(dangdang){
						isSelected.put("当当", true);
					}else{
						isSelected.put("当当", false);
					}
				}
				if (netInfo.getNetName().equals("京东")){
					if(jingdong){
						isSelected.put("京东", true);
					}else{
						isSelected.put("京东", false);
					}
				}
				if (netInfo.getNetName().equals("99")){
					if(jiujiu){
						isSelected.put("99", true);
					}else{
						isSelected.put("99", false);
					}
				}
				if (netInfo.getNetName().equals("蔚蓝")){
					if(weilan){
						isSelected.put("蔚蓝", true);
					}else{
						isSelected.put("蔚蓝", false);
					}
				}
				if (netInfo.getNetName().equals("文轩")){
					if(wenxuan){
						isSelected.put("文轩", true);
					}else{
						isSelected.put("文轩", false);
					}
				}
				
				if (netInfo.getNetName().equals("卓越")){
					if(zhuoyue){
						isSelected.put("卓越", true);
					}else{
						isSelected.put("卓越", false);
					}
				}
				
				if (netInfo.getNetName().equals("北发")){
					if(beifa){
						isSelected.put("北发", true);
					}else{
						isSelected.put("北发", false);
					}
				}
				listItem.add(map);
			}
			
			// onListItemClick recognises the trailing row only by this label text in
			// "list_nettime".
			map = new HashMap<String, Object>();
			map.put("list_netsite", "");
			map.put("list_nettime", "测速");
			listItem.add(map);

		}
	}

	// 点击列表项的事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// This relies on the adapter storing a ViewHolder as each row view's tag.
		MynetAdapter.ViewHolder viewHolder = (MynetAdapter.ViewHolder) v
				.getTag();
		// The toggle runs for every row, including the speed-test row.
		viewHolder.checkBox.toggle();
		
		Map<String, Object> book = listItem.get(position);
		if (book.get("list_nettime").toString().equals("测速")) {
			// The connectivity check and the dialogs use the parent activity as their context.
			boolean netFlag = Utils.haveInternet(this.getParent());
			if(!netFlag){
				new AlertDialog.Builder(this.getParent())
				.setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon)
				.setMessage("网络连接失败，请检查网络设置！").setPositiveButton("确定", null)
				.create().show();
			}else{
				new AlertDialog.Builder(this.getParent())
				.setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon)
				.setMessage("确定要检测各网店获取数据时间吗？检测将消耗一定的流量！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Start a fresh list for the seven tasks to fill at once. bookInfo shares this
						// same list at the line below, so the timer sees each result as it arrives.
						netBookInfos = Collections.synchronizedList(new ArrayList<NetBookInfo>());
	
						progress = new ProgressDialog(TestNetActivity.this.getParent());
						progress.setTitle(getString(R.string.title_about));
						progress.setIcon(R.drawable.launcher_icon);
						progress.setMessage("正在测速，请耐心等待...");
						progress.show();
	
						// A fresh BookInfo means the timer reads only this run's results.
						bookInfo = new BookInfo();
						// 测试的网址
						String[] allWeb = { "http://searchb.dangdang.com/?key=",
								"http://search.360buy.com/Search?book=y&keyword=",
								"http://www.amazon.cn/s/ref=nb_sb_noss?url=search-alias%3Dstripbooks&field-keywords=",
								"http://search.wl.cn/search.aspx?q=",
								"http://search.winxuan.com/search?keyword=",
								"http://search.99read.com/Search/SearchByKeyword.aspx?q=",
								"http://book.beifabook.com/Product/BookDetail.aspx?Plucode=" };
	
						if ((allWeb != null && allWeb.length > 0)) {
							for (int i = 0; i < allWeb.length; i++) {
								Thread thread = null;
								// Every URL gets the same query appended, except the seventh,
								// which is switched to a shorter code below.
								String site = allWeb[i] + "9787121096402";
								// Indexes 0, 1 and 6 decode as gb2312 and indexes 2 to 5 as utf-8;
								// together they cover all seven indexes, so thread is assigned for
								// every entry of allWeb.
								if (i == 0 || i == 1 || i == 6) {
									if (i == 6)
										site = allWeb[i] + "712109640";
	
									SiteTimeTask task = new SiteTimeTask(
											site, "gb2312");
									thread = new Thread(task);
								}
								if (i == 2 || i == 3 || i == 4 || i == 5) {
									SiteTimeTask task = new SiteTimeTask(
											site, "utf-8");
									thread = new Thread(task);
								}
								// The threads are never joined; completion is noticed only by the
								// timer comparing the list size with allSiteName.length.
								thread.start();
							}
						}
						bookInfo.setNetBookInfos(netBookInfos);
	
						// The first tick comes after 1000 ms and then every 1000 ms on the Timer's
						// own background thread.
						monitorTimer = new Timer();
						monitorTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								timers = timers + 1;
								// The timeout branch is checked first, so at tick 50 it finishes
								// the test whether or not the last results have just arrived.
								if (timers >= 50) {
									timers = 0;
									List<String> allSites = new ArrayList<String>();
									// After 50 ticks, about 50 seconds, any site that has not
									// reported gets a "100" entry. getData shows that value as
									// "超过50秒", so every site still gets a row.
									if (bookInfo.getNetBookInfos().size() < allSiteName.length) {
										List<NetBookInfo> nets = bookInfo
												.getNetBookInfos();
										for (int k = 0; k < nets.size(); k++) {
											NetBookInfo net = nets.get(k);
											allSites.add(net.getNetName());
										}
	
										// 未返回结果的网店记为超时
										for (int k = 0; k < allSiteName.length; k++) {
											// Sites are matched by name. For example, if five
											// sites have reported by tick 50, the two missing
											// names each get a "100" entry, which brings the total
											// to seven.
											if (!allSites
													.contains(allSiteName[k])) {
												NetBookInfo n = new NetBookInfo();
												n.setBookHttp("");
												n.setBookPrice("");
												n.setTestTime("100");
												n.setNetName(allSiteName[k]);
												netBookInfos.add(n);
											}
										}
										bookInfo.setNetBookInfos(netBookInfos);
	
									}
	
									// The task cancels its own timer here, so no further ticks
									// follow the final one.
									progress.cancel();
									progress = null;
									monitorTimer.cancel();
									monitorTimer = null;
	
									// Times are saved before the screen update, and onCreate reads
									// them back on the next launch.
									saveSearchTime(bookInfo);
	
									// 更新界面
									Message message = Message.obtain();
									message.obj = bookInfo;
									messageHandler.sendMessage(message);
								} else if (bookInfo.getNetBookInfos().size() >= allSiteName.length) {
									timers = 0;
	
									progress.cancel();
									progress = null;
									monitorTimer.cancel();
									monitorTimer = null;
	
									saveSearchTime(bookInfo);
	
									// 更新界面
									Message message = Message.obtain();
									message.obj = bookInfo;
									messageHandler.sendMessage(message);
								}
							}
						}, 1000, 1000);
					}
				}).setNegativeButton("取消", null).show();
			}
		} else {
			// Records the new checked state in the adapter's static map, then saves it under the
			// matching preference key that getData reads on the next rebuild.
			MynetAdapter.isSelected.put(book.get("list_netsite").toString(), viewHolder.checkBox.isChecked());
			String webSite = book.get("list_netsite").toString();
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = settings.edit();
			
			if(webSite.equals("当当")){
				ed.putBoolean(getResources().getString(R.string.cboxdang), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("京东")){
				ed.putBoolean(getResources().getString(R.string.cboxjing), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("99")){
				ed.putBoolean(getResources().getString(R.string.cboxjiu), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("蔚蓝")){
				ed.putBoolean(getResources().getString(R.string.cboxwei), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("文轩")){
				ed.putBoolean(getResources().getString(R.string.cboxwen), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("卓越")){
				ed.putBoolean(getResources().getString(R.string.cboxzhuo), viewHolder.checkBox.isChecked());
			}
			if(webSite.equals("北发")){
				ed.putBoolean(getResources().getString(R.string.cboxbei), viewHolder.checkBox.isChecked());
			}
			// commit writes the edit before returning.
			ed.commit();
		}
	}

	/**
	 * Runs getTimeFromSite for one URL and encoding on its own thread.
	 */
	class SiteTimeTask implements Runnable, Serializable {
		private static final long serialVersionUID = 1L;

		private String site;
		private String encode;

		public SiteTimeTask(String site, String encode) {
			this.site = site;
			this.encode = encode;
		}

		public String getSite() {
			return site;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public String getEncode() {
			return encode;
		}

		public void setEncode(String encode) {
			this.encode = encode;
		}

		@Override
		public void run() {
			// A task reports its result only through getTimeFromSite appending to the shared
			// netBookInfos list.
			getTimeFromSite(site, encode);
		}
	}

	/**
	 * Writes each entry's time string under its site's preference key and skips names outside the
	 * seven. With a null or empty list it commits an empty edit.
	 */
	public void saveSearchTime(BookInfo bookInfo) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = setting.edit();

		List<NetBookInfo> net = bookInfo.getNetBookInfos();
		if (net != null && net.size() > 0) {

			for (int k = 0; k < net.size(); k++) {
				NetBookInfo netBook = net.get(k);
				
				if(netBook.getNetName().equals("当当")){
					ed.putString(getResources().getString(R.string.editdang), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("京东")){
					ed.putString(getResources().getString(R.string.editjing), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("文轩")){
					ed.putString(getResources().getString(R.string.editwen), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("卓越")){
					ed.putString(getResources().getString(R.string.editzhuo), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("99")){
					ed.putString(getResources().getString(R.string.editjiu), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("蔚蓝")){
					ed.putString(getResources().getString(R.string.editwei), netBook.getTestTime());
				}
				if(netBook.getNetName().equals("北发")){
					ed.putString(getResources().getString(R.string.editbei), netBook.getTestTime());
				}
			} 
		}
		ed.commit();
	}

	/**
	 * The entry starts with the "100" timeout marker, so any exception keeps it. The entry is
	 * appended exactly once, on either the success path or the failure path.
	 */
	public void getTimeFromSite(String site, String encode) {
		long beginTime = System.currentTimeMillis();

		NetBookInfo netBookInfo = new NetBookInfo();
		try {
			netBookInfo.setBookHttp("");
			netBookInfo.setBookPrice("0.00");
			netBookInfo.setTestTime("100");

			// The site name is chosen by which base URL the string contains.
			if (site.contains("http://searchb.dangdang.com/?key=")) {
				netBookInfo.setNetName("当当");
			}
			if (site.contains("http://search.360buy.com/Search?book=y&keyword=")) {
				netBookInfo.setNetName("京东");
			}
			if (site.contains("http://www.amazon.cn/s/ref=nb_sb_noss?url=search-alias%3Dstripbooks&field-keywords=")) {
				netBookInfo.setNetName("卓越");
			}
			if (site.contains("http://search.wl.cn/search.aspx?q=")) {
				netBookInfo.setNetName("蔚蓝");
			}
			if (site.contains("http://search.winxuan.com/search?keyword=")) {
				netBookInfo.setNetName("文轩");
			}
			if (site.contains("http://search.99read.com/Search/SearchByKeyword.aspx?q=")) {
				netBookInfo.setNetName("99");
			}
			if (site.contains("http://book.beifabook.com/Product/BookDetail.aspx?Plucode=")) {
				netBookInfo.setNetName("北发");
			}

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// 　http请求
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(site);
			InputStream inputStream = client.execute(request).getEntity()
					.getContent();

			// Reads the whole body in 512-byte chunks, so the measured time covers the full
			// download.
			byte[] sBuffer = new byte[512];
			int readBytes = 0;
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			inputStream.close();
			new String(content.toByteArray(), encode);

			long endTime = System.currentTimeMillis();

			// If the clock did not advance, the time stays at "100".
			if (endTime > beginTime) {
				// Milliseconds are turned into seconds and rounded half-up to two places from the
				// decimal string: 1234 ms becomes "1.23", and 1235 ms gives 1.235, which becomes
				// "1.24".
				double tTime = endTime - beginTime;
				tTime = tTime / 1000;
				BigDecimal bd = new BigDecimal(String.valueOf(tTime).trim());
				String tTimes = String.valueOf(bd.setScale(2,
						BigDecimal.ROUND_HALF_UP));
				netBookInfo.setTestTime(tTimes);
			}

			netBookInfos.add(netBookInfo);
		} catch (Exception e) {
			e.printStackTrace();
			// Failed sites are still appended, so the timer's size check can finish before the
			// 50-tick timeout.
			netBookInfos.add(netBookInfo);
		}
	}

	// 返回键交给父Activity处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes to the parent activity, which is cast to BaseGroup.
			return ((BaseGroup) this.getParent()).onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	// 获得当前的父Activity
	public BaseGroup getCurrentParent() {
		return (BaseGroup) this.getParent();
	}

	/**
	 * Runs on the looper passed in from onCreate and receives the finished BookInfo from the timer
	 * as msg.obj.
	 */
	class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// The header switches to the title_netTime resource because the rows now show fresh
			// results.
			txtView.setText(R.string.title_netTime);

			// getData appends to listItem, so the list is cleared first to avoid duplicate rows.
			listItem.clear();
			// 读取book对象
			getData((BookInfo) msg.obj);

			// The adapter is told to redraw from the refilled listItem.
			MynetAdapter sAdapter = (MynetAdapter) listViews.getAdapter();
			sAdapter.notifyDataSetChanged();
		}
	}

}
