/*
 * List adapter that binds one map of strings per book to booksummary_item rows; clicking a row's
 * price view starts a price lookup for that book's ISBN. The lookup shows a progress dialog and
 * starts a DoubanPriceTask thread plus one SiteBookPriceTask thread per site from
 * Utils.addBookSite, all filling one shared BookInfo. A Timer polls that BookInfo each second.
 * When results look complete or 60 ticks pass, it closes the dialog and either sends the BookInfo
 * to MessageHandler, which opens BookInfoActivity in the TabFindBookGroup parent, or posts an
 * alert. The click creates that handler before the lookup starts, since the timer sends through
 * it.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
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

@Deprecated
public class BookSummaryAdapters extends BaseAdapter{
	/**
	 * Rebuilt by catchBookByIsbn with one String[] per site; the timer compares its size with the
	 * number of NetBookInfo results received.
	 */
	public List<String[]> allBookSite;
	/**
	 * Result of the current lookup, written by the worker threads and read by the timer thread;
	 * replaced on each lookup.
	 */
	private BookInfo bookInfo;
	private Activity parentActivity;
    private Context context;
    private List<Map<String, String>> list;
    private LayoutInflater mInflater;
    private ListView listView;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    
    /**
     * Map of the row most recently bound in getView, so it need not match the row being clicked.
     */
    private Map<String, String> bookSummary;
    
    /**
     * Replaced on each click that has an ISBN and bound to the clicking thread's looper; the timer
     * sends the result and posts alerts through it.
     */
    private Handler messageHandler;
    /**
     * Timer and dialog are set to null when a lookup ends, so they refer only to the lookup in
     * progress.
     */
    private Timer monitorTimer;
    private ProgressDialog progress;
    /**
     * Counts one-second timer ticks; set back to 0 when the timer ends a lookup.
     */
    public int timers=0;
    
    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {  
        public ImageView bookImageView;  
        public TextView bookTitle;  
        public TextView bookInfo;  
        public TextView bookPrice;
        public TextView bookDetail;
    }  
	
	public BookSummaryAdapters(Activity parentActivity,Context context,List<Map<String, String>> list,ListView listView) {
		this.parentActivity=parentActivity;
		this.context = context;
		this.list =list;
		this.listView=listView;
		mInflater = LayoutInflater.from(this.context);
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

	public LayoutInflater getmInflater() {
		return mInflater;
	}

	public void setmInflater(LayoutInflater mInflater) {
		this.mInflater = mInflater;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty, and getItem gives null for it.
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

	@Override      
    public View getView(int position, View convertView, ViewGroup parent) {  
		ViewHolder holder;  
        // Only new rows are inflated and looked up; a recycled row reuses the holder stored in its
        // tag.
        if (convertView == null) {  
        	convertView = mInflater.inflate(R.layout.booksummary_item, null);  
        	holder = new ViewHolder();
        	holder.bookImageView =(ImageView) convertView.findViewById(R.id.sum_book_img);
        	holder.bookTitle=(TextView) convertView.findViewById(R.id.sum_booktitle);
        	holder.bookInfo=(TextView) convertView.findViewById(R.id.sum_bookinfo);
        	holder.bookPrice=(TextView) convertView.findViewById(R.id.sum_price);
        	holder.bookDetail=(TextView) convertView.findViewById(R.id.sum_detail);
            convertView.setTag(holder);  
        } else {  
            holder = (ViewHolder) convertView.getTag();
        }
        
        bookSummary= list.get(position); 
        
		// 填充控件: the cover is fetched off the UI thread and lands only on a row still showing it
		holder.bookImageView.setTag(bookSummary.get("bookImg"));
		holder.bookImageView.setImageDrawable(asyncImageLoader.downloadDrawableFromURL(bookSummary.get("bookImg"),
				holder.bookImageView, new AsyncImageLoader.ImageDownloadCallBack() {
					public void downloaded(String imgUrl, Drawable downloadedImg, ImageView imageView) {
						// The view is found again by its URL tag rather than taken from the
						// imageView argument, so a row recycled for another book keeps its own
						// cover.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imgUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(downloadedImg);
						}
					}
				}));
		holder.bookTitle.setText(bookSummary.get("bookTitle"));
		// Description and rating go on two lines; a missing key prints as the text null.
		holder.bookInfo.setText(bookSummary.get("bookDesc")+"\n"+bookSummary.get("bookRating"));
		holder.bookInfo.setTextColor(Color.GRAY);
		// The link needs the movement method to be clickable, and that must be set before
		// stripUnderlines, which casts the text to Spannable.
		holder.bookDetail.setText(Html.fromHtml("<a href=\""
				+ bookSummary.get("bookUrl") + "\">详情</a>"));
		holder.bookDetail.setMovementMethod(LinkMovementMethod.getInstance());
		holder.bookDetail.setLinkTextColor(context.getResources().getColor(R.color.bigfont_color));
		stripUnderlines(holder.bookDetail);
		// 监听比较价格
		holder.bookPrice.setMovementMethod(LinkMovementMethod.getInstance());
		// The position is captured here, so the listener reads the list when clicked, not when
		// bound.
		holder.bookPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Reloads this row's map, since the shared field may by now hold a map bound
					// for another row.
					bookSummary= list.get(position); 
					String isbn=ISBN.getISBN(bookSummary.get("bookUrl"));
					if (isbn.equals("")) {
						Toast tst =Toast
								.makeText(parentActivity,"该书暂时不能比价", Toast.LENGTH_LONG);
						tst.setGravity(Gravity.TOP, 0, 0);
						tst.show();
					} else {
						// Click callbacks run on the UI thread, so this handler delivers the
						// timer's messages there.
						Looper lp=Looper.myLooper();
						messageHandler = new MessageHandler(lp);
						catchBookByIsbn(isbn);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return convertView;
	}
	
	//去掉超链接中的下划线
	private void stripUnderlines(TextView textView) {
        // Each URLSpan is replaced by a URLSpanNoUnderline with the same URL and range, so links
        // still open but draw without an underline; setText then applies the edited text.
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }
	
	/**
	 * Starts every lookup thread and returns at once; results reach the UI only through the timer
	 * task below.
	 */
	private void catchBookByIsbn(String isbn) {
		try {
			progress= new ProgressDialog(this.parentActivity);
			progress.setTitle(context.getString(R.string.title_about));  
			progress.setIcon(R.drawable.launcher_icon);
			progress.setMessage("正在读取图书信息，请耐心等待...");
			progress.setCancelable(true);
			progress.show();
			bookInfo = new BookInfo();
			bookInfo.setIsbn(isbn);
			DoubanPriceTask dTask = new DoubanPriceTask(isbn, bookInfo);
			Thread thread = new Thread(dTask);
			thread.start(); 
			// With no sites only the Douban thread runs, and the second timer check compares the
			// result count with 0.
			allBookSite=new ArrayList<String[]>();
			Utils.addBookSite(allBookSite,context);
			if (allBookSite.size() > 0) {
				
				for (int i = 0; i < allBookSite.size(); i++) {
					SiteBookPriceTask task = new SiteBookPriceTask(allBookSite.get(i),isbn, bookInfo);
					Thread th = new Thread(task);
					th.start();
				}
			}
			monitorTimer=new Timer();
			// The task first runs after one second and then every second on the Timer's own
			// thread, so timers reaches 60 after about a minute.
			monitorTimer.scheduleAtFixedRate(new TimerTask() {public void run() {
				timers++;
				  	if(timers>=60){	//超过60s没有完成请求，则发送结果到对话框
				  		// noPriceCount counts entries whose price is "0.00".
				  		int noPriceCount = 0;
				  		List<NetBookInfo> netBookInfos = bookInfo.getNetBookInfos();
				  		if(netBookInfos!=null&&netBookInfos.size()>0){
				  			for(int i=0;i<netBookInfos.size();i++){
				  				NetBookInfo netInfo=netBookInfos.get(i);
				  				if (netInfo.getBookPrice().equals("0.00")) {
									noPriceCount++;
				  				}
				  			}
				  		}
				  		// A lookup counts as found when info is non-empty or at least one result
				  		// has a price other than "0.00": prices "0.00", "0.00", "35.00" give
				  		// noPriceCount 2 against size 3, so found. No results and empty info give
				  		// 0 against 0, so the alert runs.
				  		if ((bookInfo.getInfo()!=null&&!bookInfo.getInfo().equals("")) || noPriceCount!=netBookInfos.size()) {
					  		timers=0;
				  			// This timeout path sets notAll to false; the other path sets it to
				  			// true.
				  			bookInfo.setNotAll(false);
				  			progress.cancel();
				  			progress =null;
				  			// Cancelling stops further runs of this task, so no second message is
				  			// sent.
				  			monitorTimer.cancel();
				  			monitorTimer=null;
				  			// The BookInfo travels in obj to MessageHandler.handleMessage on the
				  			// handler's looper.
				  			Message message = Message.obtain();
							message.obj = bookInfo;
							messageHandler.sendMessage(message);
						} else { //如果查找不到，提示一下用户
			  	  			timers=0;
				  			progress.cancel();
				  			progress =null;
				  			monitorTimer.cancel();
				  			monitorTimer=null;
				  			// The dialog is shown on the click thread, not on the timer thread.
				  			messageHandler.post(new Runnable() {
				  				public void run() {
				  					showDialog(parentActivity, "提示", "当前网络繁忙，请稍后再尝试！");
				  				}
				  			});
						}
				  		
				  	}else if(bookInfo.getNetBookInfos().size()>=allBookSite.size()&&bookInfo.getId()==7){
				  		// Reached before the 60-tick limit once results number at least as many as
				  		// the sites and getId() returns 7; the same found test follows.
				  		timers=0;
				  		int noPriceCount = 0;
				  		List<NetBookInfo> netBookInfos = bookInfo.getNetBookInfos();
				  		if(netBookInfos!=null&&netBookInfos.size()>0){
				  			for(int i=0;i<netBookInfos.size();i++){
				  				NetBookInfo netInfo=netBookInfos.get(i);
				  				if (netInfo.getBookPrice().equals("0.00")) {
									noPriceCount++;
				  				}
				  			}
				  		}
				  		if ((bookInfo.getInfo()!=null&&!bookInfo.getInfo().equals("")) || noPriceCount!=netBookInfos.size()) {
				  			bookInfo.setNotAll(true);
				  			progress.cancel();
				  			progress =null;
				  			monitorTimer.cancel();
				  			monitorTimer=null;
				  			Message message = Message.obtain();
							message.obj = bookInfo;
							messageHandler.sendMessage(message);
						} else{ //如果查找不到，提示一下用户
				  			progress.cancel();
				  			progress =null;
				  			monitorTimer.cancel();
				  			monitorTimer=null;
				  			messageHandler.post(new Runnable() {
				  				public void run() {
				  					showDialog(parentActivity, "提示", "查无此书！");
				  				}
				  			});
						}
				  	}
			  }

			  }, 1000, 1000);//1秒执行一次
		} catch (Exception e) {
			// Threads that already started keep running after this; only the dialog is cancelled
			// and a toast shown.
			e.printStackTrace();  
			progress.cancel();
			Toast.makeText(parentActivity, "查询信息出错!", Toast.LENGTH_SHORT).show();
		}
	}
	
	//定制无下划线链接
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
             super(url);
        }
        /**
         * The superclass sets the link color; the underline is then turned off.
         */
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
    
    /**
     * Shows a one-button alert with the app title and icon; the button has no listener, so it only
     * closes the dialog.
     */
    private void showDialog(Context con,String title,String msg){
    	AlertDialog.Builder build=new AlertDialog.Builder(con);
    	build.setTitle(context.getString(R.string.title_about));  
		build.setIcon(R.drawable.launcher_icon);
		build.setMessage(msg);
		build.setPositiveButton("确定", null);
		build.create().show(); 
    }
    
    /**
     * The cast to TabFindBookGroup fails unless parentActivity is one; obj must be the BookInfo
     * sent by the timer.
     */
    class MessageHandler extends Handler {
    	public MessageHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			Intent bookinfoIntent = new Intent(context, BookInfoActivity.class);
			bookinfoIntent.putExtra("bookInfo", (BookInfo)msg.obj);	//传递对象到下一个activity
			((TabFindBookGroup) parentActivity).switchActivity("book_info",
					bookinfoIntent, R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}
}
