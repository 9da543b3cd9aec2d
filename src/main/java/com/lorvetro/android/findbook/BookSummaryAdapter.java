/*
 * Binds a list of book-summary maps to list rows and turns the two links in each row into network
 * lookups by ISBN. getView fills each row from its map and loads the cover through
 * AsyncImageLoader. The row's detail and price click handlers take an ISBN from the book URL and
 * call catchBookDetailByIsbn or catchBookByIsbn. Those methods start worker threads that fill one
 * shared BookInfo, show a modal progress dialog, and check that BookInfo once a second with a
 * Timer. When a check settles the outcome, it cancels the dialog and timer and either hands the
 * BookInfo to a handler that switches the parent TabFindBookGroup to another screen, or posts an
 * alert.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BookSummaryAdapter extends BaseAdapter {
	/**
	 * 父活动
	 */
	private Activity parentActivity;

	/**
	 * Map of the row most recently bound by getView or clicked; it is overwritten on every call,
	 * so the click handlers read their own row again by position.
	 */
	private Map<String, String> bookSummary;
	private Context context;
	private Handler messageHandler;
	private Handler messageDetailHandler;
	private List<Map<String, String>> list;
	/**
	 * Result object for the current query; the worker threads write into it while the timer task
	 * reads it.
	 */
	private BookInfo bookInfo;
	private AsyncImageLoader asyncImageLoader;
	private ProgressDialog progress;
	/** 获取所有站点配置信息 */
	public List<String[]> allBookSite;
	/**
	 * Timer of the query in progress; it is replaced by each new query and cancelled once an
	 * outcome is reached.
	 */
	private Timer monitorTimer;
	private ListView listView;

	/**
	 * Counts the one-second ticks of the active monitor; it is shared by both query kinds and
	 * reset to 0 when a monitor reaches an outcome.
	 */
	public int timers = 0;

	public BookSummaryAdapter(Activity parentActivity, Context context, List<Map<String, String>> list,
			ListView listView) {
		super();
		this.parentActivity = parentActivity;
		this.context = context;
		this.list = list;
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();
		// Both handlers are bound to the looper of the constructing thread. The timer threads'
		// results are therefore handled there, not on the Timer thread.
		Looper looper = Looper.myLooper();
		messageDetailHandler = new MessageDetailHandler(looper);
		messageHandler = new MessageHandler(looper);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public List<Map<String, String>> getList() {
		return list;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, and getItem then returns null.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Opens DoubanInfoActivity with the ISBN and INFO extras from the received BookInfo. This
	 * requires parentActivity to be a TabFindBookGroup, or the cast throws.
	 */
	class MessageDetailHandler extends Handler {
		public MessageDetailHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent bookinfoIntent = new Intent(context, DoubanInfoActivity.class);
			BookInfo info = (BookInfo) msg.obj;
			bookinfoIntent.putExtra("ISBN", info.getIsbn());
			bookinfoIntent.putExtra("INFO", info.getInfo());
			((TabFindBookGroup) parentActivity).switchActivity("douban_info", bookinfoIntent, R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * Passes the whole BookInfo as the "bookInfo" extra and switches the parent group to the
	 * book_info screen.
	 */
	class MessageHandler extends Handler {
		public MessageHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent bookinfoIntent = new Intent(context, BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo) msg.obj);
			((TabFindBookGroup) parentActivity).switchActivity("book_info", bookinfoIntent, R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// context must be an Activity, because its layout inflater is used.
		Activity activity = (Activity) context;
		ViewCache viewCache;
		if (null == convertView) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.booksummary_item, null);
			// ViewCache is stored as the row's tag, so a recycled convertView reuses its child
			// lookups instead of inflating again.
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		bookSummary = list.get(position);
		String imgUrl = bookSummary.get("bookImg");
		ImageView imageView = viewCache.getBookImageView();
		// Tagging the ImageView with its URL lets the download callback find the view through
		// listView.findViewWithTag. If the row has been recycled for another URL, no view matches,
		// and the late image is not drawn into the wrong row.
		imageView.setTag(imgUrl);
		Drawable cachedImage = null;
		try {
			cachedImage = asyncImageLoader.downloadDrawableFromURL(imgUrl, imageView, new AsyncImageLoader.ImageDownloadCallBack() {
				public void downloaded(String imageUrl, Drawable imageDrawable, ImageView view) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-null return is set at once; otherwise the callback sets the image when the
		// download finishes.
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		}

		viewCache.getBookTitle().setText(bookSummary.get("bookTitle"));
		String bookDesc = bookSummary.get("bookDesc");
		String bookRating = bookSummary.get("bookRating");
		// A missing key is concatenated as the text "null".
		viewCache.getBookInfo().setText(bookDesc + "\n" + bookRating);
		viewCache.getBookInfo().setTextColor(Color.GRAY);
		// Handler for the current thread's looper that flips the enabled state of the clicked
		// view. Each click queues two messages, so the view is disabled and then enabled again
		// once the click has been handled.
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				TextView textView = (TextView) message.obj;
				if (textView.isEnabled()) {
					textView.setEnabled(false);
				} else {
					textView.setEnabled(true);
				}
				super.handleMessage(message);
			}
		};
		viewCache.getBookDetail().setText("详情");
		viewCache.getBookDetail().setMovementMethod(LinkMovementMethod.getInstance());
		viewCache.getBookDetail().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Message message = new Message();
					message.obj = v;
					myHandler.sendMessage(message);
					// The position is read again here because bookSummary may have been
					// overwritten by later getView calls.
					bookSummary = list.get(position);
					String isbn = ISBN.getISBN(bookSummary.get("bookUrl"));

					// An empty ISBN shows a toast at the top of the screen instead of starting a
					// query.
					if (isbn.equals("")) {
						Toast toast = Toast.makeText(parentActivity, "该书暂时不能查看详情", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					} else {
						catchBookDetailByIsbn(isbn);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sent in finally so the second toggle always follows the first, even when the
					// lookup throws.
					Message message = new Message();
					message.obj = v;
					myHandler.sendMessage(message);
				}
			}
		});
		viewCache.getBookPrice().setMovementMethod(LinkMovementMethod.getInstance());

		viewCache.getBookPrice().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Message message = new Message();
					message.obj = v;
					myHandler.sendMessage(message);
					bookSummary = list.get(position);
					String isbn = ISBN.getISBN(bookSummary.get("bookUrl"));

					if (isbn.equals("")) {
						Toast toast = Toast.makeText(parentActivity, "该书暂时不能比价", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					} else {
						catchBookByIsbn(isbn);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Message message = new Message();
					message.obj = v;
					myHandler.sendMessage(message);
				}
			}
		});

		return convertView;
	}

	private void stripUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	// 开启线程获取豆瓣页面内容
	private void catchBookDetailByIsbn(String isbn) {
		// 创建进度对话框：
		progress = new ProgressDialog(parentActivity);
		progress.setTitle(context.getString(R.string.title_about));
		progress.setIcon(R.drawable.launcher_icon);
		progress.setMessage("正在读取图书详情，请耐心等待...");
		progress.setCancelable(false);
		progress.show();

		// A fresh BookInfo is created per query; the Douban task thread fills it while the timer
		// below reads it.
		bookInfo = new BookInfo();
		bookInfo.setIsbn(isbn);
		DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);
		final Thread thread = new Thread(dTask);
		thread.start();

		monitorTimer = new Timer();
		// This polls once per second until the thread has ended. After 60 ticks it sends whatever
		// book info exists rather than waiting any longer.
		monitorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timers++;
				if (!Utils.isAnyThreadWorking(thread)) {
					timers = 0;
					// When the thread has ended without a BookInfo, the dialog and timer are
					// cleared and a "no details" alert is posted to the handler's looper.
					if (bookInfo == null) {
						progress.cancel();
						progress = null;
						monitorTimer.cancel();
						monitorTimer = null;
						messageHandler.post(new Runnable() {
							public void run() {
								showDialog(parentActivity, "提示", "暂无详情！");
							}
						});
					} else {
						// 利用Message传递Bookinfo对象
						Message message = Message.obtain();
						// The result goes to messageDetailHandler, which opens the Douban info
						// screen.
						message.obj = bookInfo;
						messageDetailHandler.sendMessage(message);
						progress.cancel();
						monitorTimer.cancel();
					}

				} else if (timers >= 60) {
					timers = 0;
					// After 60 ticks the existing BookInfo is sent even if the thread is still
					// running; only a null BookInfo yields the busy-network alert.
					if (bookInfo != null) {
						Message message = Message.obtain();
						message.obj = bookInfo;
						messageDetailHandler.sendMessage(message);
						progress.cancel();
						monitorTimer.cancel();
					} else {
						progress.cancel();
						progress = null;
						monitorTimer.cancel();
						monitorTimer = null;
						messageHandler.post(new Runnable() {
							public void run() {
								showDialog(parentActivity, "提示", "当前网络繁忙，请稍后再尝试！");
							}
						});
					}
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 采集书本信息
	 * 
	 * @param isbn
	 */
	private void catchBookByIsbn(String isbn) {
		// Any exception during setup cancels the progress dialog and shows a short error toast.
		try {
			// 创建进度对话框：
			progress = new ProgressDialog(parentActivity);
			progress.setTitle(context.getString(R.string.title_about));
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");

			progress.setCancelable(false);
			progress.show();
			// 启动线程获取豆瓣图书简介信息和价格信息
			bookInfo = new BookInfo();
			// The error flag starts at 0, because the timer adds it to the count of collected
			// prices to decide when all sites have answered.
			bookInfo.setErrorFlag(0);
			bookInfo.setIsbn(isbn);
			DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);
			final Thread thread = new Thread(dTask);
			thread.start();

			/** 获取所有站点配置信息 */
			allBookSite = new ArrayList<String[]>();
			// 添加站点信息
			Utils.addBookSite(allBookSite, context);
			// 启动线程采集各站点信息
			if (allBookSite.size() > 0) {

				for (int i = 0; i < allBookSite.size(); i++) {
					SiteBookPriceTask task = new SiteBookPriceTask(allBookSite.get(i), isbn, bookInfo);
					Thread t = new Thread(task);
					t.start();
				}

			}
			// 定时监控执行步骤
			monitorTimer = new Timer();
			// Runs at a fixed rate, once a second after a one-second delay, so 60 ticks cover
			// about a minute.
			monitorTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					timers++;
					// On the 60th tick the result is sent if any info text exists, even with some
					// sites missing. For example, with 5 sites and 4 prices collected, notAll is
					// set to false before sending.
					if (timers >= 60) {
						if (bookInfo.getInfo() != null && !bookInfo.getInfo().equals("")) {
							timers = 0;
							// notAll stays false for a partial result here, while the complete
							// path below sets it to true.
							if (bookInfo.getNetBookInfos().size() != allBookSite.size()) {
								bookInfo.setNotAll(false);
							}
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							// 利用Message传递Bookinfo对象
							Message message = Message.obtain();
							message.obj = bookInfo;
							messageHandler.sendMessage(message);
						} else {
							timers = 0;
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							messageHandler.post(new Runnable() {
								public void run() {
									showDialog(parentActivity, "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});
						}
					} else {
						// The query is done once failures counted in the error flag plus collected
						// site prices reach the site count. For example, 5 sites with 2 errors and
						// 3 prices gives 5, so it stops before the 60-tick limit, once the Douban
						// thread has ended with id 7. With no sites configured, 0 >= 0 holds.
						int statusNumber = bookInfo.getErrorFlag() + bookInfo.getNetBookInfos().size();
						if (statusNumber >= allBookSite.size() && bookInfo.getId() == 7) {
							timers = 0;
							// Every site has answered, but no info text exists, so a "book not
							// found" alert is posted instead of opening the result screen.
							if (bookInfo.getInfo() != null && !bookInfo.getInfo().equals("")) {
								bookInfo.setNotAll(true);
								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								// 利用Message传递Bookinfo对象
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
										showDialog(parentActivity, "提示", "查无此书！");
									}
								});
							}

						}

					}
				}
			}, 1000, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			progress.cancel();
			Toast.makeText(parentActivity, "查询信息出错!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Builds an alert with the about title from resources, the launcher icon, the message msg and
	 * an OK button that only dismisses it.
	 */
	private void showDialog(Context con, String title, String msg) {
		// 创建窗口对象的构造器
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		// 设置标题、图标、内容和按钮，创建并显示窗口
		builder.setTitle(context.getString(R.string.title_about)).setIcon(R.drawable.launcher_icon).setMessage(msg)
				.setPositiveButton("确定", null).create().show();
	}
}
