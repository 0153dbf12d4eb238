/*
 * Checks SealListActivity against a local content server that a JUnit rule starts. It covers
 * paging on scroll, retrying a failed page, showing pictures, refreshing, the network-error toast
 * and the list that is cached for offline use. Each test runs with a mounted, empty card and a
 * connected network. Loading is treated as finished once the progress bar is gone, and each wait
 * idles the main looper so that the results of worker threads reach the views.
 */
package com.garvefen.babypaint;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SealListActivityTest {

	@Rule
	public Server server = new Server();
	private SealListActivity activity;

	@Before
	public void setUp() {
		Host.mountSdCard();
		Host.connectNetwork(true);
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(SealListActivity.class).setup().get();
		// The activity loads its first page as soon as it is set up, so every open waits for that
		// load to end.
		loaded();
	}

	private void loaded() throws Exception {
		View bar = activity.findViewById(R.id.progressBar);
		Host.waitFor(() -> bar.getVisibility() == View.GONE);
	}

	private GridView grid() {
		return activity.findViewById(R.id.seal_grid);
	}

	/** The address of the picture the first cell shows. */
	private Object firstPicture() {
		return grid().getChildAt(0).findViewById(R.id.seal_image).getTag();
	}

	/** Scrolls the grid to its last cell and lets it come to rest. */
	private void scrollToEnd() throws Exception {
		GridView grid = grid();
		// setSelection moves the grid but does not report a scroll state. So the grid's own
		// listener is read from AbsListView's private field and given SCROLL_STATE_IDLE by hand,
		// which is the event that asks for the next page.
		grid.setSelection(grid.getCount() - 1);
		Host.idle();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
		listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		loaded();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void sealsPageInWithPicturesAndStayCachedForOffline() throws Exception {
		for (int i = 1; i <= 30; i++) {
			server.put(String.format("seals/%02d.png", i), 8, 0xff000000 + i);
		}
		open();
		// Thirty seals are on the server but the first load shows 28, leaving two for the next
		// page.
		assertEquals(28, grid().getCount());
		ImageView first = grid().getChildAt(0).findViewById(R.id.seal_image);
		Host.waitFor(() -> first.getDrawable() instanceof BitmapDrawable);
		// A cell fills its column on a screen of two pixels a dp.
		assertEquals(grid().getColumnWidth(), first.getLayoutParams().width);

		// A failed page is asked for again on the next scroll to the bottom.
		System.setProperty("babypaint.server", server.base + "/gone");
		scrollToEnd();
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertEquals(28, grid().getCount());
		System.setProperty("babypaint.server", server.base);
		// With the address restored, the same scroll asks for the failed page again and brings the
		// count from 28 to 30.
		scrollToEnd();
		assertEquals(30, grid().getCount());
		assertEquals("已到达最后一页", ShadowToast.getTextOfLatestToast());
		// A scroll past the last page adds nothing.
		scrollToEnd();
		assertEquals(30, grid().getCount());

		activity.finish();
		Host.connectNetwork(false);
		// With no network the reopened list can only come from what the earlier run cached: 28
		// cells, the first tagged with the address of seal 30.
		open();
		assertEquals(28, grid().getCount());
		assertEquals(server.base + "/seals/30.png", firstPicture());
	}

	@Test
	public void refreshReloadsTheFirstPageAndAnUnreachableServerIsANetworkError() throws Exception {
		server.put("seals/01.png", 8, 0xffff0000);
		server.put("seals/02.png", 8, 0xff00ff00);
		open();
		assertEquals(2, grid().getCount());
		// The refresh button asks the server again for the first page, so deleting a file drops
		// its cell.
		new File(server.data, "seals/01.png").delete();
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded();
		assertEquals(1, grid().getCount());
		assertEquals(server.base + "/seals/02.png", firstPicture());

		// A refresh that finds no seals leaves no old cell to tap.
		new File(server.data, "seals/02.png").delete();
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded();
		// The count of child views is checked, not the adapter's count, to show that no stale cell
		// is left on screen.
		assertEquals(0, grid().getChildCount());

		server.close();
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded();
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
	}
}
