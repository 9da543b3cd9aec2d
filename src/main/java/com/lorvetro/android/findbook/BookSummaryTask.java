/*
 * Downloads one search-result page, parses it with Jsoup into BookSummary objects and hands the
 * list to the shared MainBookSummary, on whatever thread runs the task. Each table inside the
 * element with id content yields one book. The first div.rr supplies the pager text, from which
 * setPageData derives the current page and page count in steps of 15. MainBookSummary receives the
 * list only after every table has been parsed.
 */
package com.lorvetro.android.findbook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
 * 解析书籍预览html
 */
public class BookSummaryTask implements Runnable,Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private MainBookSummary mainBookSummary;
	
	public BookSummaryTask(String url, MainBookSummary mainBookSummary) {
		this.url = url;
		this.mainBookSummary=mainBookSummary;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		crawlerBookSummary(url);
	}
	
	private void crawlerBookSummary(String url) {
		String content = HtmlDownLoadUtil.downLoadContentWithAgent(url, "utf-8");
		// When the download yields nothing or the page has no content element, mainBookSummary is
		// left untouched; a page with no tables gets an empty list.
		if (content == null || content == "") {
			return;
		}
		Element divElement = Jsoup.parse(content).getElementById("content");
		if (divElement == null) {
			return;
		}
		
		List<BookSummary> bookList = new ArrayList<BookSummary>();
		Elements tableElements = divElement.select("table");
		if (tableElements ==null||tableElements.size()==0) {
			mainBookSummary.setBookSummaryList(bookList);
			return;
		}
		
		// Pager text from the first div.rr with &nbsp; removed, for example "搜索结果 1-15 共377".
		String pageContent=divElement.select("div.rr").get(0).html().replace("&nbsp;","");
		//解析当前页码
		setPageData(pageContent);	
		
		for (Element tableElement : tableElements) {
			BookSummary bookSummary = new BookSummary();
			// The first direct cell under tr.item holds the link and cover image, and the second
			// holds title, description and optional rating and evaluate spans; only those two
			// spans are checked for absence.
			Elements tdElements = tableElement.select("tr.item > td");
			//BookUrl
			Elements aElements = tdElements.get(0).select("a");
			bookSummary.setBookUrl(aElements.get(0).attr("href"));
			//BookImg
			bookSummary.setBookImg(aElements.select("img").get(0).attr("src"));
			//BookTitle
			bookSummary.setTitle(tdElements.get(1).select("div.pl2").get(0).text());			
			//BookDesc
			bookSummary.setDesc(tdElements.get(1).select("p.pl").get(0).text());	
			//RatingNum
			Elements ratingNumElements=tdElements.get(1).select("span.rating_nums");
			if (ratingNumElements!=null&&ratingNumElements.size()>0) {
				bookSummary.setRatingNum(ratingNumElements.get(0).text());	
			}
			//evaluate
			Elements evaluateElements=tdElements.get(1).select("span.pl");
			if (evaluateElements!=null&&evaluateElements.size()>0) {
				bookSummary.setEvaluate(evaluateElements.get(0).text());
			}
			bookList.add(bookSummary);
		}
		
		mainBookSummary.setBookSummaryList(bookList);
	}
	
	/*
	 * 解析页码 [搜索结果 1-15 共377]
	 */
	private void setPageData(String content) {
		// Uses pages of 15. For "1-15 共377" the page is 15/15 = 1 and the count is 377/15 = 25
		// remainder 2, giving 26; a short last page "376-377" is page 26 too. Text that doesn't match changes nothing. A parse error sets only
		// the page, to 1.
		try {
			// Spaces are removed so the pattern needs none; matches() requires the whole text to
			// fit, so the lazy last group stretches to the end.
			String s = content.replaceAll(" ", "");
			String pagePattern = "搜索结果(.*?)共(.*?)";
			Pattern pp = Pattern.compile(pagePattern);
			Matcher pageMatcher = pp.matcher(s);
			if (pageMatcher.matches()) {
				String firstToEnd = strip(pageMatcher.group(1));
				int totalCount = Integer.parseInt(pageMatcher.group(2).trim());
				int endNum = Integer.parseInt(firstToEnd.split("-")[1].trim());
				// The page is endNum divided by 15, rounded up: "16-30" gives (30+14)/15 = 2.
				mainBookSummary.setPage((endNum + 14) / 15);
				// The page count also rounds up: a total of 375 gives 25 exactly, and 376 gives
				// 26.
				if (totalCount % 15 == 0) {
					mainBookSummary.setPageCount(totalCount / 15);
				} else {
					mainBookSummary.setPageCount((totalCount / 15) + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mainBookSummary.setPage(1);
		}
	}
	
	/*去除空格*/
	public String strip(String str) {
		// Trims Character.isWhitespace characters from both ends; an empty or all-whitespace
		// string gives an empty string.
		int start = 0, end = str.length();
		while (start != end && Character.isWhitespace(str.charAt(start)))
			start++;
		while (end != 0 && Character.isWhitespace(str.charAt(end - 1)))
			end--;
		return str.substring(start, end);
	}
}
