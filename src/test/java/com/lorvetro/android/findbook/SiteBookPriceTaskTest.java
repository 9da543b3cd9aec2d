package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import org.junit.Test;

/** Each shop's branch of SiteBookPriceTask on that shop's stand-in pages. */
public class SiteBookPriceTaskTest extends AppTest {
	/**
	 * Each row is passed whole as the site argument: the shop key, then the charset its pages use.
	 * These charsets match what StandIns serves: gb2312 for 当当, 京东 and 北发, and utf-8 for the rest.
	 * site[0] also labels each assertion.
	 */
	static final String[][] SITES = { { "DANGDANG", "gb2312" }, { "JINGDONG", "gb2312" }, { "AMAZON", "utf-8" },
			{ "WL", "utf-8" }, { "BEIFABOOK", "gb2312" }, { "WINXUAN", "utf-8" }, { "JIUJIU", "utf-8" } };

	/**
	 * The preset old price lets a test see whether the task replaces it. In the first test "0.00"
	 * becomes "40.00". In the second, "45.00" is kept.
	 */
	private static BookInfo ask(String[] site, String isbn, String oldPrice) {
		BookInfo book = new BookInfo();
		book.setOldBookPrice(oldPrice);
		new SiteBookPriceTask(site, isbn, book).run();
		return book;
	}

	@Test
	public void eachShopsPriceListPriceAndLink() {
		// The rows follow SITES order and hold the display name, sale price and product link. 北发's
		// Plucode 711120000 is "9787111200000".substring(3, 12): the nine digits after 978,
		// without the check digit.
		String[][] expected = { { "当当", "32.50", "http://product.dangdang.com/product.aspx?product_id=1001" },
				{ "京东", "30.00", "http://book.360buy.com/1001.html" },
				{ "卓越", "33.10", "http://www.amazon.cn/dp/1001" },
				{ "蔚蓝", "36.00", "http://www.wl.cn/1001/" },
				{ "北发", "38.00", "http://book.beifabook.com/Product/BookDetail.aspx?Plucode=711120000" },
				{ "文轩", "35.60", "http://www.winxuan.com/product/1001" },
				{ "99", "34.00", "http://product.99read.com/1001" } };
		for (int i = 0; i < SITES.length; i++) {
			BookInfo book = ask(SITES[i], "9787111200000", "0.00");
			assertEquals(SITES[i][0], 0, book.getErrorFlag());
			NetBookInfo found = book.getNetBookInfos().get(0);
			assertEquals(expected[i][0], found.getNetName());
			assertEquals(expected[i][0], expected[i][1], found.getBookPrice());
			assertEquals(expected[i][0], expected[i][2], found.getBookHttp());
			// A 0.00 preset is replaced by the list price the shop page reports, which is 40.00 at
			// every shop for this ISBN.
			assertEquals(expected[i][0], "40.00", book.getOldBookPrice());
		}
	}

	@Test
	public void aKnownListPriceIsKept() {
		for (String[] site : SITES) {
			assertEquals(site[0], "45.00", ask(site, "9787111200000", "45.00").getOldBookPrice());
		}
	}

	@Test
	public void shopsWithoutTheBookAnswerNothingOrAnError() {
		// The entries follow SITES order. A null entry expects error flag 1 and no NetBookInfo. A
		// name expects one entry with that name and price 0.00. The empty string expects the same
		// for 当当, with an empty name.
		String[] names = { "", null, null, "蔚蓝", "北发", "文轩", "99" };
		for (int i = 0; i < SITES.length; i++) {
			if (i == 1) {
				continue; // 京东 carries the book
			}
			BookInfo book = ask(SITES[i], "9787544212342", "0.00");
			if (names[i] == null) {
				assertEquals(SITES[i][0], 1, book.getErrorFlag());
				assertTrue(book.getNetBookInfos().isEmpty());
			} else {
				assertEquals(0, book.getErrorFlag());
				NetBookInfo nothing = book.getNetBookInfos().get(0);
				assertEquals(names[i], nothing.getNetName());
				assertEquals(SITES[i][0], "0.00", nothing.getBookPrice());
				// When the shop lacks the book, the 0.00 list price is left as it was.
				assertEquals("0.00", book.getOldBookPrice());
			}
		}
	}
}
