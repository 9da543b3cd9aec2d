/*
 * Looks up one book's price on one configured bookstore site and records the result in a BookInfo
 * that several such tasks share. run builds a search URL from the site's base address and the
 * ISBN. It downloads the page in the site's encoding and picks a parsing branch by comparing
 * site[0] with enum constant names. A branch fills in the sale price and link, and fills in the
 * shared list price only while that is still "0.00". The sale price is rounded to two decimals and
 * added as a NetBookInfo; an exception instead raises the shared error count.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SiteBookPriceTask implements Runnable, Serializable{

	/**
	 * 网络搜索任务
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Two entries are read: site[0] must equal a Utils.SiteEnum constant name and selects both the
	 * base URL and the parsing branch, and site[1] is the character encoding for the search
	 * download.
	 */
	private String[] site;
	
	private String isbn;

	private BookInfo bookInfo;

	/**
	 * The array and BookInfo are stored as given, so this task's result or error lands in the
	 * caller's BookInfo object.
	 */
	public SiteBookPriceTask(String[] site, String isbn, BookInfo bookInfo) {

		this.site = site;

		this.isbn = isbn;

		this.bookInfo = bookInfo;
	}

	public String[] getSite() {
		return site;
	}

	public void setSite(String[] site) {
		this.site = site;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public BookInfo getBookInfo() {
		return bookInfo;
	}

	public void setBookInfo(BookInfo bookInfo) {
		this.bookInfo = bookInfo;
	}
	/**
	 * 任务执行体
	 */
	@Override
	public void run() {
		// Reads the fields as they are when the thread runs, so any setter calls must come before
		// the task is started.
		getPriceFromSite(site, isbn);
	}

	public void getPriceFromSite(String[] site, String isbn) {

		String encode = site[1];
		String url;
		// This site is searched with a shortened code: the first three characters and the last one
		// are cut, so the 13-character ISBN 9787111213826 becomes 711121382. Every other site gets
		// the full ISBN appended to its base address.
		if (site[0].equals(Utils.SiteEnum.BEIFABOOK.name())) {
			url = Utils.getSite(Utils.SiteEnum.BEIFABOOK)
					+ isbn.substring(3, isbn.length() - 1);
		} else {
			// An unknown name makes valueOf throw IllegalArgumentException, which reaches the
			// catch and is counted as an error.
			url = Utils.getSite(Utils.SiteEnum.valueOf(site[0])) + isbn;
		}
		NetBookInfo netBookInfo = new NetBookInfo();
		try {
			// 解析网页
			String salePrice = "0.00";
			String bookhttp = "";
			// These defaults stay when no branch matches site[0] or a branch finds nothing. The
			// entry is then still added with price "0.00", an empty link and, when no branch set
			// it, an empty site name.
			netBookInfo.setBookHttp(bookhttp);
			netBookInfo.setBookPrice(salePrice);
			netBookInfo.setNetName("");
			String content = HtmlDownLoadUtil.downLoadContentWithAgent(url, encode);
			if (site[0].equals(Utils.SiteEnum.DANGDANG.name())) {
				Document document = Jsoup.parse(content);
				Elements unKnowElements = document
						.select("div.search_topinforpanel");
				// When the page holds a div.search_topinforpanel, nothing is parsed and the entry
				// keeps all defaults, including the empty site name. Otherwise get(0) on
				// ul.tiplist throws into the catch if that list is absent.
				if (unKnowElements == null || unKnowElements.size() == 0) {

					// 4.获取元素
					Elements mainElements = document
							.select("ul.tiplist");
					// 5.获取父结点数据

					Element mainDetailElement = mainElements.get(0);

					// 元素选择
					Elements dPriceElement = mainDetailElement
							.select("span.price_d > em");
					if ((dPriceElement != null) && (dPriceElement.size() > 0)) {
						salePrice = dPriceElement.get(0).text();
					}
					// 选择元素内标签
					if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

						Elements rPriceElement = mainDetailElement
								.select("span.price_m > span.num");
						if ((rPriceElement != null) && (rPriceElement.size() > 0)) {

							// The first character of the span text is dropped, so "¥32.00" would
							// be stored as "32.00".
							bookInfo.setOldBookPrice(rPriceElement.get(0)
									.text().substring(1));
						}
					}
					Elements srcElements = mainDetailElement
							.select("li.maintitle a");
					if ((srcElements != null) && (srcElements.size() > 0)) {

						bookhttp = srcElements.get(0).attr("href");
					}
					netBookInfo.setNetName("当当");
				}

			} else if (site[0].equals(Utils.SiteEnum.JINGDONG.name())) {

				Document document = Jsoup.parse(content);
				// 4.获取元素
				Element dataElement = document
						.getElementById("plist");
				// 5.获取父结点数据
				if (dataElement != null) {

					if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

						// 元素选择
						Elements rPriceElement = dataElement
								.select("div.mark-price > del");
						if ((rPriceElement != null) && (rPriceElement.size() > 0)) {

							String rprice = rPriceElement.get(0).text().trim();

							// indexOf returns -1 when the "￥" sign is missing, so substring(0)
							// keeps the whole trimmed text.
							bookInfo.setOldBookPrice(rprice.substring(
									rprice.indexOf("￥") + 1).trim());
						}
					}

					Elements srcElements = dataElement
							.select("dt.p-name > a");
					if ((srcElements != null) && (srcElements.size() > 0)) {

						bookhttp = srcElements.get(0).attr("href");
					}
					// The sale price is not read from the listing: the first product link is
					// downloaded again as gb2312 and its script tags are searched. With no link
					// found, the empty string is passed to the download.
					String mainContent = HtmlDownLoadUtil
							.downLoadContentWithAgent(bookhttp,
									"gb2312");
					Document docu = Jsoup.parse(mainContent);

					Elements elements = docu
							.getElementsByTag("script");
					Element element;
					String cont;
					for (int i = 0; i < elements.size(); i++) {
						element = elements.get(i);
						// In the first script containing the price marker, the text after the
						// four-character marker is cut at the first "。". What follows "￥" is the
						// price, and the scan stops there.
						if (element.html().contains("京东价：")) {
							cont = element.html();
							cont = cont.substring(cont.indexOf("京东价：") + 4);
							cont = cont.substring(0, cont.indexOf("。")).trim();
							salePrice = cont.substring(cont.indexOf("￥") + 1).trim();
							break;
						}
					}

					// Without a script price, the price is derived from the listing's discount
					// span: its first character and last two are cut, and the rest is used as a
					// percentage of the shared list price. List price 40.00 and a parsed 75 give
					// 40.0 × 75 × 0.01, about 30.0, later rounded to "30.00". A list price still
					// at "0.00" gives "0.0", which the final rounding turns into "0.00".
					if (salePrice == null || salePrice.equals("0.00")) {
						// 元素选择
						Elements spanElement = dataElement
								.select("div.mark-price ~ span");
						double discountRate;
						if (spanElement != null && spanElement.size() > 0) {
							String discount = spanElement.get(0).text().trim();
							discountRate = Double.parseDouble(discount.substring(1,
									discount.length() - 2));
							double listPrice = Double.parseDouble(bookInfo
									.getOldBookPrice());
							salePrice = String.valueOf(listPrice * discountRate * 0.01);
						}
					}
				}
				// Unlike the first branch, the site name is set even when #plist is missing.
				netBookInfo.setNetName("京东");

			} else if (site[0].equals(Utils.SiteEnum.AMAZON.name())) {

				// Without an #atfResults element, divElement is null and the select call throws,
				// so the site is counted as an error rather than added.
				Document document = Jsoup.parse(content);
				// 4.获取元素
				Element divElement = document
						.getElementById("atfResults");
				// 5.获取父结点数据

				Elements dataElements = divElement
						.select("div.data");
				if ((dataElements != null) && (dataElements.size() > 0)) {

					if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

						// 元素选择
						Elements rPriceElement = dataElements
								.get(0).select("div.newPrice > strike");
						if ((rPriceElement != null) && (rPriceElement.size() > 0)) {

							String rprice = rPriceElement.get(0).text().trim();

							bookInfo.setOldBookPrice(rprice.substring(
									rprice.indexOf("￥") + 1).trim());
						}
					}
					Elements dPriceElement = dataElements
							.get(0).select("div.newPrice > span.price");
					if ((dPriceElement != null) && (dPriceElement.size() > 0)) {

						String dprice = dPriceElement.get(0).text().trim();
						salePrice = dprice.substring(dprice.indexOf("￥") + 1).trim();
					}
					// The link is taken from all div.data blocks, first match in document order,
					// while both prices come only from the first block.
					Elements srcElements = dataElements
							.select("div.title > a.title");
					if ((srcElements != null) && (srcElements.size() > 0)) {

						bookhttp = srcElements.get(0).attr("href");
					}
				}

				netBookInfo.setNetName("卓越");
			} else if (site[0].equals(Utils.SiteEnum.WL.name())) {

				Document document = Jsoup.parse(content);
				// 5.获取父结点数据

				Elements dataElements = document
						.select("div.mbd");
				if ((dataElements != null) && (dataElements.size() > 0)) {
					Elements liElement = dataElements.get(0)
							.select("ul > li ");
					if ((liElement != null) && (liElement.size() > 0)) {

						if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

							// 元素选择
							Element rElement = liElement.select(
									"p").last();
							// The paragraph is read as HTML with "&nbsp;" removed so the markers
							// can be found by index. The list price is the text after "市场价：" up to
							// three characters before "会员价".
							String rprice = rElement.html().replace("&nbsp;", "");

							String oldPrice = rprice.substring(
									rprice.indexOf("市场价：") + 4,
									rprice.indexOf("会员价") - 3).trim();
							bookInfo.setOldBookPrice(oldPrice.substring(
									oldPrice.indexOf("\u00A5") + 1).trim());
						}
						// The sale price comes from the first li only, whereas the list price
						// above comes from the last p among all matched li elements.
						Elements dPriceElement = liElement
								.get(0).select("p > span.lh");
						if ((dPriceElement != null) && (dPriceElement.size() > 0)) {

							String dprice = dPriceElement.get(0).text().trim();

							// This branch searches for U+00A5 rather than the fullwidth U+FFE5
							// used elsewhere; without it, the whole text is kept.
							salePrice = dprice.substring(dprice.indexOf("\u00A5") + 1)
									.trim();
						}
						Elements srcElements = liElement
								.select("p.h > a");
						if ((srcElements != null) && (srcElements.size() > 0)) {

							bookhttp = srcElements.get(0).attr("href");
						}
					}
				}
				netBookInfo.setNetName("蔚蓝");

			} else if (site[0].equals(Utils.SiteEnum.BEIFABOOK.name())) {
				Document document = Jsoup.parse(content);
				// 4.获取元素
				// 5.获取父结点数据
				if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

					Element rPriceElement = document
							.getElementById("LabelPrice");
					if (rPriceElement != null) {

						String rprice = rPriceElement.text().trim();
						bookInfo.setOldBookPrice(rprice.substring(
								rprice.indexOf("￥") + 1).trim());
					}
				}
				Element dPriceElement = document
						.getElementById("LabelDiscPrice");
				if (dPriceElement != null) {

					String dprice = dPriceElement.text().trim();

					salePrice = dprice.substring(dprice.indexOf("￥") + 1).trim();
				}
				netBookInfo.setNetName("北发");
				// The stored link is the search URL itself, because both price labels are read
				// straight from that page.
				bookhttp = url;
			} else if (site[0].equals(Utils.SiteEnum.WINXUAN.name())) {
				Document document = Jsoup.parse(content);

				// 5.获取父结点数据

				Elements dataElements = document
						.select("div.book_list");
				if ((dataElements != null) && (dataElements.size() > 0)) {
					Elements liElements = dataElements
							.select("dl.store_list");
					if ((liElements != null) && (liElements.size() > 0)) {

						Element liElement = liElements.get(0);
						Elements priceElement = liElement
								.select("dd > span.fl");
						if ((priceElement != null) && (priceElement.size() > 0)) {

							Elements dPriceElement = priceElement
									.get(0).select("b.red");
							// get(0) throws when no b.red exists, counting the site as an error.
							// Text such as "￥25.60 元" becomes "25.60": the cut starts after "￥"
							// and ends one character before "元".
							salePrice = dPriceElement.get(0).text().trim();

							if (salePrice != null && !salePrice.equals("")) {
								salePrice = salePrice.substring(
										salePrice.indexOf("￥") + 1,
										salePrice.indexOf("元") - 1).trim();
							}
							if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

								Elements rPriceElement = priceElement
										.get(0).select("del");
								String rprice = rPriceElement.get(0).text()
										.trim();
								bookInfo.setOldBookPrice(rprice.substring(
										rprice.indexOf("￥") + 1).trim());
							}
						}
						Elements srcElements = liElement
								.select("dt > a");
						if ((srcElements != null) && (srcElements.size() > 0)) {

							bookhttp = srcElements.get(0).attr("href");
						}

					}
				}
				netBookInfo.setNetName("文轩");
			} else if (site[0].equals(Utils.SiteEnum.JIUJIU.name())) {

				Document document = Jsoup.parse(content);

				// 5.获取父结点数据

				Elements dataElements = document
						.select("div.list_r_list");
				if ((dataElements != null) && (dataElements.size() > 0)) {

					if (bookInfo.getOldBookPrice().trim().equals("0.00")) {

						// 元素选择
						Elements rPriceElement = dataElements
								.get(0).select("span.f-Price-YJ");
						if ((rPriceElement != null) && (rPriceElement.size() > 0)) {

							String rprice = rPriceElement.get(0).text().trim();
							// Text such as "原价：32.00元" becomes "32.00": the cut starts after the
							// three-character label and drops the final character.
							rprice = rprice.substring(
									rprice.indexOf("原价：") + 3,
									rprice.length() - 1);
							bookInfo.setOldBookPrice(rprice);
						}
					}
					Elements dPriceElement = dataElements.get(
							0).select("span.f-Price");
					// The sale price is the second span.f-Price, hence size() > 1. Its text is cut
					// one character before "元".
					if ((dPriceElement != null) && (dPriceElement.size() > 1)) {

						String dprice = dPriceElement.get(1).text().trim();

						salePrice = dprice.substring(0, dprice.indexOf("元") - 1)
								.trim();
					}

					Elements srcElements = dataElements
							.select("a.f-Book-T");
					if ((srcElements != null) && (srcElements.size() > 0)) {

						bookhttp = srcElements.get(0).attr("href");
					}

				}
				netBookInfo.setNetName("99");
			}
			// 价格保留两位小数
			if (!salePrice.equals("0.00")) {
				BigDecimal bd = new BigDecimal(salePrice.trim());
				salePrice = String.valueOf(bd.setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			// The monitor in TabFindBookGroup compares results plus errors with the site count, so
			// a task ending in neither would make it wait for the timeout.
			netBookInfo.setBookHttp(bookhttp);
			netBookInfo.setBookPrice(salePrice);
			// 添加至集合中
			bookInfo.addNetBookInfo(netBookInfo);

		} catch (Exception ex) {

			ex.printStackTrace();
			// Counting the failure lets the monitor still see this site as answered. The sites'
			// threads share bookInfo, so the count is raised under its lock.
			synchronized (bookInfo) {
				bookInfo.setErrorFlag(bookInfo.getErrorFlag() + 1);
			}

		}

	}

}
