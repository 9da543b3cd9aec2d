/*
 * Shows one book's details and a price-comparison list inside a tab group activity. onCreate reads
 * the BookInfo extra and pulls labelled fields out of its info text for the header. getData then
 * turns the per-site results into listItem rows, followed by action rows. A short click runs an
 * action row, and a long click opens a site's link. The update button starts one thread per
 * configured site, polls on a Timer, and posts mUpdateResults to the UI thread to rebuild the list
 * and store the book again. Dialogs and toasts use the parent activity as their context, and the
 * back key goes to the parent BaseGroup.
 */
package com.lorvetro.android.findbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BookInfoActivity extends ListActivity {
	private static final int DIALOG_SAVESUCC = 3;
	private static final int DIALOG_SENDING = 4;
	SimpleAdapter adapter;
	private ProgressDialog progress;
	private TextView txt_doubaninfo;
	private TextView txt_updateinfo;
	private TextView tv;
	private FindBookDBManager dbManager;
	private ListView listViews;
	private String isbn;
	/**
	 * Row index of the last long click, kept so the confirm dialog's callback can read the row
	 * after the listener has returned.
	 */
	private int posi;
	private ImageView bookPic;
	private BookInfo bookInfo;
	private String info;
	private TextView txt_nobook;
	private MyAdapter ada;

	private String title;
	/**
	 * Rebuilt by each getData call as "name,price,link;" per kept site and stored on bookInfo
	 * through setSitePrice.
	 */
	private String sitePrice = "";
	/**
	 * Same entries as sitePrice but with a currency sign before the price; SendingTask splits it
	 * on ';' to build the mail body.
	 */
	private String sendSiteprice = "";
	/**
	 * List price as a plain decimal string; "0.00" or "" means unknown, and in both cases no
	 * savings are computed.
	 */
	private String realPrice = "0.00";
	private Map<String, Object> map = new HashMap<String, Object>();
	/**
	 * Backing rows for MyAdapter, each holding list_site, list_webSite, list_price and
	 * list_savePrice; getData clears and refills it in place, so the adapter keeps the same list.
	 */
	private List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	public List<String[]> allBookSite;
	/**
	 * Seconds counted by the update poll; it is reset to 0 when polling ends so that the next
	 * update starts from zero.
	 */
	public int timers = 0;
	private String typeGroup = "";
	private String types = "";
	private Timer monitorTimer;
	private List<NetBookInfo> netBookInfos;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookinfo);
		tv = (TextView) findViewById(R.id.txt_bookinfo);
		listViews = getListView();
		txt_doubaninfo = (TextView) findViewById(R.id.txt_doubaninfo);
		txt_updateinfo = (TextView) findViewById(R.id.txt_updateinfo);

		txt_doubaninfo.setText(R.string.txt_doubaninfo);
		txt_nobook = (TextView) findViewById(R.id.txt_nobook);

		bookPic = (ImageView) findViewById(R.id.bookPic);
		txt_doubaninfo.setMovementMethod(LinkMovementMethod.getInstance());
		txt_doubaninfo.setOnClickListener(showdoubanListener);
		txt_updateinfo.setOnClickListener(updateListener);
		dbManager = new FindBookDBManager(this);

		bookInfo = (BookInfo) this.getIntent().getSerializableExtra("bookInfo");
		Bundle extras = getIntent().getExtras();
		this.types = extras.getString("TYPE");
		// Find the right group to open a new activity
		if (this.types != null && this.types.equals("show")) {
			// The tab group is picked here so that showdoubanListener can cast getParent() to the
			// matching group type.
			typeGroup = "TabBookListGroup";
		} else {
			typeGroup = "TabFindBookGroup";
		}
		isbn = bookInfo.getIsbn();
		this.title = bookInfo.getTitle();
		this.info = bookInfo.getInfo();
		List<NetBookInfo> net = bookInfo.getNetBookInfos();

		if (info != null && !info.equals("")) {
			String author = "";
			String realPic = "";
			String bookVersion = "";
			String pubDate = "";
			// Each field is found by its label, and its value is taken from after the label up to
			// the next newline; the substring offsets 5, 7, 6 and 7 are the lengths of the labels,
			// spaces and colon included.
			if (info.contains("价格 : ")) {
				String fromLabel = info.substring(info.indexOf("价格 : "),
						info.length());
				realPrice = fromLabel.substring(5, fromLabel.indexOf("\n"));
				// Example: the text "36.00元" is cut at the unit character to "36.00", and rPrice
				// below shows it again as "36.00元".
				if (realPrice.contains("元")) {
					realPrice = realPrice.substring(0, realPrice.indexOf("元"));
				}
			}

			if (info.contains("作者 : ")) {
				String fromLabel = info.substring(info.indexOf("作者 : "),
						info.length());
				author = fromLabel.substring(5, fromLabel.indexOf("\n"));
			}
			if (info.contains("图片链接 : ")) {
				String fromLabel = info.substring(info.indexOf("图片链接 : "),
						info.length());

				// The image link is read to the end of the info text rather than to a newline.
				realPic = fromLabel.substring(7, fromLabel.length());
			}
			if (info.contains("出版社 : ")) {
				bookVersion = info.substring(info.indexOf("出版社 : "),
						info.length());
				bookVersion = bookVersion.substring(6,
						bookVersion.indexOf("\n"));
			}
			if (info.contains("出版时间 : ")) {
				pubDate = info.substring(info.indexOf("出版时间 : "), info.length());
				pubDate = pubDate.substring(7, pubDate.indexOf("\n"));
			}
			try {
				Drawable cachedImage = Utils.loadImageFromUrl(this, realPic);
				bookPic.setImageDrawable(cachedImage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			String rPrice = realPrice + "元";
			// An unknown price of "0.00" is shown as blank rather than as a zero price.
			if (realPrice.equals("0.00")) {
				realPrice = "";
				rPrice = "";
			}
			// Text that is not a number, such as a price in another currency, is shown as it is,
			// and realPrice drops back to "0.00" so that getData computes no savings.
			if (!Utils.isNumeric(realPrice)) {
				rPrice = realPrice;
				realPrice = "0.00";
			}
			tv.setText("书名：" + title + "\n作者：" + author + "\n定价：" + rPrice
					+ "\nISBN：" + isbn + "\n出版社：" + bookVersion + "\n出版时间 : "
					+ pubDate);
		} else {
			txt_doubaninfo.setVisibility(View.GONE);
			tv.setText("无豆瓣详情");
		}
		// Type 1 marks the first build; mUpdateResults passes 2, and getData does not branch on
		// the value.
		getData(net, realPrice, 1);

		if (listItem != null && listItem.size() != 0) {
			txt_nobook.setVisibility(View.GONE);
		}
		ada = new MyAdapter(this, listItem);
		this.setListAdapter(ada);

		listViews.setOnItemClickListener(itemAlert);
		listViews.setOnItemLongClickListener(longAlert);

		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The long-press tip is shown only once: the flag is written as false right after the
		// toast, and only when there are rows to press.
		if (setting.getBoolean(this.getResources().getString(R.string.istips),
				true)
				&& listItem != null && listItem.size() > 0) {
			Toast toast = Toast.makeText(this.getParent(), "长按每条记录跳转到购买网站",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			SharedPreferences.Editor ed = setting.edit();
			ed.putBoolean(this.getResources().getString(R.string.istips), false);
			ed.commit();
		}
		if (!this.bookInfo.isNotAll()) {
			Toast toast2 = Toast
					.makeText(this.getParent(), "由于网络原因，查询信息不全！", Toast.LENGTH_LONG);
			toast2.setGravity(Gravity.TOP, 0, 0);
			toast2.show();
		}
	}

	public void getData(List<NetBookInfo> net, String realPrice, int type) {
		// Clearing first lets mUpdateResults call this again without doubling rows; with no
		// results, listItem stays empty and no action rows are added.
		listItem.clear();
		String oldP = this.bookInfo.getOldBookPrice();
		sitePrice = "";
		sendSiteprice = "";
		if (net != null && net.size() > 0) {
			NetBookInfo netInfo;
			ComparatorPrice comparator = new ComparatorPrice();
			// Sorted in place with ComparatorPrice, so the rows and sitePrice follow that order.
			Collections.sort(net, comparator);
			for (int k = 0; k < net.size(); k++) {
				netInfo = net.get(k);
				// Sites with no link or with a price of "0.00" are left out of the list, sitePrice
				// and the mail text.
				if (netInfo.getBookHttp() != null
						&& !netInfo.getBookHttp().equals("")
						&& netInfo.getBookPrice() != null
						&& !netInfo.getBookPrice().equals("0.00")) {
					int dangdang = 1;
					if (!realPrice.equals("0.00") && !realPrice.equals("")) {
						// Normalises the price to two decimals, rounding half up (for example "36"
						// becomes "36.00"); this assigns the parameter, not the field.
						BigDecimal bs = new BigDecimal(realPrice.trim());
						realPrice = String.valueOf(bs.setScale(2,
								BigDecimal.ROUND_HALF_UP));
						// dangdang stays 1 to keep the row; it becomes 2 and drops the row when
						// the site name equals that literal and the book's old price differs from
						// the normalised list price.
						if (netInfo.getNetName().equals("当当")
								&& !oldP.equals(realPrice)) {
							dangdang = 2;
						}
					}

					if (dangdang == 1) {
						map = new HashMap<String, Object>();
						sitePrice = sitePrice + netInfo.getNetName() + ","
								+ netInfo.getBookPrice() + ","
								+ netInfo.getBookHttp() + ";";
						sendSiteprice = sendSiteprice + netInfo.getNetName()
								+ ",￥" + netInfo.getBookPrice() + ","
								+ netInfo.getBookHttp() + ";";
						map.put("list_site", netInfo.getNetName());
						map.put("list_webSite", netInfo.getBookHttp());
						map.put("list_price", netInfo.getBookPrice());
						String saveMoneys = "";
						if (!realPrice.equals("0.00") && !realPrice.equals("")) {
							// Savings are the list price minus the site price, e.g. 36.00 - 28.10
							// gives 7.899999999999999, which rounds half up to "7.90"; a site
							// dearer than the list price gets an empty savings cell.
							Double saveM = Double.parseDouble(realPrice)
									- Double.parseDouble(netInfo.getBookPrice());
							if (saveM >= 0) {
								String saveMoney = String.valueOf(saveM);
								BigDecimal b = new BigDecimal(saveMoney);
								saveMoneys = String.valueOf(b.setScale(2,
										BigDecimal.ROUND_HALF_UP));
							}
						}
						map.put("list_savePrice", saveMoneys);
						listItem.add(map);
					}
				}
			}
			// Action rows have empty site and link values, so a long click on them does nothing,
			// and they are recognised only by their list_price text; in "show" mode the shelf row
			// is left out.
			if (this.types != null && this.types.equals("show")) {
				map = new HashMap<String, Object>();
				map.put("list_site", "");
				map.put("list_webSite", "");
				map.put("list_price", "上传比价结果");
				map.put("list_savePrice", "");
				listItem.add(map);
			} else {
				map = new HashMap<String, Object>();
				map.put("list_site", "");
				map.put("list_webSite", "");
				map.put("list_price", "上传比价结果");
				map.put("list_savePrice", "");
				listItem.add(map);

				map = new HashMap<String, Object>();
				map.put("list_site", "");
				map.put("list_webSite", "");
				map.put("list_price", "放入书架");
				map.put("list_savePrice", "");
				listItem.add(map);
			}
		}
		bookInfo.setSitePrice(sitePrice);

	}

	public AdapterView.OnItemClickListener itemAlert = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Rows are told apart by the list_price text, so a price row whose price matched
			// neither action text does nothing on a short click.
			String listPrice = listItem.get(position).get("list_price")
					.toString();
			if (listPrice.equals("上传比价结果")) {
				if (!Utils.haveInternet(BookInfoActivity.this.getParent())) {
					new AlertDialog.Builder(BookInfoActivity.this.getParent())
							.setTitle(
									BookInfoActivity.this
											.getString(R.string.title_about))
							.setIcon(R.drawable.launcher_icon)
							.setMessage("网络连接失败，请检查网络设置！")
							.setPositiveButton("确定", null).create().show();
				} else {
					showDialogs();
				}
			} else if (listPrice.contains("放入书架")) {
				if (bookInfo != null) {
					try {
						dbManager.addBookInfoItem(bookInfo);
						// The success dialog appears only if the save did not throw; otherwise
						// a toast says it failed.
						showDialog(DIALOG_SAVESUCC);
					} catch (Exception e) {
						Toast.makeText(BookInfoActivity.this.getParent(), "保存失败.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	public AdapterView.OnItemLongClickListener longAlert = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			posi = position;
			Map<String, Object> books = listItem.get(posi);
			// Only rows with a link react; action rows carry an empty list_webSite.
			if (books.get("list_webSite").toString() != null
					&& !"".equals(books.get("list_webSite").toString())) {
				if (!Utils.haveInternet(BookInfoActivity.this.getParent())) {
					new AlertDialog.Builder(BookInfoActivity.this.getParent())
							.setTitle(
									BookInfoActivity.this
											.getString(R.string.title_about))
							.setIcon(R.drawable.launcher_icon)
							.setMessage("网络连接失败，请检查网络设置！")
							.setPositiveButton("确定", null).create().show();
				} else {
					new AlertDialog.Builder(BookInfoActivity.this.getParent())
							.setTitle(
									BookInfoActivity.this
											.getString(R.string.title_about))
							.setIcon(R.drawable.launcher_icon)
							.setMessage("跳转到购买网站将消耗一定的流量，确定要跳转吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Reads the row through posi because this callback
											// runs after the long-click listener has returned.
											String webSite = listItem.get(posi)
													.get("list_webSite")
													.toString();
											Intent it = new Intent(
													Intent.ACTION_VIEW);
											it.setData(Uri.parse(webSite));

											// Wrapping the view intent in a chooser lets the user
											// pick which app opens the link.
											it = Intent.createChooser(it, null);
											startActivity(it);
										}
									}).setNegativeButton("取消", null).show();
				}
			}
			// Returning true consumes the long click, so the short-click listener does not also
			// fire for the same press.
			return true;
		}
	};

	public View.OnClickListener showdoubanListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (bookInfo != null) {
				try {
					Intent bookinfoIntent = new Intent(BookInfoActivity.this,
							DoubanInfoActivity.class);
					bookinfoIntent.putExtra("ISBN", bookInfo.getIsbn());
					bookinfoIntent.putExtra("INFO", bookInfo.getInfo());
					if (typeGroup.equals("TabBookListGroup")) {
						TabBookListGroup parentActivity = (TabBookListGroup) getParent();
						parentActivity.switchActivity("douban_info",
								bookinfoIntent, R.anim.push_left_in,
								R.anim.push_left_out);
					} else if (typeGroup.equals("TabFindBookGroup")) {
						TabFindBookGroup parentActivity = (TabFindBookGroup) getParent();
						parentActivity.switchActivity("douban_info",
								bookinfoIntent, R.anim.push_left_in,
								R.anim.push_left_out);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}
	};

	/**
	 * Created with the activity, so posted runnables run on the UI thread, where listItem is
	 * rebuilt and notifyDataSetChanged must be called.
	 */
	final Handler uiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			try {
				// The stored record is deleted by ISBN and added again after getData, so the saved
				// copy carries the new sitePrice and results.
				dbManager.deleteByIsbn(isbn);
				getData(bookInfo.getNetBookInfos(), realPrice, 2);
				dbManager.addBookInfoItem(bookInfo);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (listItem != null && listItem.size() != 0) {
				txt_nobook.setVisibility(View.GONE);
			} else {
				txt_nobook.setVisibility(View.VISIBLE);
			}
			// Notifies the adapter the list view already holds, whose data is the listItem that
			// getData just refilled.
			ada = (MyAdapter) listViews.getAdapter();
			ada.notifyDataSetChanged();
		}
	};

	public View.OnClickListener updateListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!Utils.haveInternet(BookInfoActivity.this.getParent())) {
				new AlertDialog.Builder(BookInfoActivity.this.getParent())
						.setTitle(
								BookInfoActivity.this
										.getString(R.string.title_about))
						.setIcon(R.drawable.launcher_icon)
						.setMessage("网络连接失败，请检查网络设置！")
						.setPositiveButton("确定", null).create().show();
			} else {
				new AlertDialog.Builder(BookInfoActivity.this.getParent())
						.setTitle(
								BookInfoActivity.this
										.getString(R.string.title_about))
						.setIcon(R.drawable.launcher_icon)
						.setMessage("更新比价结果将消耗一定的流量，确定要更新吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Resets the shared state that the poll reads: the error
										// flag and result list on bookInfo, and the list of sites
										// that sets the target count.
										dialog.cancel();
										netBookInfos = new ArrayList<NetBookInfo>();
										progress = new ProgressDialog(
												BookInfoActivity.this
														.getParent());
										progress.setTitle(BookInfoActivity.this
												.getString(R.string.title_about));
										progress.setIcon(R.drawable.launcher_icon);
										progress.setMessage("正在更新，请耐心等待...");
										progress.show();
										bookInfo.setErrorFlag(0);
										bookInfo.getNetBookInfos().clear();
										allBookSite = new ArrayList<String[]>();
										Utils.addBookSite(allBookSite,
												getApplicationContext());
										if (allBookSite.size() > 0) {
											for (int i = 0; i < allBookSite
													.size(); i++) {
												// One thread per site, all sharing the same
												// bookInfo, whose result list and error flag the
												// timer reads below.
												SiteBookPriceTask task = new SiteBookPriceTask(
														allBookSite.get(i), isbn,
														bookInfo);
												Thread perThread = new Thread(
														task);
												perThread.start();
											}
										}
										// Poll once a second until every site has answered or 60 ticks have passed
										monitorTimer = new Timer();
										// Starts after one second and repeats every second until
										// one of the two branches cancels the timer and clears it.
										monitorTimer.schedule(new TimerTask() {
											public void run() {
												timers++;
												// After 60 ticks (about 60 seconds), whatever
												// arrived is saved, but only if bookInfo has info
												// text; the wait ends either way.
												if (timers >= 60) {
													timers = 0;
													if (bookInfo.getInfo() != null
															&& !bookInfo
																	.getInfo()
																	.equals("")) {
														// The list refresh and the save are posted to
														// the UI thread because this runs on the timer
														// thread.
														uiHandler
																.post(mUpdateResults);
													}
													progress.cancel();
													progress = null;
													monitorTimer.cancel();
													monitorTimer = null;
												} else {
													// Finished when errors plus results reach the number
													// of sites; e.g. with 5 sites, 3 results and 2
													// errors give 5, which ends the poll early.
													int count = bookInfo
															.getErrorFlag()
															+ bookInfo
																	.getNetBookInfos()
																	.size();
													if (count >= allBookSite
															.size()) {
														timers = 0;
														uiHandler
																.post(mUpdateResults);
														progress.cancel();
														progress = null;
														monitorTimer.cancel();
														monitorTimer = null;
													}
												}
											}
										}, 1000, 1000);
									}
								}).setNegativeButton("取消", null).show();
			}
		}
	};

	public void showDialogs() {
		new AlertDialog.Builder(this.getParent()).setTitle(
				getString(R.string.title_about)).setIcon(
				R.drawable.launcher_icon).setMessage(
				"上传比价结果将消耗一定的流量，确定要上传吗？").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Building the task shows the sending dialog at once in its constructor,
						// before execute starts the background work.
						SendingTask task = new SendingTask(
								BookInfoActivity.this.getParent());
						task.execute(new String[] {});
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Managed dialogs are created once per id and then reused by showDialog; both are built on the
	 * parent activity, since this activity runs inside a tab group.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SAVESUCC:
			return new AlertDialog.Builder(this.getParent())
					.setTitle(getString(R.string.title_about))
					.setIcon(R.drawable.launcher_icon).setMessage("保存成功.")
					.setPositiveButton("确定", null).create();
		case DIALOG_SENDING:
			ProgressDialog dialog = new ProgressDialog(this.getParent());
			dialog.setTitle(getString(R.string.title_about));
			dialog.setIcon(R.drawable.launcher_icon);
			dialog.setMessage("正在发送，请稍等...");
			// The sending dialog is shown here as well as returned, and onPostExecute closes it
			// through dismissDialog.
			dialog.show();
			return dialog;
		}
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back presses go to the hosting BaseGroup so that it can handle back navigation
			// between its child activities.
			return ((BaseGroup) this.getParent()).onKeyDown(keyCode, event);
		} else
			return super.onKeyDown(keyCode, event);
	}

	class SendingTask extends AsyncTask<String, Integer, String> {
		public SendingTask(Context context) {
			BookInfoActivity.this.showDialog(DIALOG_SENDING);
		}

		protected String doInBackground(String... params) {
			// Mail server, user, password and sender address come from the default preferences,
			// each defaulting to "" when unset.
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(BookInfoActivity.this);
			String senderAdd = setting.getString(
					BookInfoActivity.this.getResources().getString(
							R.string.mail_sender_key), "");
			String post = setting.getString(
					BookInfoActivity.this.getResources().getString(
							R.string.mail_post_key), "");
			String user = setting.getString(
					BookInfoActivity.this.getResources().getString(
							R.string.mail_user_key), "");
			String pass = setting.getString(
					BookInfoActivity.this.getResources().getString(
							R.string.mail_pass_key), "");
			String target = BookInfoActivity.this
					.getString(R.string.develop_email);
			String subject = "《" + bookInfo.getTitle() + "》";
			StringBuilder allInfoBuilder = new StringBuilder(1024);
			if (sendSiteprice != null && !sendSiteprice.equals("")) {
				// Each "name,price,link" entry goes on its own line; split drops the trailing
				// empty entry after the last ';'.
				String[] priceinfo = sendSiteprice.split(";");
				if (priceinfo.length > 0) {
					allInfoBuilder.append("\n查询网站信息：\n");
					for (int k = 0; k < priceinfo.length; k++) {
						allInfoBuilder.append(priceinfo[k] + "\n");
					}
				}
			}
			String content = "书名：" + bookInfo.getTitle() + "\nISBN:"
					+ bookInfo.getIsbn() + "\n"
					+ allInfoBuilder.toString().replace(";", "");
			String s = "发送失败，请检查发件邮件设置.";
			try {
				MailSender sender = new MailSender(post, user, pass);
				sender.sendMail(subject, content, senderAdd, target);
			} catch (Exception e) {
				return s;
			}
			s = "已发送到 :" + target;
			return s;
		}

		protected void onCancelled() {
			BookInfoActivity.this.finish();
		}

		protected void onPostExecute(String result) {
			// Closes the managed sending dialog before showing the result on the parent activity.
			BookInfoActivity.this.dismissDialog(DIALOG_SENDING);
			new AlertDialog.Builder(BookInfoActivity.this.getParent())
					.setTitle(
							BookInfoActivity.this
									.getString(R.string.title_about))
					.setIcon(R.drawable.launcher_icon).setMessage(result)
					.setNegativeButton("确定", null).show();
		}
	}

	public BaseGroup getCurrentParent() {
		// Assumes the host is a BaseGroup; any other parent makes the cast throw.
		return (BaseGroup) getParent();
	}
}
