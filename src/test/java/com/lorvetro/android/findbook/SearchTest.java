/*
 * Tests search by title or author. Results come in pages of 15 in a list with a loading footer,
 * and scrolling to the bottom loads the next page. Each row's detail and price buttons open their
 * screens, or show a toast when the book has no ISBN. One test also checks that AsyncImageLoader
 * retries a cover whose download failed.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Finding books by title or author. */
public class SearchTest extends AppTest {

	private BookSummaryActivity search(String text) {
		start();
		find(text);
		return waitForScreen(BookSummaryActivity.class);
	}

	private static ListView list(BookSummaryActivity summary) {
		return (ListView) summary.findViewById(R.id.summary_listView);
	}

	private static int books(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Once the footer is added, the list wraps the adapter in a HeaderViewListAdapter whose
		// count includes the footer, so the wrapped count is the number of books.
		return adapter instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
	}

	/** Scrolls the list to its last row, as the list view reports it. */
	private static void scrollToBottom(BookSummaryActivity summary) {
		ListView list = list(summary);
		// Calls the listener as the list would, with first visible row 0 and a visible count equal
		// to the total, then the idle state, which is when more pages load.
		summary.onScroll(list, 0, list.getCount(), list.getCount());
		summary.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void tapOnRow(ListView list, int position, int viewId) {
		// Clicks a view inside a freshly built row, reaching that button's own listener rather
		// than the list's item click.
		list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
		idle();
	}

	@Test
	public void searchListsPagesOfFifteenAndLoadsMoreAtTheBottom() {
		BookSummaryActivity summary = search("Java");
		ListView list = list(summary);
		// The first page holds 15 books, and the footer is shown since more may follow.
		assertEquals(15, books(list));
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("Java编程入门", row(list, 0, R.id.sum_booktitle));
		assertEquals("张明 / 机械工业出版社 / 2011-1 / 40.00元\n7.0(100人评价)", row(list, 0, R.id.sum_bookinfo));
		View first = list.getChildAt(0);
		waitFor(() -> ((ImageView) first.findViewById(R.id.sum_book_img)).getDrawable() != null);
		// Counts onChanged calls, so the next lines can prove that building a row view fires none.
		int[] changes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		row(list, 1, R.id.sum_booktitle);
		assertEquals("drawing a row changes no data", 0, changes[0]);
		scrollToBottom(summary);
		// The second page holds 3 books, 15 + 3 = 18; the footer stays until another bottom scroll
		// finds nothing more and removes it.
		waitFor(() -> books(list) == 18);
		assertEquals("Java笔记残卷", row(list, 17, R.id.sum_booktitle));
		assertEquals(1, list.getFooterViewsCount());
		scrollToBottom(summary);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aTitleWithASpaceFindsOneShortPage() {
		ListView list = list(search("Java Web"));
		assertEquals(1, books(list));
		assertEquals("Java Web开发实战", row(list, 0, R.id.sum_booktitle));
		// A single result makes a short first page, so no footer is added.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aCoverThatFailedIsFetchedAgain() {
		AsyncImageLoader loader = new AsyncImageLoader();
		int[] answers = { 0 };
		AsyncImageLoader.ImageDownloadCallBack count = (url, image, view) -> answers[0]++;
		String unreachable = "http://img9.douban.com/spic/s1001.jpg";
		// No view is passed, and the callback alone counts the answers.
		loader.downloadDrawableFromURL(unreachable, null, count);
		waitFor(() -> answers[0] == 1);
		// A failed URL is not cached: asking again returns null, fetches anew and calls back a
		// second time.
		assertNull(loader.downloadDrawableFromURL(unreachable, null, count));
		waitFor(() -> answers[0] == 2);
	}

	@Test
	public void nothingFound() {
		start();
		find("Python");
		waitForDialog("查无此书！");
		waitForTimersToEnd();
	}

	@Test
	public void detailsOfAListedBook() {
		tapOnRow(list(search("星空")), 0, R.id.sum_detail);
		DoubanInfoActivity douban = waitForScreen(DoubanInfoActivity.class);
		assertContains(((TextView) douban.findViewById(R.id.txt_doubaninfo)).getText().toString(),
				"书名 : 星空之下");
	}

	@Test
	public void pricesOfAListedBook() {
		tapOnRow(list(search("林远")), 0, R.id.sum_price);
		BookInfoActivity info = waitForScreen(BookInfoActivity.class);
		assertEquals("京东", row(info.getListView(), 0, R.id.list_site));
		assertEquals("19.60", row(info.getListView(), 0, R.id.list_price));
	}

	@Test
	public void aBookWithoutIsbnCanBeNeitherShownNorCompared() {
		ListView list = list(search("残卷"));
		// This listed book has no ISBN, so both buttons show a toast instead of opening a screen.
		tapOnRow(list, 0, R.id.sum_detail);
		assertEquals("该书暂时不能查看详情", ShadowToast.getTextOfLatestToast());
		tapOnRow(list, 0, R.id.sum_price);
		assertEquals("该书暂时不能比价", ShadowToast.getTextOfLatestToast());
	}
}
