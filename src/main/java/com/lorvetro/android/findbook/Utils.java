/*
 * Static helpers for searching book stores: a fixed table from mail domains to SMTP hosts, a
 * search URL prefix per store, the list of store and charset pairs enabled in preferences,
 * connectivity and external storage checks, input and thread tests, date formatting, and image
 * loading through a file cache. The only state is the SMTP table, filled once by the static
 * initializer. Every other method works only on its arguments and Android services, so the methods
 * can be called in any order.
 */
package com.lorvetro.android.findbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
	/**
	 * Each constant's name() is the string addBookSite stores, and getSite maps each constant to
	 * its URL prefix.
	 */
	public enum SiteEnum {
		DANGDANG, JINGDONG, AMAZON, WL, BEIFABOOK, WINXUAN, JIUJIU
	}

	/**
	 * Keys are mail domains matched exactly, so a subdomain such as vip.163.com needs its own
	 * entry. Values are SMTP host names, and one entry points at a literal IPv4 address instead.
	 */
	private static Map<String, String> smtpMap= new HashMap<String, String>();
	static{
		smtpMap.put("163.com", "smtp.163.com");
		smtpMap.put("vip.163.com", "smtp.vip.163.com");
		smtpMap.put("126.com", "smtp.126.com");
    	smtpMap.put("188.com", "smtp.188.com");
    	smtpMap.put("yeah.net", "smtp.yeah.net");
    	smtpMap.put("netease.com", "smtp.netease.com");
    	smtpMap.put("sina.com", "smtp.sina.com");
    	smtpMap.put("vip.sina.com", "smtp.vip.sina.com");
    	smtpMap.put("mail.yahoo.com", "smtp.mail.yahoo.com");
    	smtpMap.put("sohu.com", "smtp.sohu.com");
    	smtpMap.put("tom.com", "smtp.tom.com");
    	smtpMap.put("gmail.com", "smtp.gmail.com");
    	smtpMap.put("qq.com", "smtp.qq.com");
        smtpMap.put("software.ict.ac.cn", "203.0.113.10");
	}

	/**
	 * Returns the shared static map itself, so a caller's put or remove changes the table for
	 * every later caller.
	 */
	public static Map<String, String> getSmtpMap(){
		return smtpMap;
	}
	
	// get site url
	public static String getSite(SiteEnum siteName) {
		// All seven constants have a case, so the empty default cannot be returned for a real
		// constant; a null argument throws NullPointerException at the switch.
		String site = "";
		switch (siteName) {
		// Every prefix ends with a query parameter awaiting a value the caller appends, as in
		// getSite(WL) + "java"; the BEIFABOOK prefix ends in a product code parameter rather than
		// a search keyword.
		case DANGDANG:
			site = "http://searchb.dangdang.com/?key=";
			break;
		case JINGDONG:
			site = "http://search.360buy.com/Search?book=y&keyword=";
			break;
		case AMAZON:
			site = "http://www.amazon.cn/s/ref=nb_sb_noss?url=search-alias%3Dstripbooks&field-keywords=";
			break;
		case WL:
			site = "http://search.wl.cn/search.aspx?q=";
			break;
		case BEIFABOOK:
			site = "http://book.beifabook.com/Product/BookDetail.aspx?Plucode=";
			break;
		case WINXUAN:
			site = "http://search.winxuan.com/search?keyword=";
			break;
		case JIUJIU:
			site = "http://search.99read.com/Search/SearchByKeyword.aspx?q=";
			break;
		}
		return site;
	}

	/**
	 * Appends one {SiteEnum name, charset} pair per site enabled in the default preferences,
	 * always in this order: AMAZON, DANGDANG, JINGDONG, JIUJIU, WL, WINXUAN, BEIFABOOK. Unset keys
	 * default to on only for zhuoyue, dangdang and jingdong. The list is never cleared here, so
	 * repeat calls add duplicates.
	 */
	public static void addBookSite(List<String[]> allBookSite, Context con) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(con);
		boolean dangdang = settings.getBoolean(
				con.getResources().getString(R.string.cboxdang), true), jingdong = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxjing), true), jiujiu = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxjiu), false), weilan = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxwei), false), wenxuan = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxwen), false), zhuoyue = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxzhuo), true), beifa = settings
				.getBoolean(
						con.getResources().getString(R.string.cboxbei), false);
		// A fresh array is made for each enabled site because the list keeps references, and
		// reusing one array would make every entry show the last site written.
		String[] bookAddTemp;
		if (zhuoyue) {
			bookAddTemp = new String[2];
			// add zhuoyue
			bookAddTemp[0] = SiteEnum.AMAZON.name();
			bookAddTemp[1] = "utf-8";
			allBookSite.add(bookAddTemp);
		}
		if (dangdang) {
			bookAddTemp = new String[2];
			// add dangdang
			bookAddTemp[0] = SiteEnum.DANGDANG.name();
			bookAddTemp[1] = "gb2312";
			allBookSite.add(bookAddTemp);
		}
		if (jingdong) {
			bookAddTemp = new String[2];
			// add jingdong
			bookAddTemp[0] = SiteEnum.JINGDONG.name();
			bookAddTemp[1] = "gb2312";
			allBookSite.add(bookAddTemp);
		}

		if (jiujiu) {
			bookAddTemp = new String[2];
			// add jiu jiu
			bookAddTemp[0] = SiteEnum.JIUJIU.name();
			bookAddTemp[1] = "utf-8";
			allBookSite.add(bookAddTemp);
		}
		if (weilan) {
			bookAddTemp = new String[2];
			// add wei lan
			bookAddTemp[0] = SiteEnum.WL.name();
			bookAddTemp[1] = "utf-8";
			allBookSite.add(bookAddTemp);
		}
		if (wenxuan) {
			bookAddTemp = new String[2];
			// add wen xuan
			bookAddTemp[0] = SiteEnum.WINXUAN.name();
			bookAddTemp[1] = "utf-8";
			allBookSite.add(bookAddTemp);
		}
		if (beifa) {
			bookAddTemp = new String[2];
			// add bei fa site
			bookAddTemp[0] = SiteEnum.BEIFABOOK.name();
			bookAddTemp[1] = "gb2312";
			allBookSite.add(bookAddTemp);
		}
	}

	public static boolean haveInternet(Context con) {
		ConnectivityManager connectivityManager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and the next check treats
		// that as offline.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.isRoaming()) {
			// roaming is treated as connected too
			return true;
		}
		return true;
	}

	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			// Callers must handle null, which is returned for any state other than MEDIA_MOUNTED,
			// including read-only media.
			return null;
		}
	}

	/**
	 * 功能：判断字符串是否为数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// The string passes if either pattern matches: plain digits, or an optional leading sign
		// followed by any mix of digits, dots and spaces. For example, "123", "-1.5" and "1 2"
		// give true, "12a" gives false, and "" gives true because both patterns allow zero
		// characters.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		Pattern pattern2 = Pattern.compile("^[-\\+]?[. \\d]*$");
		if (!isNum.matches() && !pattern2.matcher(str).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断线程是否已结束
	 * 
	 * @param t
	 *            需要判断的线程
	 * @return true == working
	 */
	public static boolean isAnyThreadWorking(Thread t) {
		boolean isWorking = false;
		// A thread that was never started is NEW and a finished one is TERMINATED, so both give
		// false; a null thread throws NullPointerException.
		if (t.isAlive() || t.getState() == Thread.State.RUNNABLE) {
			isWorking = true;
		}
		return isWorking;
	}

	public static Map<String, String> getPriceSite() {
		Map<String, String> priceSite = new HashMap<String, String>();
		return null;

	}

	public static String getFormatDate(Date date, String dateFormat) {
		// Building a new formatter on each call means no instance is shared between threads; an
		// invalid pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(date);
	}

	/**
	 * The Drawable comes from a cache-directory file named after the URL's last path segment. When
	 * that file is missing or empty, the URL is downloaded into it first. Returns null for a null
	 * URL or a failed download, and the network I/O runs on the calling thread.
	 */
	public static Drawable loadImageFromUrl(Context context, String url) {
		if (url == null) {
			return null;
		}

		String fileName = "";
		if (url != null && url.length() != 0)
			fileName = url.substring(url.lastIndexOf("/") + 1);
		String filePath = context.getCacheDir() + "/" + fileName;
		File imageFile = new File(filePath);
		Drawable d = null;
		// A zero-length file counts as missing, so an empty file left behind is downloaded again.
		if (imageFile.exists() && imageFile.isFile()
				&& (imageFile.length() > 0)) {
			d = Drawable.createFromPath(imageFile.getAbsolutePath());
		} else {
			try {
				FileOutputStream fos = new FileOutputStream(imageFile);
				InputStream is = null;
				try {
					is = new URL(url).openStream();
					// Copies one byte per read call until read returns -1 at the end of the
					// stream.
					int data = is.read();

					while (data != -1) {
						fos.write(data);
						data = is.read();
					}
				} finally {
					// Closing in finally releases both streams even when a read or write throws;
					// is stays null if opening the URL failed.
					fos.close();
					if (is != null) {
						is.close();
					}
				}
				// createFromPath returns null when the saved bytes cannot be decoded as an image.
				d = Drawable.createFromPath(imageFile.getAbsolutePath());
			} catch (IOException e) {
				Log.e("warn", e.toString() + "图片下载及保存时出现异常！");
				// A partly written file would be served as the image from then on.
				imageFile.delete();
			}

		}
		return d;
	}

}
