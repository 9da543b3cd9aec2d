/*
 * Hosts the book-lookup tab: it starts on FindBookActivity, receives a scanned ISBN in
 * onActivityResult, and either runs a lookup or, when offline, saves the ISBN for later. A lookup
 * creates one shared BookInfo, starts a thread for a separate info task and one SiteBookPriceTask
 * thread per configured site, then polls BookInfo once a second from a Timer. Once every site has
 * reported and the id check passes, or 60 ticks have passed, the timer cancels itself. It then
 * hands the BookInfo to MessageHandler, which switches to BookInfoActivity; otherwise a dialog
 * explains the failure.
 */
package com.lorvetro.android.findbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.liucd.share.common.InfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabFindBookGroup extends BaseGroup {
	/**
	 * Bound to the looper of the thread running onCreate, so the timer thread routes dialogs and
	 * the activity switch through it.
	 */
	private Handler messageHandler;
	private Timer monitorTimer;
	private BookInfo bookInfo;
	private String isbn;
	private ProgressDialog progress;
	/**
	 * Counts one-second monitor ticks for the current lookup; 60 means about a minute, and it is
	 * reset to 0 whenever the lookup ends.
	 */
	public int timers = 0;
	public List<String[]> allBookSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);
		fillViews();
		Looper looper = Looper.myLooper();
		this.messageHandler = new MessageHandler(looper);
	}

	private void fillViews() {

		containerFlipper = (ViewFlipper) findViewById(R.tab.content);

		switchActivity("findBook", new Intent(this, FindBookActivity.class), -1, -1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				isbn = data.getStringExtra("SCAN_RESULT");
				if (InfoHelper.checkNetWork(this)) {
					try {
					if(ISBN.checkISBN(isbn)) {
						catchBookByIsbn(isbn);
						// An ISBN stored earlier while offline is dropped from the saved list once
						// its lookup has started.
						removeSavedISBN(isbn);
					}else {
						showDialog(this, "提示", "ISBN 不符合标准!");
					}
					}catch(Exception e) {
						e.printStackTrace();
					}

				}else {
					progress = new ProgressDialog(this);
					progress.setTitle(getString(R.string.title_about));
					progress.setIcon(R.drawable.launcher_icon);
					progress.setMessage("网络连接失败,ISBN自动存储...");
					progress.setCancelable(false);
					progress.show();

					// The notice closes after two seconds on a separate thread, so the UI thread
					// is never put to sleep.
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								progress.cancel();

							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
					SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
					String isbns = setting.getString(
							getResources().getString(R.string.isbnList), "");
					// Each saved code is followed by "|": a first save gives "111|", and a second
					// gives "111|222|". contains matches any substring, so a code found anywhere
					// in the string is not saved again and the method returns.
					if (isbns.equals("")) {
						isbns =isbn + "|";
					} else {
						if (isbns.contains(isbn)) {

							return;
						}
						isbns = isbns + isbn + "|";
					}
					Editor ed = setting.edit();
					ed.putString(getResources().getString(R.string.isbnList), isbns);
					ed.commit();
				}

			}
		}
	}
	/**
	 * Rewrites the list without entries equal to isbn: "111|222|" minus "111" becomes "222|", and
	 * removing the only entry stores "", which getISBNArray treats as nothing saved.
	 */
	private void removeSavedISBN(String isbn) {
		String[] isbnArray = getISBNArray();
		StringBuilder isbnBuilder = new StringBuilder();
		if (isbnArray != null && isbnArray.length > 0) {
			for(int i=0; i<isbnArray.length;i++) {
				if(!isbnArray[i].equals(isbn)) {
					isbnBuilder.append(isbnArray[i]).append("|");
				}
			}
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
			Editor ed = setting.edit();
			ed.putString(getResources().getString(R.string.isbnList), isbnBuilder.toString());
			ed.commit();
		} else {
			return;
		}
	}

	private void catchBookByIsbn(String isbn) {

		try {

			progress = new ProgressDialog(this);
			progress.setTitle(getString(R.string.title_about));
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");
			progress.setCancelable(false);
			progress.show();
			bookInfo = new BookInfo();
			// Starts at 0 because the monitor adds this count to the number of results.
			bookInfo.setErrorFlag(0);
			bookInfo.setIsbn(isbn);
			// DoubanPriceTask is not counted in allBookSite; the completion check below also waits
			// for it to set id 7, and its result is checked through getInfo.
			DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);
			Thread thread = new Thread(dTask);
			thread.start();
			allBookSite = new ArrayList<String[]>();
			Utils.addBookSite(allBookSite, getApplicationContext());
			if (allBookSite.size() > 0) {

				for (int i = 0; i < allBookSite.size(); i++) {

					SiteBookPriceTask task = new SiteBookPriceTask(
							allBookSite.get(i), isbn, bookInfo);
					Thread thread1 = new Thread(task);
					thread1.start();

				}
			}
			monitorTimer = new Timer();
			// The first tick comes after one second and then one per second, so the 60-tick limit
			// ends a lookup after about a minute.
			monitorTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {

					timers++;
					if (timers >= 60) {

						// On timeout, missing book info means a busy message; otherwise the
						// results gathered so far are shown.
						if (bookInfo.getInfo() == null
								|| bookInfo.getInfo().equals("")) {

							timers = 0;
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							messageHandler.post(new Runnable() {
								public void run() {
									showDialog(TabFindBookGroup.this, "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});

						} else {

							timers = 0;

							// Reached only on timeout, so fewer results than sites marks the set
							// as incomplete.
							if (bookInfo.getNetBookInfos().size() != allBookSite
									.size()) {

								bookInfo.setNotAll(false);
							}
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;


							Message message = Message.obtain();

							message.obj = bookInfo;

							messageHandler.sendMessage(message);

						}

					} else {

						// With 6 sites, 4 results and 2 errors the count is 6, so the lookup ends
						// once the id check also holds.
						int count = bookInfo.getErrorFlag()
								+ bookInfo.getNetBookInfos().size();
						if (count >= allBookSite.size() && bookInfo.getId() == 7) {
							timers = 0;

							if (bookInfo.getInfo() == null
									|| bookInfo.getInfo().equals("")) {

								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								messageHandler.post(new Runnable() {
									public void run() {
										showDialog(TabFindBookGroup.this, "提示", "查无此书！");
									}
								});
							} else {

								bookInfo.setNotAll(true);
								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								Message message = Message.obtain();

								message.obj = bookInfo;

								messageHandler.sendMessage(message);

							}

						}
					}

				}
			}, 1000, 1000);

		} catch (Exception e) {
			e.printStackTrace();
			// Closes the dialog opened above so a failed start does not leave it on screen.
			progress.cancel();
			Toast.makeText(this, "查询信息出错!", Toast.LENGTH_SHORT).show();
		}

	}



	/**
	 * Shows a one-button alert with the app title and icon; the button has no listener and only
	 * dismisses.
	 */
	private void showDialog(Context con, String title, String msg) {

		new AlertDialog.Builder(con).setTitle(getString(R.string.title_about)).setIcon(R.drawable.launcher_icon)
				.setMessage(msg).setPositiveButton("确定", null).create().show();
	}

	/**
	 * 读取已保存的ISBN存储数据
	 */
	private String[] getISBNArray() {

		String[] isbnArray = null;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		String isbns = setting.getString(
				getResources().getString(R.string.isbnList), "");
		if (isbns == null || isbns.equals("")) {

			return isbnArray;
		} else {

			// The trailing '|' is cut before splitting. When nothing is saved, null is returned
			// rather than an empty array, and removeSavedISBN checks for that.
			isbnArray = isbns.substring(0, isbns.length() - 1).split("\\|");
		}

		return isbnArray;
	}
	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// msg.obj carries the finished BookInfo, which is passed on to the book_info screen
			// with left-push animations.
			Intent bookinfoIntent = new Intent(TabFindBookGroup.this,
					BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo) msg.obj);
			switchActivity("book_info", bookinfoIntent,
					R.anim.push_left_in, R.anim.push_left_out);
		}
	}
}
