/*
 * Shows a paged list of search results received as the "bookSummary" extra and loads the next page
 * when the user scrolls to the bottom. Each page is fetched on background threads, and the list is
 * then refreshed on the UI thread through myHandler. catchBookByIsbn starts one Douban task and
 * one price task per enabled site, all writing into a shared BookInfo. A one-second Timer polls
 * that BookInfo until every site has reported or about 50 seconds have passed. It then sends the
 * BookInfo to MessageHandler, which switches to the book-info screen, or it shows an error dialog.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.liucd.share.common.InfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BookSummaryActivity extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Each row map uses the keys bookImg, bookUrl, bookTitle, bookDesc and bookRating. The adapter
	 * reads this same list, so it must only be changed on the UI thread.
	 */
	private List<Map<String, String>> listItem = new ArrayList<Map<String, String>>();

	private ListView listView;

	private String searchText;

	private BookSummaryAdapter myAdapter;

	private Handler myHandler = new Handler();

	/**
	 * Index of the last visible row, footer included, as last reported by onScroll.
	 */
	private int lastItem = 0;

	/**
	 * The last page requested. onCreate takes it from the received summary, and the scroll handler
	 * increments it before each load.
	 */
	private int pageNo = 1;

	private int totalPage = 0;

	private View loadingView;

	private MainBookSummary mainBookSummary;

	private Handler messageHandler;

	private BookInfo bookInfo;

	private ProgressDialog progress = null;

	public List<String[]> allBookSite;

	private Timer monitorTimer;
	
	/**
	 * Counts the timer ticks since polling started, one per second; 50 ticks end the wait.
	 */
	public int timers = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksummary);
		mainBookSummary = (MainBookSummary) getIntent()
				.getSerializableExtra("bookSummary");
		searchText = mainBookSummary.getSearchText();
		parseListItemData(mainBookSummary.getBookSummaryList());
		listView = (ListView) findViewById(R.id.summary_listView);
		pageNo = mainBookSummary.getPage();
		totalPage = mainBookSummary.getPageCount();
		// The loading footer is created only when more pages exist, so loadingView stays null for
		// a single-page result.
		if (pageNo < totalPage) {
			loadingView = LayoutInflater.from(this).inflate(R.layout.loading,
					null);
			listView.addFooterView(loadingView);
		}
		myAdapter = new BookSummaryAdapter(getParent(), this, listItem,listView);
		listView.setAdapter(myAdapter);
		listView.setOnScrollListener(this);
		// Called from onCreate, so this is the UI thread's looper, and messages sent from the
		// timer thread are handled on the UI thread.
		Looper looper = Looper.myLooper();
		messageHandler = new MessageHandler(looper);
	}

	private void parseListItemData(List<BookSummary> bookSummaryList) {
		for (BookSummary bookSummary : bookSummaryList) {
			Map<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("bookImg", bookSummary.getBookImg());
			valueMap.put("bookUrl", bookSummary.getBookUrl());
			valueMap.put("bookTitle", bookSummary.getTitle());
			valueMap.put("bookDesc", bookSummary.getDesc());
			// Joins the rating number and the evaluate text with no separator between them.
			valueMap.put("bookRating", String.valueOf(bookSummary.getRatingNum())
					+ bookSummary.getEvaluate());
			listItem.add(valueMap);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the parent BaseGroup, which handles navigation between the child
		// screens.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}

	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a BookInfo; the timer sends the shared BookInfo once polling ends
			// with details found.
			Intent bookinfoIntent = new Intent(BookSummaryActivity.this,
					BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo) msg.obj);
			((TabFindBookGroup) getParent()).switchActivity("book_info",
					bookinfoIntent, R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with firstVisibleItem 10 and 6 visible rows, lastItem is 15.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// getCount includes the footer, so with 15 rows plus the footer this holds when index
			// 15, the footer, is the last one visible.
			if (lastItem == view.getCount() - 1) {
				// ListView列表已经拉到底端
				if (InfoHelper.checkNetWork(this)) {
					if (pageNo < totalPage) {
						// The footer may have been removed by an earlier load that came back
						// empty, so it is added again before the next page is requested.
						if (listView.getFooterViewsCount() <= 0) {
							listView.addFooterView(loadingView);
						}
						pageNo++;
						loadOtherBookSummary(pageNo);
					} else {
						if (listView.getFooterViewsCount() > 0)
							listView.removeFooterView(loadingView);
					}
					// Scrolls to the last row so the footer, and with it the loading view, stays
					// in sight.
					listView.setSelection(view.getCount() - 1);
				} else {
					Toast.makeText(getParent(), "网络连接失败，请检查网络设置！",
							Toast.LENGTH_LONG).show();
					listView.removeFooterView(loadingView);
				}
			}
		}
	}

	private void loadOtherBookSummary(int page) {
		// The search pages hold 15 results each, so page 3 asks for start=30.
		int pageLoad = (page - 1) * 15;
		final String url = "http://book.douban.com/subject_search?start="
				+ pageLoad + "&search_text=" + Uri.encode(searchText) + "&cat=1001";
		new Thread() {
			@Override
			public void run() {
				// A fresh MainBookSummary is filled by the task, and refreshAdapter later reads it
				// through the field.
				mainBookSummary = new MainBookSummary();
				BookSummaryTask bookSummaryTask = new BookSummaryTask(url,
						mainBookSummary);
				Thread thread = new Thread(bookSummaryTask);
				thread.start();
				// Loops on this thread until Utils.isAnyThreadWorking(thread) returns false, so
				// totalPage and the refresh only run after the task has filled mainBookSummary.
				while (true) {
					if (!Utils.isAnyThreadWorking(thread))
						break;
				}
				totalPage = mainBookSummary.getPageCount();
				// listItem is appended to on the main thread, through myHandler, where the adapter
				// reads it.
				myHandler.post(refreshAdapter);
			}
		}.start();
	}

	private Runnable refreshAdapter = new Runnable() {
		@Override
		public void run() {
			parseListItemData(mainBookSummary.getBookSummaryList());
			// The footer is dropped when the page returned no rows or pageNo has passed totalPage,
			// which ends further loading from the scroll handler.
			if (mainBookSummary.getBookSummaryList() == null
					|| mainBookSummary.getBookSummaryList().size() == 0
					|| pageNo > totalPage) {
				listView.removeFooterView(loadingView);
			}
			myAdapter.notifyDataSetChanged();
		}
	};


	private void catchBookByIsbn(String isbn) {

		try {
			progress =	new ProgressDialog(getParent());
			progress.setTitle(getString(R.string.title_about));
		    progress.setIcon(R.drawable.launcher_icon);
		    progress.setMessage("正在读取图书信息，请耐心等待...");
		    progress.setCancelable(false);
			progress.show();
			
			// errorFlag starts at 0 because the poller adds it to the result count.
			bookInfo = new BookInfo();
			bookInfo.setErrorFlag(0);
			bookInfo.setIsbn(isbn);
			DoubanPriceTask dTask= new DoubanPriceTask(isbn, bookInfo);
			new Thread(dTask).start();

			allBookSite = new ArrayList<String[]>();

			// Dangdang, JD, and the Amazon entry default to enabled, and the other sites to
			// disabled, when the preference is unset.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			boolean dangdang = settings.getBoolean(getResources().getString(R.string.cboxdang), true);
	        boolean jingdong = settings.getBoolean(getResources().getString(R.string.cboxjing), true);
	        boolean jiujiu= settings.getBoolean(getResources().getString(R.string.cboxjiu), false);
	        boolean weilan= settings.getBoolean(getResources().getString(R.string.cboxwei), false);
	        boolean wenxuan= settings.getBoolean(getResources().getString(R.string.cboxwen), false);
	        boolean zhuoyue= settings.getBoolean(getResources().getString(R.string.cboxzhuo), true);
	        boolean beifa= settings.getBoolean(getResources().getString(R.string.cboxbei), false);

			if (dangdang) {
				// Each entry pairs a site enum name with the charset passed to that site's task.
				String[] dang = {Utils.SiteEnum.DANGDANG.name(),"gb2312"};
				allBookSite.add(dang);
			}
			if (jingdong) {
				String[] jing = {Utils.SiteEnum.JINGDONG.name(),"gb2312"};
				allBookSite.add(jing);
			}
			if (jiujiu) {
				String[] jiu = {Utils.SiteEnum.JIUJIU.name(), "utf-8"};
				allBookSite.add(jiu);
			}
			if (weilan) {
				String[] wei = {Utils.SiteEnum.WL.name(), "utf-8"};
				allBookSite.add(wei);
			}
			if (wenxuan) {
				String[] wen = {Utils.SiteEnum.WINXUAN.name(), "utf-8"};
				allBookSite.add(wen);
			}
			if (zhuoyue) {
				String[] zhuo = {Utils.SiteEnum.AMAZON.name(), "utf-8"};
				allBookSite.add(zhuo);
			}
			if (beifa) {
				String[] bei = {Utils.SiteEnum.BEIFABOOK.name(),"gb2312"};
				allBookSite.add(bei);
			}

			// One thread per enabled site, all sharing the same bookInfo. If no site is enabled,
			// the count check below passes at once and only the Douban id check gates completion.
			if (allBookSite.size() > 0) {
				for (int i = 0; i < allBookSite.size(); i++) {
					SiteBookPriceTask task=new SiteBookPriceTask(allBookSite.get(i), isbn, bookInfo);
					new Thread(task).start();
				}
			}
			monitorTimer = new Timer();
			// The first tick comes after 1 second and later ticks every second, so timers reaches
			// 50 after about 50 seconds.
			monitorTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timers++;
					if (timers >= 50) {
						if (bookInfo.getInfo() != null
								&& !bookInfo.getInfo().equals("")) {
							// 已超时，但已获取得到图书信息
							timers = 0;
							// After a timeout, notAll becomes false when fewer results than sites
							// arrived, so errors also count as missing here.
							if (bookInfo.getNetBookInfos().size() != allBookSite.size()) {
								bookInfo.setNotAll(false);
							}
							// The dialog is cancelled and the timer stopped before anything is
							// handed off, so this branch runs only once.
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							Message message = Message.obtain();
							message.obj = bookInfo;
							messageHandler.sendMessage(message);
						} else {
							// 没有获取到图书信息
							timers = 0;
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							// The dialog is shown on the UI thread, not on the timer thread.
							messageHandler.post(new Runnable() {
								public void run() {
									showDialog(getParent(), "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});
						}
					} else {
						// Counts every site that reported, by result or error: with 3 sites, 1
						// error and 2 results, 3 >= 3 ends polling once Douban has set id 7.
						int count = bookInfo.getErrorFlag()
								+ bookInfo.getNetBookInfos().size();
						if (count >= allBookSite.size() && bookInfo.getId() == 7) {
							// 线程全部返回了结果
							timers = 0;
							if (bookInfo.getInfo() != null
									&& !bookInfo.getInfo().equals("")) {
								bookInfo.setNotAll(true);
								// 获取得到书籍信息
								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								Message message = Message.obtain();
								message.obj = bookInfo;
								messageHandler.sendMessage(message);

							} else {
								// 显示获取不到数据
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

		} catch (Exception e) {
			// Any exception while starting the lookup closes the progress dialog and shows a short
			// error toast.
			e.printStackTrace();
			progress.cancel();
			Toast.makeText(getParent(), "查询信息出错!", Toast.LENGTH_SHORT).show();
		}

	}

	private void showDialog(Context con, String title, String msg) {
		// The dialog has one button with no listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(con).setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon).setMessage(msg)
				.setPositiveButton("确定", null).create().show();
	}
}
