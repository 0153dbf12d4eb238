/*
 * Tests TemplateListActivity's two tabs against a local content server. The online tab lists
 * templates page by page, marks those already downloaded and downloads their layers. The local tab
 * lists downloaded folders, opens one for colouring or deletes it. Every template on the server is
 * a folder of numbered PNG layers. The activity's bars, grids and worker threads are private, so
 * they are reached through reflection, and loading counts as done when a bar is gone. Refreshes
 * and the two-click cases join the captured threads to check that only the newest load shows.
 */
package com.garvefen.babypaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.HashUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TemplateListActivityTest {

	@Rule
	public Server server = new Server();
	private TemplateListActivity activity;

	@Before
	public void setUp() {
		Host.mountSdCard();
		Host.connectNetwork(true);
	}

	/** A template of layers "1" (the outline) to "layers" on the server. */
	private void template(String name, int layers) throws Exception {
		for (int i = 1; i <= layers; i++) {
			// Layer i gets colour 0xff000000 + i, so each file differs.
			server.put("templates/" + name + "/" + i + ".png", 12, 0xff000000 + i);
		}
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(TemplateListActivity.class).setup().get();
		loaded("localBar");
	}

	private void loaded(String bar) throws Exception {
		View view = ReflectionHelpers.getField(activity, bar);
		Host.waitFor(() -> view.getVisibility() == View.GONE);
	}

	private void openOnlineTab() throws Exception {
		activity.findViewById(R.id.title02).performClick();
		loaded("onlineBar");
	}

	private GridView grid(String name) {
		return ReflectionHelpers.getField(activity, name);
	}

	/** The folder a template's download goes to: the hash of its picture's address. */
	private File folderOf(String name) {
		// A downloaded template's folder is named by HashUtil.mixHashStr of its first layer's full
		// address, so the test can predict it without reading the app's state.
		return new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD
				+ HashUtil.mixHashStr(server.base + "/templates/" + name + "/1.png"));
	}

	private void scrollToEnd(GridView grid) throws Exception {
		grid.setSelection(grid.getCount() - 1);
		Host.idle();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
		listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		loaded("onlineBar");
	}

	@Test
	public void onlineTemplatesPageInWithPicturesAndMarks() throws Exception {
		for (int i = 1; i <= 30; i++) {
			template(String.format("t%02d", i), 1);
		}
		// Creating t01's folder in advance makes t01 count as downloaded, so its cell is expected
		// to carry the mark.
		folderOf("t01").mkdirs();
		open();
		openOnlineTab();
		GridView online = grid("onlineTemplateGrid");
		// 28 of the 30 templates fill the first page, and the rest come with the next scroll.
		assertEquals(28, online.getCount());
		ImageView picture = online.getChildAt(0).findViewById(R.id.imageView);
		Host.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, online.getChildAt(0).findViewById(R.id.checkedImageView).getVisibility());
		assertEquals(View.GONE, online.getChildAt(1).findViewById(R.id.checkedImageView).getVisibility());

		scrollToEnd(online);
		assertEquals(30, online.getCount());
		assertEquals("已到达最后一页", ShadowToast.getTextOfLatestToast());

		// A refresh drops the second page and shows only a fresh first page of 28.
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded("onlineBar");
		assertEquals(28, grid("onlineTemplateGrid").getCount());

		// A refresh while the next page is on its way: only the refreshed first page is shown.
		online = grid("onlineTemplateGrid");
		// Cell 27 is the last of 28, so the hand-fired idle scroll starts loading page two. The
		// thread is captured before the refresh replaces it.
		online.setSelection(27);
		Host.idle();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(online, "mOnScrollListener");
		listener.onScrollStateChanged(online, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread nextPage = ReflectionHelpers.getField(activity, "getOnlineTemplateListThread");
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		Thread refresh = ReflectionHelpers.getField(activity, "getOnlineTemplateListThread");
		// Both loads are joined so that neither can finish after the checks. The count of 28 and
		// the first path show that the late page two was not added.
		nextPage.join();
		refresh.join();
		loaded("onlineBar");
		online = grid("onlineTemplateGrid");
		assertEquals(28, online.getCount());
		assertEquals("/templates/t01/1.png", ((java.util.Map<?, ?>) online.getAdapter().getItem(0)).get("Path"));
	}

	@Test
	public void downloadSavesLayersAndListsTheTemplateLocally() throws Exception {
		template("circle", 3);
		open();
		assertEquals(0, grid("localTemplateGrid").getCount());
		openOnlineTab();
		GridView online = grid("onlineTemplateGrid");
		online.performItemClick(online.getChildAt(0), 0, 0);
		Host.tap(R.id.dialog_ok_btn);
		Host.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		// The three layers are saved as files named "1", "2" and "3", with no file ending.
		String[] layers = folderOf("circle").list();
		Arrays.sort(layers);
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(layers));
		// The mark and the local list are checked only after an idle, because the download
		// finishes on a worker thread.
		Host.idle();
		assertEquals(View.VISIBLE, online.getChildAt(0).findViewById(R.id.checkedImageView).getVisibility());
		assertEquals(1, grid("localTemplateGrid").getCount());
	}

	@Test
	public void downloadsAfterTheCardGoesInAndAFailedOneLeavesNothing() throws Exception {
		template("a", 1);
		template("broken", 2);
		server.put("templates/broken/3.gif", 12, 0xff0000ff);
		// The card is absent when the activity opens and is mounted just before the download,
		// which must still succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		Host.mountSdCard();
		openOnlineTab();
		GridView online = grid("onlineTemplateGrid");
		online.performItemClick(online.getChildAt(0), 0, 0);
		Host.tap(R.id.dialog_ok_btn);
		Host.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));

		// The test relies on "a" being the first cell and "broken" the second. Its third layer is
		// a GIF, so its download fails.
		online.performItemClick(online.getChildAt(1), 1, 1);
		Host.tap(R.id.dialog_ok_btn);
		Host.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed download removes its folder, so a half-saved template never counts as
		// downloaded.
		assertFalse(folderOf("broken").exists());
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded("onlineBar");
		online = grid("onlineTemplateGrid");
		// After the refresh only "a" is marked.
		assertEquals(View.VISIBLE, online.getChildAt(0).findViewById(R.id.checkedImageView).getVisibility());
		assertEquals(View.GONE, online.getChildAt(1).findViewById(R.id.checkedImageView).getVisibility());
	}

	@Test
	public void localTemplateOpensForColouringOrIsDeletedOnLongPress() throws Exception {
		// Two empty folders are enough for the local tab to list two templates.
		new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + "house").mkdirs();
		new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + "boat").mkdirs();
		open();
		GridView local = grid("localTemplateGrid");
		assertEquals(2, local.getCount());
		// Two quick refreshes: the shown list changes only on the main thread, and once.
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		Thread first = ReflectionHelpers.getField(activity, "getLocalTemplateListThread");
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		Thread second = ReflectionHelpers.getField(activity, "getLocalTemplateListThread");
		first.join();
		second.join();
		// After both threads end, the adapter still reads 0 until the looper is idled, because the
		// new list is only applied on the main thread.
		assertEquals(0, local.getAdapter().getCount());
		loaded("localBar");
		assertEquals(2, local.getCount());
		local.performItemClick(local.getChildAt(0), 0, 0);
		Host.tap(R.id.dialog_ok_btn);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TemplateDrawActivity.class.getName(), intent.getComponent().getClassName());
		String opened = intent.getStringExtra("Path");
		// The Path extra is a folder name relative to the template folder.
		assertTrue(new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + opened).isDirectory());

		local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(0), 0, 0);
		// Item 0 of the long-press menu is chosen, and the positive button confirms it. The local
		// list then loses one entry and the opened folder is gone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, local.getCount());
		assertFalse(new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + opened).exists());
	}

	@Test
	public void serverRefusalsEndInTheirMessages() throws Exception {
		open();
		openOnlineTab();
		// An empty server gives the no-more-templates toast as soon as the online tab loads.
		assertEquals("已无更多模版", ShadowToast.getTextOfLatestToast());

		template("a", 1);
		template("b", 1);
		new File(server.data, "templates/empty").mkdirs();
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded("onlineBar");
		GridView online = grid("onlineTemplateGrid");
		// The empty folder is listed as a third template.
		assertEquals(3, online.getCount());
		online.performItemClick(online.getChildAt(2), 2, 2);
		Host.tap(R.id.dialog_ok_btn);
		// The template folder with no layer files gets the no-resources toast.
		Host.waitFor(() -> "该模版暂时没有资源提供下载".equals(ShadowToast.getTextOfLatestToast()));

		Host.writePicture(new File(server.data, "templates/empty/1.png").getPath(), 4, 4, 0);
		// The grid keeps its old list while the server changes under it, and the same tap on the
		// third cell now ends in the failed-to-get-resources toast.
		new File(server.data, "templates/b/1.png").delete();
		new File(server.data, "templates/b").delete();
		online.performItemClick(online.getChildAt(2), 2, 2);
		Host.tap(R.id.dialog_ok_btn);
		Host.waitFor(() -> "获取资源失败".equals(ShadowToast.getTextOfLatestToast()));

		// Once the server is closed, babypaint.server points at a closed port, so the refresh ends
		// in the network-error toast.
		server.close();
		activity.findViewById(R.id.toolbar_edit_btn).performClick();
		loaded("onlineBar");
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
	}
}
