/*
 * Stand-ins for the servers the app talks to, none of which can be reached here:
 * - the web (127.0.0.1:80): Douban's book API, search and book pages and covers, and the seven
 *   shops' search pages, each in the markup and charset the app reads, rendered from
 *   stubs/web/catalogue.tsv (read anew for every request, so an edited price shows at once);
 * - the update server (127.0.0.1:28888): version.xml and BookRadar.apk from a folder, stubs/update;
 * - SMTP (127.0.0.1:25): GreenMail, with the user the README's mail settings name.
 * The app's host names reach this machine through stubs/hosts (-Djdk.net.hosts.file).
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIns {
	public static final Path STUBS = Paths.get("stubs");
	public static final String MAIL_USER = "reader";
	public static final String MAIL_PASSWORD = "secret";
	public static final String MAIL_ADDRESS = "reader@163.com";

	private static HttpServer web;
	private static HttpServer update;
	private static GreenMail mail;

	/** Starts the web stand-in once. */
	public static synchronized void web() throws IOException {
		if (web == null) {
			web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			web.createContext("/", StandIns::answerWeb);
			web.setExecutor(Executors.newCachedThreadPool());
			web.start();
		}
	}

	/** Stops the web stand-in: every name then refuses connections. */
	public static synchronized void stopWeb() {
		if (web != null) {
			web.stop(0);
			web = null;
		}
	}

	/** Stops the update stand-in. */
	public static synchronized void stopUpdate() {
		if (update != null) {
			update.stop(0);
			update = null;
		}
	}

	/** (Re)starts the update stand-in, serving the files of folder. */
	public static synchronized void update(Path folder) throws IOException {
		stopUpdate();
		update = HttpServer.create(new InetSocketAddress("127.0.0.1", 28888), 10);
		update.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		update.start();
	}

	/** Starts GreenMail once; its received mail is reset on every call. */
	public static synchronized GreenMail mail() throws Exception {
		if (mail == null) {
			mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.setUser(MAIL_ADDRESS, MAIL_USER, MAIL_PASSWORD);
			mail.start();
		}
		mail.purgeEmailFromAllMailboxes();
		return mail;
	}

	// ---- the web ----

	static final class Book {
		Map<String, String> fields = new HashMap<String, String>();

		String get(String name) {
			return fields.get(name);
		}


		/** The list price without its 元, as the shops print it. */
		String listPrice() {
			return get("price").replace("元", "");
		}

		boolean hasIsbn(String key) {
			String isbn = get("isbn13");
			return !isbn.isEmpty() && (isbn.equals(key) || isbn10(isbn).equalsIgnoreCase(key));
		}
	}

	static List<Book> catalogue() throws IOException {
		List<Book> books = new ArrayList<Book>();
		String[] header = null;
		for (String line : Files.readAllLines(STUBS.resolve("web/catalogue.tsv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			Book book = new Book();
			for (int i = 0; i < header.length; i++) {
				book.fields.put(header[i], cells[i]);
			}
			books.add(book);
		}
		return books;
	}

	/** The shop's sale price of the book, or null when the book is unknown or the shop lacks it. */
	static String sale(Book book, String shop) {
		String price = book == null ? null : book.get(shop);
		return "-".equals(price) ? null : price;
	}

	static Book find(String field, String value) throws IOException {
		for (Book book : catalogue()) {
			if (field == null ? book.hasIsbn(value) : book.get(field).equals(value)) {
				return book;
			}
		}
		return null;
	}

	/** ISBN-10 of a 978 ISBN-13: its nine digits after 978 and their mod-11 check character. */
	static String isbn10(String isbn13) {
		String digits = isbn13.substring(3, 12);
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += (10 - i) * (digits.charAt(i) - '0');
		}
		int check = (11 - sum % 11) % 11;
		return digits + (check == 10 ? "X" : String.valueOf(check));
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	static void answerWeb(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange);
			switch (host) {
			case "api.douban.com":
				String key = path.replaceFirst("^/book/subject/(isbn/)?", "");
				Book book = path.startsWith("/book/subject/isbn/") ? find(null, key) : find("id", key);
				if (book == null) {
					send(exchange, 404, "text/plain", "book not found".getBytes(StandardCharsets.UTF_8));
				} else {
					html(exchange, doubanJson(book), "utf-8");
				}
				break;
			case "book.douban.com":
				if (path.equals("/subject_search")) {
					html(exchange, doubanSearch(q.get("search_text"), Integer.parseInt(q.get("start"))), "utf-8");
				} else {
					Book subject = find("id", path.replaceAll("\\D", ""));
					if (subject == null) {
						send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					} else {
						html(exchange, doubanSubject(subject), "utf-8");
					}
				}
				break;
			case "img3.douban.com":
				// Every cover request gets the same stubs/web/cover.png, sent as image/png for a
				// .jpg path, whereas the real image host serves each book's own cover.
				send(exchange, 200, "image/png", Files.readAllBytes(STUBS.resolve("web/cover.png")));
				break;
			case "searchb.dangdang.com":
				html(exchange, dangdang(find(null, q.get("key"))), "gb2312");
				break;
			case "search.360buy.com":
				html(exchange, jingdong(find(null, q.get("keyword"))), "gb2312");
				break;
			case "book.360buy.com":
				html(exchange, jingdongProduct(find("id", path.replaceAll("\\D", ""))), "gb2312");
				break;
			case "www.amazon.cn":
				html(exchange, amazon(find(null, q.get("field-keywords"))), "utf-8");
				break;
			case "search.wl.cn":
				html(exchange, weilan(find(null, q.get("q"))), "utf-8");
				break;
			case "book.beifabook.com":
				html(exchange, beifa(findPlucode(q.get("Plucode"))), "gb2312");
				break;
			case "search.winxuan.com":
				html(exchange, winxuan(find(null, q.get("keyword"))), "utf-8");
				break;
			case "search.99read.com":
				html(exchange, jiujiu(find(null, q.get("q"))), "utf-8");
				break;
			default:
				send(exchange, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 北发 is searched by the ISBN-13 without its prefix and check digit. */
	static Book findPlucode(String plucode) throws IOException {
		for (Book book : catalogue()) {
			String isbn = book.get("isbn13");
			if (!isbn.isEmpty() && isbn.substring(3, 12).equals(plucode)) {
				return book;
			}
		}
		return null;
	}

	static String page(String body) {
		return "<html><head><title>stand-in</title></head><body>" + body + "</body></html>";
	}

	static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String doubanJson(Book b) {
		String id = b.get("id");
		StringBuilder authors = new StringBuilder();
		for (String author : b.get("author").split("/")) {
			authors.append(authors.length() == 0 ? "" : ",").append("{\"name\":{\"$t\":").append(json(author))
					.append("}}");
		}
		return "{\"title\":{\"$t\":" + json(b.get("title")) + "},\"author\":[" + authors
				+ "],\"summary\":{\"$t\":" + json(b.get("summary")) + "},\"db:attribute\":["
				+ "{\"@name\":\"isbn10\",\"$t\":" + json(isbn10(b.get("isbn13"))) + "},"
				+ "{\"@name\":\"isbn13\",\"$t\":" + json(b.get("isbn13")) + "},"
				+ "{\"@name\":\"publisher\",\"$t\":" + json(b.get("publisher")) + "},"
				+ "{\"@name\":\"pubdate\",\"$t\":" + json(b.get("pubdate")) + "},"
				+ "{\"@name\":\"price\",\"$t\":" + json(b.get("price")) + "}],"
				+ "\"gd:rating\":{\"@min\":0,\"@numRaters\":" + b.get("votes") + ",\"@average\":"
				+ json(b.get("rating")) + ",\"@max\":10},\"link\":["
				+ "{\"@rel\":\"self\",\"@href\":\"http://api.douban.com/book/subject/" + id + "\"},"
				+ "{\"@rel\":\"alternate\",\"@href\":\"http://book.douban.com/subject/" + id + "/\"},"
				+ "{\"@rel\":\"image\",\"@href\":\"http://img3.douban.com/spic/s" + id + ".jpg\"}]}";
	}

	/** The search of book.douban.com: title or author matches, 15 a page from start. */
	static String doubanSearch(String text, int start) throws IOException {
		List<Book> found = new ArrayList<Book>();
		for (Book book : catalogue()) {
			String needle = text.toLowerCase(Locale.ROOT);
			if (book.get("title").toLowerCase(Locale.ROOT).contains(needle)
					|| book.get("author").toLowerCase(Locale.ROOT).contains(needle)) {
				found.add(book);
			}
		}
		if (found.isEmpty()) {
			return page("<div id=\"content\"><p>没有找到关于“" + text + "”的书。</p></div>");
		}
		int end = Math.min(start + 15, found.size());
		StringBuilder body = new StringBuilder("<div id=\"content\"><div class=\"rr\">搜索结果&nbsp;"
				+ (start + 1) + "-" + end + "&nbsp;&nbsp;共" + found.size() + "</div>");
		for (Book b : found.subList(start, end)) {
			String url = "http://book.douban.com/subject/" + b.get("id") + "/";
			body.append("<table><tr class=\"item\"><td><a href=\"").append(url)
					.append("\"><img src=\"http://img3.douban.com/spic/s").append(b.get("id"))
					.append(".jpg\"/></a></td><td><div class=\"pl2\"><a href=\"").append(url).append("\">")
					.append(b.get("title")).append("</a></div><p class=\"pl\">").append(b.get("author"))
					.append(" / ").append(b.get("publisher")).append(" / ").append(b.get("pubdate"))
					.append(" / ").append(b.get("price")).append("</p><span class=\"rating_nums\">")
					.append(b.get("rating")).append("</span><span class=\"pl\">(").append(b.get("votes"))
					.append("人评价)</span></td></tr></table>");
		}
		return page(body.append("</div>").toString());
	}

	/** A Douban book page; its div#info ends with the ISBN, where the book has one. */
	static String doubanSubject(Book b) {
		return page("<h1>" + b.get("title") + "</h1><div id=\"info\"><span class=\"pl\">作者:</span> "
				+ b.get("author") + "<br/><span class=\"pl\">出版社:</span> " + b.get("publisher")
				+ "<br/><span class=\"pl\">定价:</span> " + b.get("price") + "<br/>"
				+ (b.get("isbn13").isEmpty() ? "" : "<span class=\"pl\">ISBN:</span> " + b.get("isbn13") + "<br/>")
				+ "</div>");
	}

	static String dangdang(Book b) {
		String price = sale(b, "dangdang");
		if (price == null) {
			return page("<div class=\"search_topinforpanel\">抱歉，没有找到相关商品</div>");
		}
		return page("<ul class=\"tiplist\"><li class=\"maintitle\"><a href=\"http://product.dangdang.com/product.aspx?product_id="
				+ b.get("id") + "\">" + b.get("title") + "</a></li><li><span class=\"price_d\"><em>" + price
				+ "</em></span> <span class=\"price_m\"><span class=\"num\">￥" + b.listPrice()
				+ "</span></span></li></ul>");
	}

	static String jingdong(Book b) {
		if (sale(b, "360buy") == null) {
			return page("<div class=\"noresult\">抱歉，没有找到相关的商品</div>");
		}
		return page("<div id=\"plist\"><dl><dt class=\"p-name\"><a href=\"http://book.360buy.com/" + b.get("id")
				+ ".html\">" + b.get("title") + "</a></dt><dd><div class=\"mark-price\"><del>定价：￥" + b.listPrice()
				+ "</del></div></dd></dl></div>");
	}

	static String jingdongProduct(Book b) {
		return page("<h1>" + b.get("title") + "</h1><script type=\"text/javascript\">var info = '京东价：￥"
				+ sale(b, "360buy") + "。';</script>");
	}

	/** The 卓越 page without results has no #atfResults. */
	static String amazon(Book b) {
		String price = sale(b, "amazon");
		if (price == null) {
			return page("<h1 id=\"noResultsTitle\">没有找到任何与您的查询相符的商品。</h1>");
		}
		return page("<div id=\"atfResults\"><div class=\"data\"><div class=\"title\"><a class=\"title\" href=\"http://www.amazon.cn/dp/"
				+ b.get("id") + "\">" + b.get("title") + "</a></div><div class=\"newPrice\"><strike>￥" + b.listPrice()
				+ "</strike><span class=\"price\">￥" + price + "</span></div></div></div>");
	}

	static String weilan(Book b) {
		String price = sale(b, "wl");
		if (price == null) {
			return page("<div class=\"mbd\"><p>没有找到符合条件的商品</p></div>");
		}
		return page("<div class=\"mbd\"><ul><li><p class=\"h\"><a href=\"http://www.wl.cn/" + b.get("id") + "/\">"
				+ b.get("title") + "</a></p><p>" + b.get("author") + "</p><p>市场价：\u00A5" + b.listPrice()
				+ " | 会员价：<span class=\"lh\">\u00A5" + price + "</span></p></li></ul></div>");
	}

	static String beifa(Book b) {
		String price = sale(b, "beifabook");
		if (price == null) {
			return page("<p>对不起，该商品不存在。</p>");
		}
		return page("<h1>" + b.get("title") + "</h1><span id=\"LabelPrice\">￥" + b.listPrice()
				+ "</span><span id=\"LabelDiscPrice\">￥" + price + "</span>");
	}

	static String winxuan(Book b) {
		String price = sale(b, "winxuan");
		if (price == null) {
			return page("<div class=\"book_list\"><p>没有找到相关商品</p></div>");
		}
		return page("<div class=\"book_list\"><dl class=\"store_list\"><dt><a href=\"http://www.winxuan.com/product/"
				+ b.get("id") + "\">" + b.get("title") + "</a></dt><dd><span class=\"fl\"><b class=\"red\">￥" + price
				+ " 元</b> <del>￥" + b.listPrice() + "</del></span></dd></dl></div>");
	}

	static String jiujiu(Book b) {
		String price = sale(b, "99read");
		if (price == null) {
			return page("<div class=\"noresult\">没有找到相关图书</div>");
		}
		return page("<div class=\"list_r_list\"><a class=\"f-Book-T\" href=\"http://product.99read.com/" + b.get("id")
				+ "\">" + b.get("title") + "</a><span class=\"f-Price-YJ\">原价：" + b.listPrice()
				+ "元</span><span class=\"f-Price\">售价：</span><span class=\"f-Price\">" + price + " 元</span></div>");
	}

	static void html(HttpExchange exchange, String html, String charset) throws IOException {
		send(exchange, 200, "text/html; charset=" + charset, html.getBytes(charset));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
