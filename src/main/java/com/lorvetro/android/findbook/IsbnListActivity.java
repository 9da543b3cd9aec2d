/*
 * Shows the books passed in the intent as an ISBNListBean, turning each book's info text into a
 * display row for BookListAdapter. Tapping a row starts one price-query thread per site enabled in
 * the default shared preferences, drops that ISBN from the saved list and shows a progress dialog
 * that cannot be cancelled. A one-second Timer then polls the shared BookInfo until every site has
 * answered or about 50 seconds pass. It then hands the book to MessageHandler, which switches the
 * parent TabBookListGroup to BookInfoActivity, or posts an alert instead.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IsbnListActivity extends Activity {
	/**
	 * One row per book, built by getData, with the keys "isbn", "bookDetail" and, when a picture
	 * link exists, "bookImg".
	 */
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private ListView isbnListView;
	private Handler messageHandler;
	private BookListAdapter bookRackAdapter;
	private ProgressDialog progress;
	private Timer monitorTimer;
	/**
	 * Scratch value that getData resets to "0.00" for each book before parsing that book's price.
	 */
	private String realPrice = "0.00";
	private ISBNListBean isbnListBean;

	/**
	 * Each entry is {site enum name, page charset}; its size is how many answers the monitor timer
	 * waits for.
	 */
	public List<String[]> allBookSite;

	/**
	 * Counts monitor ticks, one per second; it is set back to 0 whenever monitoring ends so the
	 * next tap starts from zero.
	 */
	public int timers = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isbnlistsearcher);

		// getData reads this bean's list straight away, so the activity depends on the "isbnBooks"
		// extra being present.
		isbnListBean = (ISBNListBean) getIntent().getSerializableExtra(
				"isbnBooks");

		mData = getData();
		isbnListView = (ListView) findViewById(R.id.isbnList_listView);
		bookRackAdapter = new BookListAdapter(getParent(), this, mData,
				isbnListView);
		isbnListView.setAdapter(bookRackAdapter);

		isbnListView.setOnItemClickListener(isbnItemClickListener);
		bookRackAdapter.notifyDataSetChanged();

		Looper looper = Looper.myLooper();
		// The handler is bound to the looper of the thread running onCreate, so messages sent from
		// the timer thread are handled there.
		messageHandler = new MessageHandler(looper);
	}

	/**
	 * 从已保存的ISBN列表中移除点击的书
	 * 
	 * @param isbn
	 *            要移除的ISBN
	 */
	private void removeSavedISBN(String isbn) {
		// Rebuilds the stored string with a "|" after each kept ISBN, the same format getISBNArray
		// parses: "111|222|" minus "222" gives "111|". Nothing is written when no list is saved.
		String[] isbnArray = getISBNArray();
		StringBuilder isbnBuilder = new StringBuilder();

		if (isbnArray != null && isbnArray.length > 0) {
			for (int i = 0; i < isbnArray.length; i++) {
				if (!isbnArray[i].equals(isbn)) {
					isbnBuilder.append(isbnArray[i]).append("|");
				}
			}

			// 保存ISBN
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = setting.edit();
			ed.putString(getResources().getString(R.string.isbnList),
					isbnBuilder.toString());
			ed.commit();
		}
	}

	/**
	 * 获取所有的保存的ISBN
	 */
	private String[] getISBNArray() {
		String[] isbnArray = null;
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		String isbns = setting.getString(
				getResources().getString(R.string.isbnList), "");
		if (isbns != null && !isbns.equals("")) {
			// Drops the trailing separator, then splits on a literal pipe, escaped because split
			// takes a regex: "111|222|" gives ["111", "222"]. Returns null when nothing is saved.
			isbnArray = isbns.substring(0, (isbns.length() - 1)).split("\\|");
		}

		return isbnArray;
	}

	public AdapterView.OnItemClickListener isbnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// Rows come from the same list in the same order, so the clicked position picks
				// the matching book.
				BookInfo bookInfo = isbnListBean.getList().get(position);
				if (bookInfo != null) {
					catchBook(bookInfo);
					removeSavedISBN(bookInfo.getIsbn());
				} else {
					Toast.makeText(getParent(), "未获得图书", Toast.LENGTH_LONG)
							.show();
				}

			} catch (Exception e) {
				// Any failure here is only printed and the tap does nothing further.
				e.printStackTrace();
			}
		}
	};

	private void catchBook(final BookInfo bookInfo) {

		progress = new ProgressDialog(getParent());
		progress.setTitle(getString(R.string.title_about));
		progress.setIcon(R.drawable.launcher_icon);
		progress.setMessage("正在读取图书信息，请耐心等待...");
		progress.setCancelable(false);
		progress.show();

		// Reset because the timer adds this flag to the number of collected site results to decide
		// when every site has answered.
		bookInfo.setErrorFlag(0);
		allBookSite = new ArrayList<String[]>();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Dangdang, Jingdong and the Amazon entry default to on and the rest to off; with all of
		// them off no thread starts and only the timeout can end the wait.
		boolean dangdang = settings.getBoolean(
				getResources().getString(R.string.cboxdang), true);
		boolean jingdong = settings.getBoolean(
				getResources().getString(R.string.cboxjing), true);
		boolean jiujiu = settings.getBoolean(
				getResources().getString(R.string.cboxjiu), false);
		boolean weilan = settings.getBoolean(
				getResources().getString(R.string.cboxwei), false);
		boolean wenxuan = settings.getBoolean(
				getResources().getString(R.string.cboxwen), false);
		boolean zhuoyue = settings.getBoolean(
				getResources().getString(R.string.cboxzhuo), true);
		boolean beifa = settings.getBoolean(
				getResources().getString(R.string.cboxbei), false);
		if (dangdang) {
			String[] dang = new String[] { Utils.SiteEnum.DANGDANG.name(), "gb2312" };
			allBookSite.add(dang);
		}
		if (jingdong) {
			String[] jing = new String[] { Utils.SiteEnum.JINGDONG.name(), "gb2312" };
			allBookSite.add(jing);
		}
		if (jiujiu) {
			String[] jiu = new String[] { Utils.SiteEnum.JIUJIU.name(), "utf-8" };
			allBookSite.add(jiu);
		}
		if (weilan) {
			String[] wei = new String[] { Utils.SiteEnum.WL.name(), "utf-8" };
			allBookSite.add(wei);
		}
		if (wenxuan) {
			String[] wen = new String[] { Utils.SiteEnum.WINXUAN.name(), "utf-8" };
			allBookSite.add(wen);
		}
		if (zhuoyue) {
			String[] zhuo = new String[] { Utils.SiteEnum.AMAZON.name(), "utf-8" };
			allBookSite.add(zhuo);
		}
		if (beifa) {
			String[] bei = new String[] { Utils.SiteEnum.BEIFABOOK.name(), "gb2312" };
			allBookSite.add(bei);
		}

		// 为每个选中的网站启动一个查询线程
		if (allBookSite.size() > 0) {
			for (int i = 0; i < allBookSite.size(); i++) {
				SiteBookPriceTask task = new SiteBookPriceTask(
						allBookSite.get(i), bookInfo.getIsbn(), bookInfo);
				new Thread(task).start();
			}
		}

		monitorTimer = new Timer();
		// The first run comes after one second, then it repeats each second on the Timer's own
		// thread.
		monitorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timers++;
				// After 50 ticks, if info text exists the book is delivered anyway, with notAll
				// set false when fewer results arrived than sites were queried.
				if (timers >= 50) {
					if (bookInfo.getInfo() != null
							&& !bookInfo.getInfo().equals("")) {
						timers = 0;
						// 超时且未收到全部网站的结果
						if (bookInfo.getNetBookInfos().size() != allBookSite
								.size()) {
							bookInfo.setNotAll(false);
						}
						progress.cancel();
						progress = null;
						monitorTimer.cancel();
						monitorTimer = null;
						// The book goes to MessageHandler, which opens the detail screen on the
						// handler's thread.
						Message message = Message.obtain();

						message.obj = bookInfo;
						messageHandler.sendMessage(message);

					} else {
						timers = 0;
						progress.cancel();
						progress = null;
						monitorTimer.cancel();
						monitorTimer = null;
						// This runs on the timer thread, so the dialog is shown on the UI thread.
						messageHandler.post(new Runnable() {
							public void run() {
								showDialog(getParent(), "提示", "当前网络繁忙，请稍后再尝试！");
							}
						});
					}
				} else {
					// For example, with 3 sites, 1 error plus 2 results gives 3, so monitoring
					// stops before the timeout.
					int count = bookInfo.getErrorFlag()
							+ bookInfo.getNetBookInfos().size();
					if (count >= allBookSite.size()) {
						timers = 0;
						// Every site answered, but with no info text the book is reported as not
						// found.
						if (bookInfo.getInfo() != null
								&& !bookInfo.getInfo().equals("")) {
							bookInfo.setNotAll(true);
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							Message message = Message.obtain();

							message.obj = bookInfo;
							messageHandler.sendMessage(message);

						} else {
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							messageHandler.post(new Runnable() {
								public void run() {
									showDialog(getParent(), "提示", "查无此书！");
								}
							});
						}
					}

				}

			}

		}, 1000, 1000);
	}

	/**
	 * Each label is found by text and its value runs up to the next newline; the substring offsets
	 * equal the label lengths, 5 for "价格 : ", 6 for "出版社 : " and 7 for "出版时间 : ". "价格 : 39.00元\n"
	 * gives "39.00", shown as "39.00元".
	 */
	private List<Map<String, String>> getData() {
		List<BookInfo> books = isbnListBean.getList();

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (BookInfo book : books) {
			Map<String, String> map = new HashMap<String, String>();
			String bookInfo = book.getInfo();
			map.put("isbn", book.getIsbn());
			realPrice = "0.00";
			if (bookInfo != null && !bookInfo.equals("")) {
				String fromLabel;

				if (bookInfo.contains("价格 : ")) {
					fromLabel = bookInfo.substring(bookInfo.indexOf("价格 : "),
							bookInfo.length());
					realPrice = fromLabel.substring(5, fromLabel.indexOf("\n"));
					if (realPrice.contains("元")) {
						realPrice = realPrice.substring(0,
								realPrice.indexOf("元"));
					}
				}

				String author = "";
				if (bookInfo.contains("作者 : ")) {
					fromLabel = bookInfo.substring(bookInfo.indexOf("作者 : "),
							bookInfo.length());
					author = fromLabel.substring(5, fromLabel.indexOf("\n"));
				}

				if (bookInfo.contains("图片链接 : ")) {
					fromLabel = bookInfo.substring(bookInfo.indexOf("图片链接 : "),
							bookInfo.length());
					// The picture link has no newline cut, so it runs to the end of the info text.
					String realPic = fromLabel.substring(7, fromLabel.length());
					map.put("bookImg", realPic);
				}

				String bookVersion = "";
				if (bookInfo.contains("出版社 : ")) {
					bookVersion = bookInfo.substring(
							bookInfo.indexOf("出版社 : "), bookInfo.length());
					bookVersion = bookVersion.substring(6,
							bookVersion.indexOf("\n"));

				}

				String pubDate = "";

				if (bookInfo.contains("出版时间 : ")) {
					pubDate = bookInfo.substring(bookInfo.indexOf("出版时间 : "),
							bookInfo.length());

					pubDate = pubDate.substring(7, pubDate.indexOf("\n"));
				}

				String rPrice = realPrice + "元";
				// The price still at "0.00" means no price label was found, so the price field is
				// left blank.
				if (realPrice.equals("0.00")) {
					realPrice = "";
					rPrice = "";
				}
				// Non-numeric price text is shown as it stands, and realPrice goes back to "0.00".
				if (!Utils.isNumeric(realPrice)) {
					rPrice = realPrice;
					realPrice = "0.00";
				}

				String bookDetail = "书名：" + book.getTitle() + "\n" + "作者："
						+ author + "\n定价：" + rPrice + "\nISBN：" + book.getIsbn()
						+ "\n出版社：" + bookVersion + "\n出版时间 : " + pubDate;
				map.put("bookDetail", bookDetail);
			} else {
				// Books without info text get this fixed line and no image entry.
				map.put("bookDetail", "无豆瓣详情");
			}
			list.add(map);
		}

		return list;
	}

	/**
	 * 将后退事件交给父级处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This activity runs inside a BaseGroup parent, which decides what Back does.
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}

	/**
	 * 显示消息提示对话框
	 */
	private void showDialog(Context con, String title, String msg) {
		// Always uses the about title and the launcher icon; the OK button has no listener, so it
		// only closes the dialog.
		new AlertDialog.Builder(con)
				.setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon).setMessage(msg)
				.setPositiveButton("确定", null).create().show();
	}

	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the BookInfo sent by the monitor timer; the parent tab group swaps in the
			// "book_info" screen with a push-left animation.
			Intent bookinfoIntent = new Intent(IsbnListActivity.this,
					BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo) msg.obj);
			((TabBookListGroup) getParent()).switchActivity("book_info", bookinfoIntent, R.anim.push_left_in, R.anim.push_left_out);
		}

	}
}
