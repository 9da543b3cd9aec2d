/*
 * Tests the book rack screen: listing, opening, deleting and clearing books, exporting to xls and
 * csv, and opening the mail screen. menu() drives the rack's menu grid, where item 0 clears, item
 * 1 exports and item 2 sends mail. export() and mountStorage() are shared with MailTest, which
 * needs a real exported file to attach. Export needs mounted storage and at least one book.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The book rack, its menu and the export. */
public class RackTest extends AppTest {
	/**
	 * The export folder, which the confirmation dialog names as sdcard/bookradar_download.
	 */
	static final File EXPORTS = new File("/mnt/sdcard/bookradar_download");

	private BookListActivity rack() {
		tab(1);
		return (BookListActivity) screen();
	}

	private static ListView books(BookListActivity rack) {
		return (ListView) rack.findViewById(android.R.id.list);
	}

	/** Opens the menu grid, as the menu key does, and taps item. */
	static void menu(BookListActivity rack, int item) {
		// The isShowing check below fails early if the menu did not open, rather than at the grid
		// click.
		rack.openOptionsMenu();
		idle();
		assertTrue(rack.menuDialog.isShowing());
		rack.menuGrid.performItemClick(null, item, item);
		idle();
	}

	private static void yes(String question) {
		// Confirms the dialog with this question and lets its work finish.
		dialog(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void rackListsNewestFirstOpensDeletesAndClears() {
		start();
		putOnRack("9787111200000");
		putOnRack("9787302012344");
		BookListActivity rack = rack();
		ListView books = books(rack);
		assertEquals(2, books.getAdapter().getCount());
		// Newest first: the book stored second is row 0, and row 1 shows the title, author and
		// list price.
		assertContains(row(books, 0, R.id.list_booktitle), "书名：数据结构与算法");
		assertContains(row(books, 1, R.id.list_booktitle), "书名：Java编程入门\n作者：张明 \n定价：40.00元");
		View first = books.getChildAt(0);
		// Covers load in the background, so the test waits until row 0's image is set.
		waitFor(() -> ((android.widget.ImageView) first.findViewById(R.id.list_book_img)).getDrawable() != null);

		books.performItemClick(null, 1, 1);
		BookInfoActivity shown = waitForScreen(BookInfoActivity.class);
		ListView prices = shown.getListView();
		// Opened from the rack, the screen has four rows, three shop prices and the upload action,
		// one fewer than after a lookup.
		assertEquals(4, prices.getAdapter().getCount());
		assertEquals("30.00", row(prices, 0, R.id.list_price));
		assertEquals("上传比价结果", row(prices, 3, R.id.list_price));
		back();

		// Deleting row 0 after confirmation removes the newest book from the list and the
		// database.
		books.getOnItemLongClickListener().onItemLongClick(books, null, 0, 0);
		yes("是否删除这条记录？");
		assertEquals(1, books.getAdapter().getCount());
		assertEquals(1, new FindBookDBManager(app).getBookInfoItems().size());

		// Clearing empties both the list and the database, and shows the empty-rack text.
		menu(rack, 0);
		yes("确定清空书架所有已存数据?");
		assertEquals(0, books.getAdapter().getCount());
		assertEquals(View.VISIBLE, rack.findViewById(R.id.txt_noBook).getVisibility());
		assertTrue(new FindBookDBManager(app).getBookInfoItems().isEmpty());
	}

	@Test
	public void eachBookShowsAndExportsItsOwnPriceAndOpensWithoutACover() throws Exception {
		mountStorage();
		start();
		// Stored directly: one book has no price line, the other has a price and a detail link but
		// no cover.
		store("9787000000011", "无价之书", "作者 : 某甲\n相关链接：\n");
		store("9787000000012", "无图之书", "作者 : 某乙\n价格 : 30.00元\n相关链接：\n全部详情 : http://book.douban.com/subject/1/\n");
		BookListActivity rack = rack();
		ListView books = books(rack);
		// Each row shows its own price, and the unpriced book shows an empty price rather than its
		// neighbour's.
		assertContains(row(books, 0, R.id.list_booktitle), "定价：30.00元");
		assertContains(row(books, 1, R.id.list_booktitle), "定价：\n");
		Sheet sheet = Workbook.getWorkbook(export(rack, 0)).getSheet("我的书架");
		// Column 5 holds the list price, and the sheet rows follow list order after the header.
		assertEquals("30.00元", sheet.getCell(5, 1).getContents());
		assertEquals("", sheet.getCell(5, 2).getContents());
		// Row 0 has no cover and still opens its details.
		books.performItemClick(null, 0, 0);
		assertContains(((TextView) waitForScreen(BookInfoActivity.class).findViewById(R.id.txt_bookinfo)).getText()
				.toString(), "书名：无图之书");
	}

	/** Exports the rack in the format at index of the format list. */
	static File export(BookListActivity rack, int format) {
		menu(rack, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
		idle();
		// The name is rebuilt from today's date in the yyyyMMdd pattern; index 0 means xls, and
		// any other index means csv.
		String name = "booklist_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + (format == 0 ? ".xls" : ".csv");
		yes("您确定要将书架的图书导出到\"sdcard/bookradar_download/" + name + "\"?");
		// Confirming writes the file, and the returned File is the path where it is expected.
		return new File(EXPORTS, name);
	}

	static void mountStorage() {
		// Creates the directory the export path lives under and reports storage as mounted;
		// without this, export shows a toast instead of writing.
		new File("/mnt/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void exportWritesXlsAndCsv() throws Exception {
		mountStorage();
		start();
		putOnRack("9787111200000");
		BookListActivity rack = rack();
		File xls = export(rack, 0);
		Sheet sheet = Workbook.getWorkbook(xls).getSheet("我的书架");
		// A header plus one book, in 13 columns: ISBN, title, author, publisher, date and list
		// price, then seven shops; shops that were not asked stay empty.
		String[][] cells = {
				{ "ISBN", "图书名", "作者", "出版社", "出版时间", "原价", "京东", "当当", "卓越", "文轩", "蔚蓝", "北发", "99" },
				{ "9787111200000", "Java编程入门", "张明 ", "机械工业出版社", "2011-1", "40.00元", "30.00元", "32.50元", "33.10元", "", "", "", "" } };
		assertEquals(2, sheet.getRows());
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 13; c++) {
				assertEquals(cells[r][c], sheet.getCell(c, r).getContents());
			}
		}
		File csv = export(rack, 1);
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// The csv starts with a UTF-8 byte order mark.
		assertEquals("\uFEFFISBN,图书名,作者,出版社,出版时间,原价,京东,当当,卓越,文轩,蔚蓝,北发,99", lines.get(0));
		// The data line begins with two spaces before the ISBN, and the empty shop columns leave
		// trailing commas.
		assertEquals("  9787111200000,Java编程入门,张明 ,机械工业出版社,2011-1,40.00元,30.00元,32.50元,33.10元,,,,", lines.get(1));
		assertEquals(2, lines.size());
	}

	@Test
	public void exportNeedsBooksAndStorage() {
		start();
		BookListActivity rack = rack();
		menu(rack, 1);
		// With an empty rack, the export item only shows a toast.
		assertEquals("书架暂无图书！", ShadowToast.getTextOfLatestToast());
		back();
		start();
		putOnRack("9787302012344");
		// Storage removed after a book is stored stops the export after the format choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(rack(), 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("未安装SD卡！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendMailOpensTheMailScreenWithTheSender() {
		start();
		// The send-mail screen fills in the sender from the mail_sender preference.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_sender", "reader@163.com").commit();
		menu(rack(), 2);
		SendEmailActivity send = waitForScreen(SendEmailActivity.class);
		assertEquals("reader@163.com", ((TextView) send.findViewById(R.id.send_person)).getText().toString());
	}
}
