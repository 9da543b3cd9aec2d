/*
 * Shows the locally stored book rack and the list of saved ISBNs in one list view, swapping
 * adapters and click handlers when the two top buttons are pressed. Book rows come from
 * FindBookDBManager, and each book's free-text info is cut apart by label into display text. Saved
 * ISBNs are kept in default SharedPreferences as one string with a pipe after each entry. A
 * single-ISBN lookup starts a DoubanPriceTask thread and one SiteBookPriceTask thread per
 * configured site, all filling the shared bookInfo field, while a Timer polls it and passes the
 * result to MessageHandler on the UI looper. The grid menu clears the rack, exports it as an XLS
 * or CSV file on external storage, or opens the email screen, and dialogs and screen switches go
 * through getParent(), a TabBookListGroup.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.liucd.share.common.InfoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class BookListActivity extends Activity {
	
	private FindBookDBManager dbManager;
	/**
	 * Rows for the book rack adapter; each map holds isbn, bookDetail and, when the info has an
	 * image line, bookImg. Long-click deletion indexes into it by list position, so it must stay
	 * in step with the adapter.
	 */
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private BookListAdapter bookRackAdapter;
	private ListView bookRacklistView;
	private TextView nolocalBook, batchSearchIsbn;
	private View  lineone;
	/**
	 * isbn and posi are written by the long-click listeners and read later by the delete
	 * confirmation dialogs; this is how the chosen row reaches the delete handler.
	 */
	private String isbn;
	private int posi;
	private ProgressDialog progress;
	/**
	 * Shared result of the running lookup: worker threads fill it and the monitor timer reads it,
	 * so each new lookup replaces it before starting its threads.
	 */
	private BookInfo bookInfo;
	/**
	 * Site descriptors for the current lookup, filled by Utils.addBookSite; its size is the number
	 * of site answers the timer waits for.
	 */
	public List<String[]> allBookSite;
	private Handler messageHandler;
	private Handler isbnListHandler;
	/**
	 * Column titles shared by the CSV and XLS writers; columns 6 to 12 hold the seven store
	 * prices, matched by store name in the export loops.
	 */
	private static final String[] sheetHeaders = {
		"ISBN", "图书名", "作者", "出版社", "出版时间", "原价", "京东", "当当", "卓越", "文轩", "蔚蓝", "北发", "99"
		};
	/**
	 * Filled by parseExportBookInfoBean right before a file is written; createCSV, createExcel and
	 * DownloadFileAsync all read it.
	 */
	private List<ExportBookInfoBean> exportBookInfoBeanList;
	private ProgressDialog mProgressDialog;
	/**
	 * Id passed to showDialog(int) by DownloadFileAsync and built in onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private static final int DELETE_ID = 0;
	private static final int EXPORT_XLS_ID = 1;
	private static final int SEND_EMAIL = 2;
	private Button bookRackButton;
	private Button isbnButton;
	private SimpleAdapter isbnAdapter;
	private List<Map<String, String>> isbnData = new ArrayList<Map<String,String>>();
	/**
	 * Labels of the export format dialog; the same index in exportFileType gives the type string
	 * that exportBookRack compares, so the two arrays must keep the same order.
	 */
	private final CharSequence[] items = {"导出为XLS", "导出为CSV"};
	private String[] exportFileType = {"XLS", "CSV"};
	/**
	 * Scratch value shared by getData and parseExportBookInfoBean, reset for each book. "0.00"
	 * marks a missing price.
	 */
	private String realPrice = "0.00";
	/**
	 * Seconds counted by the monitor timer during one lookup, set back to 0 when the lookup
	 * finishes.
	 */
	public int timers = 0;
	private Timer monitorTimer;
	
	AlertDialog menuDialog;
	GridView menuGrid;
	View menuView;
	/**
	 * Icons and labels of the grid menu, paired by index; the item click switch relies on
	 * positions 0, 1 and 2 in this order.
	 */
	int[] menu_image_array = {R.drawable.menu_delete, R.drawable.menu_download, R.drawable.menu_edit};
	String[] menu_name_array = {"清空数据", "导出", "发送邮件"};
	private boolean isMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.booklist);
		
		menuView = View.inflate(this, R.layout.gridview_menu, null);
		// Built on the parent context because this activity runs inside a tab group; onMenuOpened
		// only shows it.
		menuDialog = new AlertDialog.Builder(this.getParent()).create();
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setView(menuView);
		// Pressing the menu key while the grid is open closes it; returning false leaves the key
		// event to normal handling.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU ){
					dialog.dismiss();
				}
				return false;
			}
		});
		
		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						// Clear: after confirmation it wipes the database and the in-memory rows,
						// then swaps the list divider for the empty-rack text.
						case 0: {
							menuDialog.dismiss();
							AlertDialog.Builder deleteDia = new AlertDialog.Builder(BookListActivity.this.getParent());
							deleteDia.setTitle(getString(R.string.title_about))
									.setIcon(R.drawable.launcher_icon);
							deleteDia.setMessage("确定清空书架所有已存数据?");
							deleteDia.setCancelable(false);
							deleteDia.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dbManager.clearHistory();
									mData.clear();
									lineone.setVisibility(View.GONE);
									nolocalBook.setVisibility(View.VISIBLE);
									bookRackAdapter.notifyDataSetInvalidated();
		
								}
							});
							deleteDia.setNegativeButton(R.string.button_cancel,null);
							deleteDia.show();
						}
							break;
						// Export: reads the rack once and refuses an empty rack with a toast;
						// otherwise the chosen dialog index picks XLS or CSV from exportFileType.
						case 1: {
							menuDialog.dismiss();
							final List<BookInfo> books = dbManager.getBookInfoItems();
							if (books != null && books.size() > 0) {
							new AlertDialog.Builder(BookListActivity.this.getParent())
								.setTitle("选择导出格式：")   
								.setIcon(R.drawable.launcher_icon)
								.setItems(items, new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog, int whichButton) {
							    	 String type = exportFileType[whichButton];
							         dialog.cancel();
							         // A null path from Utils.getSDPath is taken as no external
							         // storage, and nothing is written.
							         if (Utils.getSDPath() == null) {
							        	 Toast.makeText(BookListActivity.this.getParent(), "未安装SD卡！", Toast.LENGTH_LONG).show();
							         } else {
							        	 exportBookRack(type, books);
							         }
							    }
								}).show();
							} else {
								Toast.makeText(BookListActivity.this.getParent(), "书架暂无图书！", Toast.LENGTH_SHORT).show();
							}
						}
							break;
							
						// Email: passes the sender address saved in settings, or an empty string
						// if none, to SendEmailActivity inside the tab group.
						case 2: {//发送邮件
							menuDialog.dismiss();
							Intent sendEmailIntent = new Intent(BookListActivity.this, SendEmailActivity.class);
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
							String senderAdd = settings.getString(BookListActivity.this.getResources().getString(R.string.mail_sender_key), "");
							sendEmailIntent.putExtra("sender", senderAdd);
							((TabBookListGroup)BookListActivity.this.getParent()).switchActivity("book_info", sendEmailIntent, R.anim.push_left_in,R.anim.push_left_out);
						}
							break;
					}
				}
		});		
		
		nolocalBook = (TextView)findViewById(R.id.txt_noBook);	
		lineone = findViewById(R.id.line1);
		
		dbManager = new FindBookDBManager(this);
		// getData reads through dbManager, so dbManager must be created first; the row count
		// decides whether the no-books text or the list divider shows.
		mData = getData();
		if (mData != null && mData.size() > 0) {
			nolocalBook.setVisibility(View.GONE);
			lineone.setVisibility(View.VISIBLE);
		} else {
			nolocalBook.setVisibility(View.VISIBLE);
			lineone.setVisibility(View.GONE);
		}

		// Rack mode is the start state: the rack adapter and its long-click, click and scroll
		// handlers are installed, and the rack button is drawn pressed and disabled.
		bookRacklistView = (ListView) findViewById(android.R.id.list);
		bookRackAdapter = new BookListAdapter(this.getParent(), this, mData, bookRacklistView);
		bookRacklistView.setAdapter(bookRackAdapter);
		bookRacklistView.setOnItemLongClickListener(longlist);
		bookRacklistView.setOnItemClickListener(bookPriceItemClickListener);
		
		
		bookRacklistView.setOnScrollListener(bookPriceOnScrollListener);

		bookRackAdapter.notifyDataSetChanged();
		
		//选择
		bookRackButton = (Button)findViewById(R.id.bookRack_button);
		isbnButton = (Button)findViewById(R.id.isbn_button);
		
		bookRackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookrack_top_click_button1));
		bookRackButton.setEnabled(false);
		bookRackButton.setOnClickListener(bookRackClickListener);
		isbnButton.setOnClickListener(isbnListClickListener);
		
		batchSearchIsbn = (TextView)findViewById(R.id.txt_batchSearchIsbn);
		batchSearchIsbn.setOnClickListener(batchSearchIsbnClickListener);
		// The batch search link is shown only in ISBN mode when saved ISBNs exist.
		batchSearchIsbn.setVisibility(View.GONE);
		
		// Both handlers are bound to the looper of the thread running onCreate, the UI thread, so
		// messages sent from the timer thread are handled there.
		Looper looper = Looper.myLooper();
		messageHandler = new MessageHandler(looper);
		isbnListHandler = new IsbnListHandler(looper);
	}
	
	/**
	 * Builds the grid menu adapter from parallel arrays read with the same index; the name array
	 * sets the count, so the image array needs at least as many entries.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray, 
	                                     int[] imageResourceArray) {
	  ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	  for(int i=0; i<menuNameArray.length; i++) {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    map.put("itemImage", imageResourceArray[i]);
	    map.put("itemText", menuNameArray[i]);
	    data.add(map);
	  }
	  return new SimpleAdapter(this, data, R.layout.item_menu, 
	                           new String[] {"itemImage", "itemText"}, 
	                           new int[] {R.id.item_image,R.id.item_text});
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the horizontal progress dialog that DownloadFileAsync drives; any other id gives
		// no dialog.
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
			mProgressDialog = new ProgressDialog(this.getParent());
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	
	/**
	 * Batch lookup of every saved ISBN: it needs a network and at least one entry, then runs
	 * catchBookByIsbnList on the current isbnData.
	 */
	public View.OnClickListener batchSearchIsbnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean connFlag =  InfoHelper.checkNetWork(BookListActivity.this);
			if(connFlag){
				if (isbnData == null || isbnData.size() == 0) {
					Toast.makeText(BookListActivity.this.getParent(), "无isbn！", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					catchBookByIsbnList(isbnData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(BookListActivity.this.getParent(), "网络连接失败，请检查网络设置！", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Switches to ISBN mode: reloads the saved ISBNs, swaps in a SimpleAdapter bound to the isbn
	 * key, and installs the ISBN delete and lookup handlers in place of the rack ones.
	 */
	public View.OnClickListener isbnListClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			bookRackButton.setEnabled(true);
			isbnButton.setEnabled(false);
			bookRackButton.setTextColor(getResources().getColor(R.color.bookrack_top_color_click));
			isbnButton.setTextColor(getResources().getColor(R.color.bookrack_top_color));
			
			bookRackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookrack_top_button1));
			isbnButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookrack_top_click_button2));
			
			isbnData = getIsbnData();
			if (isbnData != null && isbnData.size() > 0) {
				nolocalBook.setVisibility(View.GONE);
				lineone.setVisibility(View.VISIBLE);
				batchSearchIsbn.setVisibility(View.VISIBLE);
			}else {
				batchSearchIsbn.setVisibility(View.GONE);
				nolocalBook.setVisibility(View.VISIBLE);
				nolocalBook.setText(getResources().getText(R.string.txt_noisbn));
				lineone.setVisibility(View.GONE);
			}
			
			isbnAdapter = new SimpleAdapter(BookListActivity.this, isbnData, R.layout.isbnlistitem,
					new String[] {"isbn"}, new int[] {R.id.list_title});
			
			bookRacklistView.setAdapter(isbnAdapter);
			bookRacklistView.setOnItemLongClickListener(deleteIsbnList);
			bookRacklistView.setOnItemClickListener(isbnBookPriceItemClickListener);
			
			isbnAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Wraps each saved ISBN in a map under the isbn key. When nothing is saved it returns an empty
	 * list, not null. Example: a stored 111|222| gives two rows, 111 and 222.
	 */
	private List<Map<String, String>> getIsbnData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String[] isbnArray = getISBNArray();
		if (isbnArray == null || isbnArray.length <= 0) {
			return list;
		}
		
		for (String isbn : isbnArray) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("isbn", isbn);
			list.add(map);
		}
		return list;
	}
	
	/**
	 * Switches back to rack mode, rereading the database so that changes made elsewhere show, and
	 * installs a fresh rack adapter with its handlers.
	 */
	public View.OnClickListener bookRackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			bookRackButton.setEnabled(false);
			isbnButton.setEnabled(true);
			batchSearchIsbn.setVisibility(View.GONE);
			
			bookRackButton.setTextColor(getResources().getColor(R.color.bookrack_top_color));
			isbnButton.setTextColor(getResources().getColor(R.color.bookrack_top_color_click));
			
			bookRackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookrack_top_click_button1));
			isbnButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookrack_top_button2));
			
			mData = getData();
			if (mData != null && mData.size() > 0) {
				nolocalBook.setVisibility(View.GONE);
				lineone.setVisibility(View.VISIBLE);
			}else {
				nolocalBook.setVisibility(View.VISIBLE);
				nolocalBook.setText(getResources().getText(R.string.txt_nobooks));
				lineone.setVisibility(View.GONE);
			}
			
			bookRackAdapter = new BookListAdapter(getParent(), BookListActivity.this, mData, bookRacklistView);
			bookRacklistView.setAdapter(bookRackAdapter);
			bookRacklistView.setOnItemLongClickListener(longlist);
			bookRacklistView.setOnItemClickListener(bookPriceItemClickListener);
			
			bookRackAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Turns each stored book into a list row. Each field starts at its label; the label's length
	 * is skipped (5 for price and author, 6 for publisher, 7 for date and image), and the value
	 * runs up to the next newline. The image link takes everything after its label to the end of
	 * the text.
	 */
	private List<Map<String, String>> getData() {
		List<BookInfo> books = dbManager.getBookInfoItems();

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, String> map;

		for (BookInfo book : books) {
			map = new HashMap<String, String>();
			String bookInfo = book.getInfo();
			map.put("isbn", book.getIsbn());
			// Reset for each book so that one book's price cannot carry over into the next.
			realPrice = "0.00";
			if (bookInfo != null && !bookInfo.equals("")) {
				if (bookInfo.contains("价格 : ")) {
					String fromLabel = bookInfo.substring(bookInfo.indexOf("价格 : "), bookInfo.length());
					// Example: a line 价格 : 29.00元 gives 29.00 once the unit is cut off, and the
					// detail text shows 29.00元.
					realPrice = fromLabel.substring(5, fromLabel.indexOf("\n"));
					if (realPrice.contains("元")) {
						realPrice = realPrice.substring(0, realPrice.indexOf("元"));
					}
				}
				
				String author = "";
				if (bookInfo.contains("作者 : ")) {
					String fromLabel = bookInfo.substring(bookInfo.indexOf("作者 : "), bookInfo.length());
					author = fromLabel.substring(5, fromLabel.indexOf("\n"));
				}
				
				if (bookInfo.contains("图片链接 : ")) {
					String fromLabel = bookInfo.substring(bookInfo.indexOf("图片链接 : "), bookInfo.length());
					String realPic = fromLabel.substring(7, fromLabel.length());
					map.put("bookImg", realPic);
				}
				
				String bookVersion = "";
				if (bookInfo.contains("出版社 : ")) {
					bookVersion = bookInfo.substring(bookInfo.indexOf("出版社 : "),
							bookInfo.length());
					bookVersion = bookVersion.substring(6,
							bookVersion.indexOf("\n"));
				}
						
				String pubDate = "";
				if (bookInfo.contains("出版时间 : ")) {
					pubDate = bookInfo.substring(bookInfo.indexOf("出版时间 : "),
							bookInfo.length());
					pubDate = pubDate.substring(7,
							pubDate.indexOf("\n"));
				}
				
				// A value of 0.00 stands for no price, so both values are blanked. If
				// Utils.isNumeric rejects the text, the raw text is shown as the price and
				// realPrice goes back to 0.00.
				String rPrice = realPrice + "元";
				if (realPrice.equals("0.00")) {
					realPrice = "";
					rPrice = "";
				}
				
				boolean numeric = Utils.isNumeric(realPrice);
				if (!numeric) {
					rPrice = realPrice;
					realPrice = "0.00";
				}
				
				String bookDetail = "书名：" + book.getTitle() + "\n作者：" + author
						+ "\n定价：" + rPrice  + "\nISBN：" + book.getIsbn() 
						+ "\n出版社：" + bookVersion + "\n出版时间 : " + pubDate;
				map.put("bookDetail", bookDetail);
				
			} else {
				// A book with no info text still gets a row, holding a fixed placeholder detail.
				map.put("bookDetail", "无豆瓣详情");
			}
			list.add(map);
		}
		
		return list;
	}
	
	/**
	 * Appends one map per stored book to mData with the raw title, info and price strings, unlike
	 * getData, which builds display text; existing rows are kept, not replaced.
	 */
	private void updateData() {
		List<BookInfo> books = dbManager.getBookInfoItems();

		Map<String, String> map;

		for (BookInfo book : books) {
			map = new HashMap<String, String>();
			map.put("isbn", book.getIsbn());
			map.put("title", book.getTitle());
			map.put("info", book.getInfo());
			map.put("oldBookPrice", book.getOldBookPrice());
			map.put("sitePrice", book.getSitePrice());

			mData.add(map);
		}
	}
	
	/**
	 * Rack mode long click: stores the row's isbn and position, then asks before deleting.
	 */
	public AdapterView.OnItemLongClickListener longlist = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> ada, View v, int position,
				long id) {
			Map<String, String> book = mData.get(position);
			isbn = book.get("isbn");
			posi = position;
			showDialog(BookListActivity.this.getParent());

			return true;
		}
	};
	
	/**
	 * ISBN mode long click: only the position is stored, because deleteISBN removes by index.
	 */
	public AdapterView.OnItemLongClickListener deleteIsbnList = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> ada, View v, int position,
				long id) {
			posi = position;
			showDialogAboutISBN(BookListActivity.this.getParent());
			return true;
		}
	};
	
	/**
	 * On confirm, deletes the book from the database by isbn, then removes row posi from mData
	 * even if the database call threw, and updates the empty-state views.
	 */
	private void showDialog(Context con) {
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setIcon(R.drawable.launcher_icon);
		builder.setTitle(getString(R.string.title_about));
		builder.setMessage("是否删除这条记录？");
		builder.setPositiveButton(R.string.button_open_series,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dbManager.deleteByIsbn(isbn);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mData.remove(posi);
						if (mData != null && mData.size() > 0) {
							nolocalBook.setVisibility(View.GONE);
							lineone.setVisibility(View.VISIBLE);
						} else {
							nolocalBook.setVisibility(View.VISIBLE);
							lineone.setVisibility(View.GONE);
						}
						bookRackAdapter.notifyDataSetChanged();

					}
				});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
	
	private void showDialogAboutISBN(Context con) {
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setIcon(R.drawable.launcher_icon);
		builder.setTitle(getString(R.string.title_about));
		builder.setMessage("是否删除这条记录？");
		builder.setPositiveButton(R.string.button_open_series,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The entry at posi is removed from the saved string and from
							// isbnData; the indexes match because isbnData was built from the same
							// array.
							deleteISBN(posi);
						} catch (Exception e) {
							e.printStackTrace();
						}
						isbnData.remove(posi);
						if (isbnData != null && isbnData.size() > 0) {
							nolocalBook.setVisibility(View.GONE);
							lineone.setVisibility(View.VISIBLE);
						} else {
							nolocalBook.setVisibility(View.VISIBLE);
							lineone.setVisibility(View.GONE);
						}
						isbnAdapter.notifyDataSetChanged();

					}
				});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
	
	
	/**
	 * Rewrites the saved ISBN string without the entry at position, keeping the
	 * pipe-after-each-entry format that getISBNArray expects. Example: 111|222|333| with position
	 * 1 becomes 111|333|; removing the only entry stores an empty string, which reads back as no
	 * ISBNs.
	 */
	private void deleteISBN(int position) {
		String [] isbnArray = getISBNArray();
		StringBuilder isbnBuilder = new StringBuilder();
		if (isbnArray != null && isbnArray.length > 0) {
			for (int i = 0; i < isbnArray.length; i++) {
				if (i == position) {
					continue;
				}else {
					isbnBuilder.append(isbnArray[i]).append("|");
				}
			}
			
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString(getResources().getString(R.string.isbnList), isbnBuilder.toString());
			editor.commit();
		}
	}
	
	/**
	 * Rack mode click: reloads the full book by isbn and rebuilds its site prices from sitePrice,
	 * then opens BookInfoActivity in show mode.
	 */
	public AdapterView.OnItemClickListener bookPriceItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> book = mData.get(position);
			BookInfo bookInfo = new BookInfo();
			bookInfo.setIsbn(book.get("isbn"));
			
			bookInfo = dbManager.getByIsbn(bookInfo.getIsbn());
			
			String sitePrice = bookInfo.getSitePrice();
			if (sitePrice != null && !sitePrice.equals("")) {
				List<NetBookInfo> allInfo =  new ArrayList<NetBookInfo>();
				// sitePrice holds entries separated by semicolons, each made of name, price and
				// link separated by commas. Example: name1,30.5,link1;name2,28,link2 gives two
				// NetBookInfo entries.
				String[] everySite = sitePrice.split(";");
				for (int k = 0; k < everySite.length; k++) {
					NetBookInfo netInfo = new NetBookInfo();
					String[] nameAndPrice = everySite[k].split(",");
					netInfo.setNetName(nameAndPrice[0]);
					netInfo.setBookPrice(nameAndPrice[1]);
					netInfo.setBookHttp(nameAndPrice[2]);
					allInfo.add(netInfo);
				}
				bookInfo.setNetBookInfos(allInfo);
			}
			
			Intent bookinfoIntent = new Intent(BookListActivity.this, BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", bookInfo);
			bookinfoIntent.putExtra("notAll", true);
			bookinfoIntent.putExtra("TYPE", "show");
			((TabBookListGroup)BookListActivity.this.getParent()).switchActivity("book_info",bookinfoIntent, R.anim.push_left_in, R.anim.push_left_out);
		}
		
	};

	
	/**
	 * ISBN mode click: with a network and an ISBN that ISBN.checkISBN accepts, it starts the
	 * lookup and at once drops that ISBN from the saved list; a rejected ISBN shows a notice and
	 * stays saved.
	 */
	public AdapterView.OnItemClickListener isbnBookPriceItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> book = (Map<String, String>) bookRacklistView.getItemAtPosition(position);
			String isbn = book.get("isbn");
			
			boolean connFlag =  InfoHelper.checkNetWork(BookListActivity.this);
			if(connFlag){
				try{
					boolean isbnCheckFlag = ISBN.checkISBN(isbn);
					if(isbnCheckFlag){
						catchBookByIsbn(isbn);
						removeSavedISBN(isbn);
					} else {
						showDialog(BookListActivity.this.getParent(), "提示", "ISBN 不符合标准!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				Toast.makeText(BookListActivity.this.getParent(), "网络连接失败，请检查网络设置！", Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
	
	/**
	 * Unlike deleteISBN this removes by value, so every copy of the ISBN goes; when nothing is
	 * saved, nothing is written.
	 */
	private void removeSavedISBN(String isbn){
		String [] isbnArray = getISBNArray();
		StringBuilder isbnBuilder = new StringBuilder();
		if (isbnArray != null && isbnArray.length > 0) {
			for (int i = 0; i < isbnArray.length; i++) {
				if (isbnArray[i].equals(isbn)) {
					continue;
				}else {
					isbnBuilder.append(isbnArray[i]).append("|");
				}
			}
			
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString(getResources().getString(R.string.isbnList), isbnBuilder.toString());
			editor.commit();
		}
	}
	
	/**
	 * The stored string ends with a pipe, so the last character is dropped before splitting on the
	 * escaped pipe. Returns null when nothing is saved.
	 */
	private String [] getISBNArray(){
		String [] isbnArray = null;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
		String isbns = setting.getString(getResources().getString(R.string.isbnList), "");
		if (isbns != null && !isbns.equals("")) {
			isbnArray = isbns.substring(0, isbns.length()-1).split("\\|");
		}
		return isbnArray;
	}
	
	
	/**
	 * Looks up the ISBNs one at a time on the calling thread. It starts a DoubanPriceTask thread
	 * per entry and spins until Utils.isAnyThreadWorking reports that thread done, then adds the
	 * book and moves on. The collected books go to isbnListHandler as one ISBNListBean before the
	 * progress dialog is cancelled.
	 */
	private void catchBookByIsbnList(final List<Map<String, String>> mData){
		try{
			progress = new ProgressDialog(this.getParent());
			progress.setTitle(getString(R.string.title_about));
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");
			progress.setCancelable(true);
			progress.show();
			List<BookInfo> books = new ArrayList<BookInfo>();
			for (Map<String, String> map : mData) {
				// Each pass replaces the shared bookInfo field, so the task fills the same object
				// that this pass adds to the list.
				bookInfo = new BookInfo();
				DoubanPriceTask dTask = new DoubanPriceTask(map.get("isbn"), bookInfo);
				Thread thread = new Thread(dTask);
				thread.start();
				while (Utils.isAnyThreadWorking(thread)) {

				}
				books.add(bookInfo);
			}
			
			ISBNListBean isbnListBean = new ISBNListBean();
			isbnListBean.setList(books);
			
			Message message = Message.obtain();
			message.obj = isbnListBean;
			isbnListHandler.sendMessage(message);
			
			progress.cancel();
			progress = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 通过isbn获取图书信息
	 * @param isbn
	 */
	private void catchBookByIsbn(final String isbn) {
		try {
			progress = new ProgressDialog(this.getParent());
			progress.setTitle(getString(R.string.title_about));
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");
			progress.setCancelable(true);
			progress.show();
			// errorFlag starts at 0 because the timer adds it to the count of collected site
			// prices.
			bookInfo = new BookInfo();
			bookInfo.setErrorFlag(0);
			bookInfo.setIsbn(isbn);
			DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);

			Thread thread = new Thread(dTask);
			thread.start();
			
			// A fresh site list for each lookup; each entry starts one SiteBookPriceTask thread
			// writing into the same bookInfo.
			allBookSite = new ArrayList<String[]>();
			Utils.addBookSite(allBookSite, getApplicationContext());
			if (allBookSite.size() > 0) {
				for (int i = 0; i < allBookSite.size(); i++ ) {
					SiteBookPriceTask task = new SiteBookPriceTask(allBookSite.get(i), isbn, bookInfo);
					Thread perThread = new Thread(task);
					perThread.start();
				}
			}
			monitorTimer = new Timer();
			
			// Polls once a second after a one-second delay. Each tick either ends the wait after
			// 60 ticks (about a minute) or finishes early. It finishes early once errorFlag plus
			// the number of site prices collected reaches the number of sites and the Douban thread
			// has set id 7. With 5 sites, 1 error and 4 prices, the count is 5 and the lookup ends.
			monitorTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					timers += 1;
					// Timeout path: if info is present, the partial result is shown, with notAll
					// set to false when some sites never answered; without info a busy-network
					// notice is shown.
					if (timers >= 60) {
						timers = 0;
						if (bookInfo.getInfo() != null && !bookInfo.getInfo().equals("")) {
							
							if (bookInfo.getNetBookInfos().size() != allBookSite.size()) {
								bookInfo.setNotAll(false);
							}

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
							// This branch runs on the timer thread, so the dialog is shown on the
							// UI thread through messageHandler.
							messageHandler.post(new Runnable() {
								public void run() {
									showDialog(BookListActivity.this.getParent(), "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});
						}
					} else {
						int count = bookInfo.getErrorFlag() + bookInfo.getNetBookInfos().size();
						if (count >= allBookSite.size() && bookInfo.getId() == 7) {
							timers = 0;
							if (bookInfo.getInfo() != null && !bookInfo.getInfo().equals("")) {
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
										showDialog(BookListActivity.this.getParent(), "提示", "查无此书！");
									}
								});
							}
						}
					}
				}
				
			}, 1000, 1000);

		} catch (Exception e) {
			// If setup throws, the progress dialog is closed and an error toast is shown.
			e.printStackTrace();
			progress.cancel();
			
			Toast.makeText(BookListActivity.this.getParent(), "查询信息出错!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		// A menu with no items is not opened, so one placeholder entry is added; onMenuOpened then
		// shows the grid dialog instead.
		menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    if(menuDialog==null){
	    	menuDialog = new AlertDialog.Builder(this)
	    		.setView(menuView)
	    		.show();
	    }
	    else{
	    	menuDialog.show();
	    }
	    return false;//返回为true 则显示系统menu
	}
	
	
	/**
	 * 导出书架图书为xls或csv
	 * @param type
	 * @param books
	 */
	private void exportBookRack(String type, final List<BookInfo> books) {
		// The file name is booklist_ plus the date as yyyyMMdd plus the lower-cased type, so a
		// second export on the same day uses the same name.
		String date = Utils.getFormatDate(new Date(), "yyyyMMdd");

		final String fileName = "booklist_" + date + "." + type.toLowerCase();

		new AlertDialog.Builder(this.getParent())
				.setMessage("您确定要将书架的图书导出到\"sdcard/bookradar_download/" + fileName + "\"?")
				.setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							// The export rows are built first; the folder and the file are created
							// only when there is at least one row.
							parseExportBookInfoBean(books);
							if (exportBookInfoBeanList != null
									&& exportBookInfoBeanList.size() > 0) {
								
								File file = new File("/mnt/sdcard/bookradar_download");
								// The folder is created when it is missing or when a plain file
								// holds its name.
								if (!file.exists() || file.isFile()) {
									file.mkdir();
								}
								
								
								if (type.equals("XLS")) {
									createExcel(fileName);
								} else if (type.equals("CSV")) {
									createCSV(fileName);
								}
							}
						}
				}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
	}
	
	
	/**
	 * Writes the header and one row per book. Store prices fill columns 6 to 12 by store name and
	 * stay blank for stores a book has no price from.
	 */
	private void createCSV(String fileName) {
		String files = "/mnt/sdcard/bookradar_download/" + fileName;
		List<String[]> allElements = new ArrayList<String[]>();

		String[] header = sheetHeaders;

		allElements.add(header);
		try {

			File file = new File(files);
			file.createNewFile();
			OutputStream out = new FileOutputStream(file);
			
			// Three fixed bytes are written straight to the stream before the writer wraps it, so
			// they come before the header.
			out.write(new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf});
			Writer writer = new OutputStreamWriter(out);
			// Comma separator, and the null character as quote character, which opencsv treats as
			// no quoting.
			CSVWriter csvw = new CSVWriter(writer,',','\0');
			csvw.writeNext(header);
			for (int i = 0; i < exportBookInfoBeanList.size(); i++) {
				ExportBookInfoBean exBookInfoBean = exportBookInfoBeanList.get(i);
				
				// The ISBN gets two leading spaces; columns 6 to 12 start empty.
				String[] data = new String[]{ "  " + exBookInfoBean.getIsbn(), exBookInfoBean.getTitle(),
						exBookInfoBean.getAuthor(), exBookInfoBean.getPublisher(), 
						exBookInfoBean.getPublicationDate(), exBookInfoBean.getOrgPrice(), "", "", "", "", "", "", ""
				};
				
				List<NetBookInfo> netBookInfos =  exBookInfoBean.getNetBookInfos();
				for (NetBookInfo netInfo : netBookInfos) {
					if (netInfo.getNetName().equals("京东")) {
						data[6] = netInfo.getBookPrice();
					} else if (netInfo.getNetName().equals("当当")){
						data[7] = netInfo.getBookPrice();
					}else if (netInfo.getNetName().equals("卓越")){
						data[8] = netInfo.getBookPrice();
					}else if (netInfo.getNetName().equals("文轩")){
						data[9] = netInfo.getBookPrice();
					}else if (netInfo.getNetName().equals("蔚蓝")){
						data[10] = netInfo.getBookPrice();
					}else if (netInfo.getNetName().equals("北发")){
						data[11] = netInfo.getBookPrice();
					}else if (netInfo.getNetName().equals("99")){
						data[12] = netInfo.getBookPrice();
					}
				}
				
				csvw.writeNext(data);
				
				// Flushes after rows 0, 50, 100 and so on; close flushes the rest.
				if (i % 50 == 0) {
					csvw.flush();
				}
			}
			csvw.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout as createCSV, but in an XLS sheet: headers in row 0, book i in row i + 1, store
	 * prices in columns 6 to 12.
	 */
	private void createExcel(String fileName) {
		try {
			WritableWorkbook book = Workbook.createWorkbook(new File(
					"/mnt/sdcard/bookradar_download/" + fileName));

			WritableSheet sheet = book.createSheet("我的书架", 0);

			createHeader(sheet);
			for (int i = 0; i < exportBookInfoBeanList.size(); i++) {
				ExportBookInfoBean exBookInfoBean = exportBookInfoBeanList.get(i);
				
				Label label1 = new Label(0, i + 1, exBookInfoBean.getIsbn());
				sheet.addCell(label1);
				
				Label label2 = new Label(1, i + 1, exBookInfoBean.getTitle());
				sheet.addCell(label2);
				
				Label label3 = new Label(2, i + 1, exBookInfoBean.getAuthor());
				sheet.addCell(label3);
				
				Label label4 = new Label(3, i + 1, exBookInfoBean.getPublisher());
				sheet.addCell(label4);
				
				Label label5 = new Label(4, i + 1, exBookInfoBean.getPublicationDate());
				sheet.addCell(label5);
				
				Label label6 = new Label(5, i + 1, exBookInfoBean.getOrgPrice());
				sheet.addCell(label6);
				
				List<NetBookInfo> netBookInfos =  exBookInfoBean.getNetBookInfos();
				for (NetBookInfo netInfo : netBookInfos) {
					Label label = null;
					if (netInfo.getNetName().equals("京东")) {
						label = new Label(6, i + 1, netInfo.getBookPrice());
					} else if (netInfo.getNetName().equals("当当")){
						label = new Label(7, i + 1, netInfo.getBookPrice());
					}else if (netInfo.getNetName().equals("卓越")){
						label = new Label(8, i + 1, netInfo.getBookPrice());
					}
					else if (netInfo.getNetName().equals("文轩")){
						label = new Label(9, i + 1, netInfo.getBookPrice());
					}
					else if (netInfo.getNetName().equals("蔚蓝")){
						label = new Label(10, i + 1, netInfo.getBookPrice());
					}
					else if (netInfo.getNetName().equals("北发")){
						label = new Label(11, i + 1, netInfo.getBookPrice());
					}
					else if (netInfo.getNetName().equals("99")){
						label = new Label(12, i + 1, netInfo.getBookPrice());
					}
					
					sheet.addCell(label);
				}
				
			}

			book.write();
			book.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes sheetHeaders across row 0, one column per title.
	 */
	private void createHeader(WritableSheet sheet) {
		try {
			for (int i = 0; i < sheetHeaders.length; i++) {
				Label label = new Label(i, 0, sheetHeaders[i]);
				sheet.addCell(label);
			}
		} catch (RowsExceededException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is passed to the hosting BaseGroup so that the group handles it.
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}
	
	
	/**
	 * Builds one export bean per book, parsing labels the same way as getData. Author, publisher,
	 * date and price are set only when info exists. Site prices come from the same semicolon and
	 * comma list, each with 元 appended, so 28 becomes 28元.
	 */
	private void parseExportBookInfoBean(List<BookInfo> books) {
		exportBookInfoBeanList = new ArrayList<ExportBookInfoBean>();
		
		for (BookInfo book : books) {
			ExportBookInfoBean exportBookInfoBean = new ExportBookInfoBean();
			exportBookInfoBean.setIsbn(book.getIsbn());
			exportBookInfoBean.setTitle(book.getTitle());
			
			String bookInfo = book.getInfo();
			realPrice = "0.00";
			if (bookInfo != null && !bookInfo.equals("")) {
				if (bookInfo.contains("价格 : ")) {
					String fromLabel = bookInfo.substring(bookInfo.indexOf("价格 : "), bookInfo.length());
					realPrice = fromLabel.substring(5, fromLabel.indexOf("\n"));
					if (realPrice.contains("元")) {
						realPrice = realPrice.substring(0, realPrice.indexOf("元"));
					}
				}
				
				String author = "";
				if (bookInfo.contains("作者 : ")) {
					String fromLabel = bookInfo.substring(bookInfo.indexOf("作者 : "), bookInfo.length());
					author = fromLabel.substring(5, fromLabel.indexOf("\n"));
				}
				exportBookInfoBean.setAuthor(author);
				
				String bookVersion = "";
				if (bookInfo.contains("出版社 : ")) {
					bookVersion = bookInfo.substring(bookInfo.indexOf("出版社 : "),
							bookInfo.length());
					bookVersion = bookVersion.substring(6,
							bookVersion.indexOf("\n"));
				}
				exportBookInfoBean.setPublisher(bookVersion);
				
				String pubDate = "";
				if (bookInfo.contains("出版时间 : ")) {
					pubDate = bookInfo.substring(bookInfo.indexOf("出版时间 : "),
							bookInfo.length());
					pubDate = pubDate.substring(7,
							pubDate.indexOf("\n"));
				}
				exportBookInfoBean.setPublicationDate(pubDate);
				
				String rPrice = realPrice + "元";
				if (realPrice.equals("0.00")) {
					realPrice = "";
					rPrice = "";
				}
				
				boolean numeric = Utils.isNumeric(realPrice);
				if (!numeric) {
					rPrice = realPrice;
					realPrice = "0.00";
				}
				exportBookInfoBean.setOrgPrice(rPrice);
			}
			
			
			String sitePrice = book.getSitePrice();
			if (sitePrice != null && !sitePrice.equals("")) {
				List<NetBookInfo> allInfo =  new ArrayList<NetBookInfo>();
				String[] everySite = sitePrice.split(";");
				for (int k = 0; k < everySite.length; k++) {
					NetBookInfo netInfo = new NetBookInfo();
					String[] nameAndPrice = everySite[k].split(",");
					netInfo.setNetName(nameAndPrice[0]);
					netInfo.setBookPrice(nameAndPrice[1] + "元");
					netInfo.setBookHttp(nameAndPrice[2]);
					allInfo.add(netInfo);
				}
				exportBookInfoBean.setNetBookInfos(allInfo);
			}
			
			exportBookInfoBeanList.add(exportBookInfoBean);
		}
	}

	
	/**
	 * Shows a message dialog whose OK button only closes it.
	 */
	private void showDialog(Context con, String title, String msg) {
		new AlertDialog.Builder(con)
				.setTitle(getString(R.string.title_about))
				.setIcon(R.drawable.launcher_icon)
				.setMessage(msg)
				.setPositiveButton("确定", null).create().show();
	}
	
	// 使用AsyncTask导出XLS
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
		
		@Override
		protected String doInBackground(String... exportType) {
			boolean isXls = exportType[0].equals("XLS");
			
			try {
				
				if (isXls) {
					WritableWorkbook book = Workbook.createWorkbook(new File("/mnt/sdcard/bookradar_download/bookrack.xls"));

					WritableSheet sheet = book.createSheet("我的书架", 0);

					createHeader(sheet);
					int totalCount = exportBookInfoBeanList.size()+1;
					for (int i = 0; i < exportBookInfoBeanList.size(); i++) {
						ExportBookInfoBean exBookInfoBean = exportBookInfoBeanList.get(i);
						
						Label label1 = new Label(0, i + 1, exBookInfoBean.getIsbn());
						sheet.addCell(label1);
						
						Label label2 = new Label(1, i + 1, exBookInfoBean.getTitle());
						sheet.addCell(label2);
						
						Label label3 = new Label(2, i + 1, exBookInfoBean.getAuthor());
						sheet.addCell(label3);
						
						Label label4 = new Label(3, i + 1, exBookInfoBean.getPublisher());
						sheet.addCell(label4);
						
						Label label5 = new Label(4, i + 1, exBookInfoBean.getPublicationDate());
						sheet.addCell(label5);
						
						Label label6 = new Label(5, i + 1, exBookInfoBean.getOrgPrice());
						sheet.addCell(label6);
						
						List<NetBookInfo> netBookInfos =  exBookInfoBean.getNetBookInfos();
						for (NetBookInfo netInfo : netBookInfos) {
							Label label = null;
							if (netInfo.getNetName().equals("京东")) {
								label = new Label(6, i + 1, netInfo.getBookPrice());
							} else if (netInfo.getNetName().equals("当当")){
								label = new Label(7, i + 1, netInfo.getBookPrice());
							}else if (netInfo.getNetName().equals("卓越")){
								label = new Label(8, i + 1, netInfo.getBookPrice());
							}
							else if (netInfo.getNetName().equals("文轩")){
								label = new Label(9, i + 1, netInfo.getBookPrice());
							}
							else if (netInfo.getNetName().equals("蔚蓝")){
								label = new Label(10, i + 1, netInfo.getBookPrice());
							}
							else if (netInfo.getNetName().equals("北发")){
								label = new Label(11, i + 1, netInfo.getBookPrice());
							}
							else if (netInfo.getNetName().equals("99")){
								label = new Label(12, i + 1, netInfo.getBookPrice());
							}
							
							sheet.addCell(label);
						}
						
						// totalCount includes the header row, so with 3 books it is 4 and progress
						// goes 50, 75, 100.
						publishProgress("" + ((i + 2) * 100 / totalCount));
						
						// Each row is followed by a two-second pause before the next is written.
						Thread.sleep(2000);
					}

					book.write();
					book.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			// 设置进度
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected void onPostExecute(String unused) {
			// 导出完毕后将进度条框关掉
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	}
	
	/**
	 * Whenever scrolling stops, the list jumps to its last item.
	 */
	public AbsListView.OnScrollListener bookPriceOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				bookRacklistView.setSelection(view.getCount() - 1);// 设置ListView位于所有条目的最后索引处
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};
	
	/**
	 * Opens BookInfoActivity in the tab group with the BookInfo that the lookup timer sent.
	 */
	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent bookinfoIntent = new Intent(BookListActivity.this, BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo)msg.obj);
			((TabBookListGroup)BookListActivity.this.getParent()).switchActivity("book_info",bookinfoIntent, R.anim.push_left_in, R.anim.push_left_out);
		}

	}
	
	/**
	 * Opens IsbnListActivity with the ISBNListBean from the batch lookup.
	 */
	class IsbnListHandler extends Handler {

		public IsbnListHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent isbnListIntent = new Intent(BookListActivity.this, IsbnListActivity.class);
			isbnListIntent.putExtra("isbnBooks", (ISBNListBean)msg.obj);
			((TabBookListGroup)BookListActivity.this.getParent()).switchActivity("book_info",isbnListIntent, R.anim.push_left_in, R.anim.push_left_out);
		}

	}

}
