/*
 * Checks how price offers become rows on the details screen, how the two comparators order offers,
 * and which shops Utils.addBookSite yields from the preferences. details() opens a real details
 * screen through a lookup. The tests then feed getData their own offers and read each row as
 * site|price|saving, so the assertions see only what getData built from those offers.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The price rules: BookInfoActivity.getData, the comparators and the shops a lookup asks. */
public class PricesTest extends AppTest {

	/**
	 * The test time is set to the price string, so ComparatorTime orders these offers exactly as
	 * ComparatorPrice does.
	 */
	private static NetBookInfo offer(String shop, String price, String link) {
		NetBookInfo offer = new NetBookInfo();
		offer.setNetName(shop);
		offer.setBookPrice(price);
		offer.setBookHttp(link);
		offer.setTestTime(price);
		return offer;
	}

	/** The details screen of 数据结构与算法, whose Douban list price is 35.00元. */
	private BookInfoActivity details() {
		start();
		find("9787302012344");
		return waitForScreen(BookInfoActivity.class);
	}

	private static List<String> rows(BookInfoActivity info) {
		ListView list = info.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(row(list, i, R.id.list_site) + "|" + row(list, i, R.id.list_price) + "|"
					+ row(list, i, R.id.list_savePrice));
		}
		return rows;
	}

	@Test
	public void rowsAreSortedByPriceWithSavingsThenTheActions() {
		BookInfoActivity info = details();
		List<NetBookInfo> offers = new ArrayList<NetBookInfo>(Arrays.asList(offer("当当", "30.00", "d"),
				offer("京东", "25.50", "j"), offer("卓越", "36.00", "z"), offer("蔚蓝", "0.00", "w"), offer("99", "20.00", "")));
		// With a list price of 35: 35 − 25.50 = 9.50 and 35 − 30.00 = 5.00. The 36.00 offer is
		// dearer, so its saving is blank. The 0.00 offer and the one with no link are dropped, the
		// rows go cheapest first, and the two action rows follow.
		info.getData(offers, "35", 1);
		assertEquals(List.of("京东|25.50|9.50", "当当|30.00|5.00", "卓越|36.00|", "|上传比价结果|", "|放入书架|"), rows(info));
		BookInfo book = ReflectionHelpers.getField(info, "bookInfo");
		// The book stores the kept offers as shop,price,link; entries in the same order as the
		// rows.
		assertEquals("京东,25.50,j;当当,30.00,d;卓越,36.00,z;", book.getSitePrice());
	}

	@Test
	public void dangdangIsDroppedWhenItsListPriceDiffers() {
		BookInfoActivity info = details();
		// With a list price of 36.5, the first offer is dropped and only the other remains: 36.5 −
		// 25.50 = 11.00.
		info.getData(new ArrayList<NetBookInfo>(List.of(offer("当当", "30.00", "d"), offer("京东", "25.50", "j"))), "36.5", 1);
		assertEquals(List.of("京东|25.50|11.00", "|上传比价结果|", "|放入书架|"), rows(info));
		// A list price of 0.00 keeps that offer but shows no saving.
		info.getData(new ArrayList<NetBookInfo>(List.of(offer("当当", "30.00", "d"))), "0.00", 1);
		assertEquals(List.of("当当|30.00|", "|上传比价结果|", "|放入书架|"), rows(info));
		// No offers give no rows at all, not even the two action rows.
		info.getData(new ArrayList<NetBookInfo>(), "35", 1);
		assertEquals(List.of(), rows(info));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void comparatorsOrderByNumberThenName() {
		// Two offers tie at 10.00, so their order comes from the name; shuffling before each sort
		// keeps the input order from deciding.
		List<NetBookInfo> offers = new ArrayList<NetBookInfo>(List.of(offer("b", "10.00", ""), offer("a", "9.50", ""),
				offer("a", "10.00", "")));
		for (Comparator order : new Comparator[] { new ComparatorPrice(), new ComparatorTime() }) {
			Collections.shuffle(offers);
			Collections.sort(offers, order);
			assertEquals("9.50", offers.get(0).getBookPrice());
			assertEquals("a", offers.get(1).getNetName());
			assertEquals("b", offers.get(2).getNetName());
		}
	}

	private static List<String> sites() {
		List<String[]> sites = new ArrayList<String[]>();
		// The first two items of each entry are read as a shop key and its charset.
		Utils.addBookSite(sites, RuntimeEnvironment.getApplication());
		List<String> named = new ArrayList<String>();
		for (String[] site : sites) {
			named.add(site[0] + " " + site[1]);
		}
		return named;
	}

	@Test
	public void addBookSiteFollowsThePreferences() {
		// Untouched preferences switch on three shops.
		assertEquals(List.of("AMAZON utf-8", "DANGDANG gb2312", "JINGDONG gb2312"), sites());
		android.content.SharedPreferences.Editor all = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String key : new String[] { "cboxjiu", "cboxwei", "cboxwen", "cboxbei" }) {
			all.putBoolean(key, true);
		}
		// commit() writes at once, before sites() reads again; the result keeps its fixed shop
		// order, not the order in which the keys were set.
		all.putBoolean("cboxdang", false).commit();
		assertEquals(List.of("AMAZON utf-8", "JINGDONG gb2312", "JIUJIU utf-8", "WL utf-8", "WINXUAN utf-8",
				"BEIFABOOK gb2312"), sites());
	}
}
