/*
 * Search screen hosted inside a parent tab group: the user scans a barcode or types text, and the
 * query is sent to an ISBN lookup or to a title/author search. An ISBN lookup starts one
 * DoubanPriceTask plus one SiteBookPriceTask per configured site, all writing into one BookInfo. A
 * Timer polls that object every second and, once every task has reported or 60 ticks pass, it
 * cancels the progress dialog and hands the result to MessageHandler. A text search starts one
 * BookSummaryTask and a similar timer that waits for its thread to end before passing the
 * MainBookSummary to BooksListMessageHandler. Both handlers open the next screen through the
 * parent group's switchActivity.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.liucd.share.common.InfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 图书查询主界面
 */
public class FindBookActivity extends Activity {
	/**
	 * Ids handled by onCreateDialog; other ids produce no dialog.
	 */
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_FINDEXCEPTION = 3;
	private Button btn_findbook;
	/**
	 * Both are bound to the looper of onCreate, the main thread, so timer callbacks can reach the
	 * UI through them.
	 */
	private Handler messageHandler,booksListHandler;
	private ProgressDialog progress;
	private AutoCompleteTextView txt_input;
	private String isbn;
	private BookInfo bookInfo;
	private FindBookDBManager dbManager;
	/**
	 * Rebuilt on each ISBN search; its size is the number of site reports the monitor waits for.
	 */
	public List<String[]> allBookSite;
	private ArrayAdapter<String> arrayAdapter;	
	/**
	 * Search history read once at creation; later changes to the stored list do not refresh the
	 * dropdown.
	 */
	private String[] keyInputArray;
	private Timer monitorTimer;
	private List<BookSummary> bookList;
	private MainBookSummary mainBookSummary;
	/**
	 * Tick counter shared by whichever monitor timer is running; at one tick per second, 60 ticks
	 * is the roughly one-minute timeout, and it is reset to 0 whenever a search finishes.
	 */
	public int timers = 0;
	
	
	
	public final static String MAIL_POST = "mail_post";
	public final static String MAIL_USER = "mail_user";
	public final static String MAIL_PASS = "mail_pass";
	public final static String MAIL_POINT = "mail_point";

	public ProgressDialog getProgress() {
		return progress;
	}
	public void setProgress(ProgressDialog progress) {
		this.progress = progress;
	}
	public BookInfo getBookInfo() {
		return bookInfo;
	}
	public void setBookInfo(BookInfo bookInfo) {
		this.bookInfo = bookInfo;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dbManager = new FindBookDBManager(this);
        
        setContentView(R.layout.main);        
        //初始化相关控件,并添加事件
        btn_findbook = (Button)findViewById(R.id.btn_findbook);
        btn_findbook.setOnClickListener(findByCode);
        
        // The adapter is attached only when stored history is non-empty.
        keyInputArray = getISBNArray();
        txt_input = (AutoCompleteTextView)findViewById(R.id.txt_inputcode);
		//构造AutoComplete
		if(keyInputArray !=null && keyInputArray.length >0){
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, keyInputArray);
			txt_input.setAdapter(arrayAdapter);
		}
		txt_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and restored when it loses focus.
				if(txt_input.hasFocus()){
					txt_input.setHint("");
				}else{
					txt_input.setHint("书名、作者、ISBN");
				}
			}
		});
        findViewById(R.id.btn_findbyinput).setOnClickListener(findByInput);
        
        // onCreate runs on the main thread, so this is the main looper.
        Looper looper = Looper.myLooper();
        messageHandler = new MessageHandler(looper);
        booksListHandler = new BooksListMessageHandler(looper);
    }
    
    /**
	 * 根据扫描的ISBN，检查与之前是否存在，如果存在则移除（实际存在于手机的SharedPreferences中）
	 * <br/> 存在理由：控制AutoCompleteTextView的内容设置
	 * @param isbn
	 */
    private void removeSavedISBN(String isbn){
		// Rebuilds the stored string without entries equal to isbn, each kept entry followed by
		// '|', e.g. a|b|c| minus b gives a|c|; nothing is written when history is empty.
		String[] isbnArray = getISBNArray();
		StringBuilder isbnBuilder = new StringBuilder();
		if(isbnArray!=null && isbnArray.length >0){
			for(int i=0;i<isbnArray.length;i++){
				if(!isbnArray[i].equals(isbn)){
					isbnBuilder.append(isbnArray[i]).append("|");
				}
			}
			
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = setting.edit();
			ed.putString(getResources().getString(R.string.isbnList), isbnBuilder.toString());
			ed.commit();
		}
	}
    
    /**
     * 获取手机的图书历史查询列表
     * @return
     */
    private String[] getISBNArray(){
    	String[] isbnArray = null;
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		String isbns = setting.getString(getResources().getString(R.string.isbnList), "");
		if(isbns !=null && !isbns.equals("")){
			// Strips the trailing '|' before splitting, e.g. a|c| gives [a, c]; empty history
			// returns null, so callers must check for null.
			isbnArray = isbns.substring(0, isbns.length()-1).split("\\|");
		}
		return isbnArray;
    }
    
    /**
     * 监听条形码扫描结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request code 0 matches the scan launched by findByCode; the scanned text arrives in the
    	// SCAN_RESULT extra.
    	if(requestCode == 0){
    		if(resultCode == RESULT_OK){    			
    			isbn = intent.getStringExtra("SCAN_RESULT");
    			txt_input.setText(isbn);
    			try {
					if(ISBN.checkISBN(isbn)){
						catchBookByIsbn(isbn);
					}else{
						showDialog(this.getParent(), "提示", "ISBN 不符合标准!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    

  //点击后启动条形码扫描
	public View.OnClickListener findByCode = new View.OnClickListener(){
		public void onClick(View v) {
			// Started through the parent group first; if the parent is not a TabFindBookGroup the
			// cast throws and this activity starts the scan itself.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");	        
	        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
	        try {
	        	((TabFindBookGroup)getParent()).startActivityForResult(intent, 0);
			} catch (Exception e) {
				startActivityForResult(intent, 0);
			}
		}
	};
	
	//点「查询」根据输入内容查询
	public View.OnClickListener findByInput = new View.OnClickListener() {
		public void onClick(final View v) {			
			//点查询后，首先查询信息
			String content = txt_input.getText().toString().trim();
			//判断是否输入的是isbn
			try {
				// Network is checked first; without it only a toast is shown and no search starts.
				if(InfoHelper.checkNetWork(FindBookActivity.this)){    			
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					// Valid ISBN input gets the full lookup and is removed from stored history;
					// any other text becomes a title/author search.
					if(ISBN.checkISBN(content)){
						isbn = content;
						catchBookByIsbn(isbn);
						removeSavedISBN(isbn);
					}else{
						catchBookByAuthorOrTitle(content);
					}        	
				}else{
					Toast.makeText(getParent(), "网络连接失败，请检查网络设置！", Toast.LENGTH_LONG).show();
				}
			} catch(Exception e){
				e.printStackTrace();
				showDialog(FindBookActivity.this.getParent(), "提示", "系统错误!");
			}
		}
	};
	
	/**
	 * 根据作者或书名来获得相关信息
	 * @param content
	 */
	private void catchBookByAuthorOrTitle(String content) {
		// A new summary is built per search and filled by the task thread while the timer reads
		// it.
		mainBookSummary = new MainBookSummary();
		mainBookSummary.setSearchText(content);
		progress = new ProgressDialog(this.getParent());
		progress.setTitle(getString(R.string.title_about));
		progress.setIcon(R.drawable.launcher_icon);
		progress.setMessage("正在读取图书列表，请耐心等待...");
		progress.setCancelable(false);
		progress.show();
		String url = "http://book.douban.com/subject_search?start=0&search_text=" + Uri.encode(content) + "&cat=1001";
		BookSummaryTask bookSummaryTask = new BookSummaryTask(url,mainBookSummary);
		final Thread thread = new Thread(bookSummaryTask);
		thread.start();
		//启动定时器，监控抓取请求
		monitorTimer = new Timer();
		// Fires every 1000 ms after a 1000 ms delay, on the Timer's own thread.
		monitorTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timers++;
				// Once the thread has ended, a non-empty list opens the list screen and an empty
				// one posts a not-found alert.
				if(!isAnyThreadWorking(thread)){
					bookList = mainBookSummary.getBookSummaryList();
					timers = 0;
					if(bookList !=null && bookList.size() !=0){
						//获取书籍，跳转
						Message message = Message.obtain();
						message.obj = mainBookSummary;
						// Rebuilt on the main looper so handleMessage runs on the UI thread rather
						// than the timer thread.
						booksListHandler = new BooksListMessageHandler(FindBookActivity.this.getMainLooper());
						booksListHandler.sendMessage(message);
						//释放相关资源
						progress.cancel();
						monitorTimer.cancel();
					}else{
						//弹出提示框
						progress.cancel();
						progress = null;
						monitorTimer.cancel();
						monitorTimer = null;
						//交给主线程弹出提示框
						messageHandler.post(new Runnable() {
							public void run() {
								FindBookActivity.this.showDialog(FindBookActivity.this.getParent(), "提示", "查无此书！");
							}
						});
					}
				}else{//未解析之前的控制体
					// After 60 ticks with the thread still alive, whatever partial list exists is
					// shown; the thread itself is not stopped.
					if(timers >= 60){
						timers = 0;
						bookList = mainBookSummary.getBookSummaryList();
						if(bookList !=null && bookList.size() >0){
							Message message = Message.obtain();
							message.obj = mainBookSummary;
							booksListHandler.sendMessage(message);
							//释放相关资源
							progress.cancel();
							monitorTimer.cancel();
						}else{
							//弹出提示框
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							messageHandler.post(new Runnable() {
								public void run() {
									FindBookActivity.this.showDialog(FindBookActivity.this.getParent(), "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});
						}
					}
					
				}
					
			}
		}, 1000, 1000); 
	}
	
	/**
	 * 检查线程是否已处理完毕
	 * @param thread
	 * @return
	 */
	private boolean isAnyThreadWorking(Thread thread){
		boolean someoneIsWorking = false;
		Thread.State state = thread.getState();
		// True from start until the thread terminates; a finished thread gives false.
		if (thread.isAlive() || state == Thread.State.RUNNABLE) {
			someoneIsWorking = true;
		}				
		return someoneIsWorking;
	}
	/**
	 * 根据ISBN来获得相关信息
	 * @param isbn
	 */
	private void catchBookByIsbn(String isbn) {
		try {						
			// 为多任务做准备
			progress = new ProgressDialog(this.getParent());
			progress.setTitle(getString(R.string.title_about));
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");
			progress.setCancelable(false);
			progress.show();
			// A fresh BookInfo is shared by every task of this search; errorFlag starts at 0
			// because the poll adds it to the result count.
			bookInfo = new BookInfo();
			bookInfo.setErrorFlag(0);
			bookInfo.setIsbn(isbn);
			final DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);
			Thread thread = new Thread(dTask);
			thread.start();
			
			// 初始化数据
			allBookSite = new ArrayList<String[]>();
			// Fills the site list; each entry gets its own thread below, all running alongside the
			// Douban thread.
			Utils.addBookSite(allBookSite,getApplicationContext());
			// 抓取各种图书信息
			if(allBookSite.size() >0){
				for (int i = 0; i < allBookSite.size(); i++) {
					SiteBookPriceTask task = new SiteBookPriceTask(
							allBookSite.get(i), isbn, bookInfo);
					Thread perThread = new Thread(task);
					perThread.start();
				}
			}
			
			// 启动定时器，监控抓取请求
			monitorTimer = new Timer();
			monitorTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					timers++;					
					// Timeout path: with Douban info present, the partial result is shown and
					// notAll is set false when fewer site results than sites arrived; without
					// info, a busy-network alert is posted.
					if(timers>= 60){
						timers = 0;
						// Site results alone do not count as found; only non-empty info from the
						// Douban task does.
						if(bookInfo.getInfo() !=null && !bookInfo.getInfo().equals("")){
							if(bookInfo.getNetBookInfos().size() != allBookSite.size()){
								bookInfo.setNotAll(false);
							}
							// Dialog and timer are cancelled and nulled before messaging, so no
							// later tick reaches this block.
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							Message message = Message.obtain();
							message.obj = bookInfo;
							messageHandler.sendMessage(message);
						}else{
							progress.cancel();
							progress = null;
							monitorTimer.cancel();
							monitorTimer = null;
							//交给主线程弹出提示框
							messageHandler.post(new Runnable() {
								public void run() {
									FindBookActivity.this.showDialog(FindBookActivity.this.getParent(), "提示", "当前网络繁忙，请稍后再尝试！");
								}
							});
						}
					}else{
						// Every site has reported when results plus errors reach the site count,
						// e.g. 5 sites with 3 results and 2 errors gives 5, and the Douban thread
						// has ended once it set id 7. With no sites only the Douban thread counts.
						int flag = (bookInfo.getNetBookInfos().size() + bookInfo.getErrorFlag());
						if (flag >= allBookSite.size() && bookInfo.getId() == 7) {
							timers = 0;
							// Reached only when all tasks have reported; notAll is set true on
							// this path.
							if(bookInfo.getInfo() !=null && !bookInfo.getInfo().equals("")){
								bookInfo.setNotAll(true);
								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								Message message = Message.obtain();
								message.obj = bookInfo;
								messageHandler.sendMessage(message);
							}else{
								progress.cancel();
								progress = null;
								monitorTimer.cancel();
								monitorTimer = null;
								//交给主线程弹出提示框
								messageHandler.post(new Runnable() {
									public void run() {
										FindBookActivity.this.showDialog(FindBookActivity.this.getParent(), "提示", "查无此书！");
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
			Toast.makeText(this.getParent(), "查询信息出错!",Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the two known ids build a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this.getParent());
			dialog = loadingDialog;
			loadingDialog.setTitle(getString(R.string.title_about));
			loadingDialog.setIcon(R.drawable.launcher_icon);
			loadingDialog.setMessage("正在读取图书信息，请稍等...");
			// The loading dialog is shown here as well as returned.
			loadingDialog.show();
			break;
		case DIALOG_FINDEXCEPTION:
			dialog = new AlertDialog.Builder(this.getParent())
					.setTitle(getString(R.string.title_about))
					.setIcon(R.drawable.launcher_icon)
					.setMessage("查询书籍信息出错,请重试")
					.setPositiveButton("确定", null)
					.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	 /**
     * 弹出提示框
     */
    private void showDialog(Context con,String title,String msg){
    	// The context decides which window owns the alert; callers pass the parent so it attaches
    	// to the tab host.
    	new AlertDialog.Builder(con).setTitle(getString(R.string.title_about))
        	.setIcon(R.drawable.launcher_icon)
        	.setMessage(msg)
        	.setPositiveButton("确定", null)
        	.create().show();
    }

	
	/**
	 * 返回键交由外层容器（BaseGroup）处理
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The parent's result is returned as this activity's result.
			return ((BaseGroup)getParent()).onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public BaseGroup getCurrentParent()
    {
        return (BaseGroup)getParent();
    }
	
	/**
	 * 图书详情展现界面
	 *
	 */
	class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Opens the detail screen in the parent group under the id book_info with slide-left
			// animations.
			Intent bookinfoIntent = new Intent(FindBookActivity.this, BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo) msg.obj);
			((TabFindBookGroup)getParent()).switchActivity("book_info",bookinfoIntent,R.anim.push_left_in,R.anim.push_left_out);
		}
	}
	
	/**
	 * 图书列表展现界面
	 *
	 */
	class BooksListMessageHandler extends Handler {
		public BooksListMessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Uses the same book_info id as the detail screen when switching in the parent group.
			Intent bookSummaryIntent = new Intent(FindBookActivity.this, BookSummaryActivity.class);
			bookSummaryIntent.putExtra("bookSummary", (MainBookSummary) msg.obj);
			((TabFindBookGroup)getParent()).switchActivity("book_info",bookSummaryIntent,R.anim.push_left_in,R.anim.push_left_out);
		}
	}
  
}
