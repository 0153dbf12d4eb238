/*
 * Checks three helper classes under Robolectric, which gives a working Bitmap on the JVM: scaling
 * a bitmap to a target width or height, reading a cache file named by a hash of its URL and
 * deleting a cache folder tree, and parsing JSON array text into maps. The cache test points the
 * static FileUtil.path into a JUnit temporary folder, which is removed after each test.
 */
package com.garvefen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zoomKeepsTheRatioToTheGivenWidthOrHeight() {
		Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		// The third argument picks the side, as the assertions show: with 0, width 1200 doubles
		// the 600x800 source to 1200x1600; with 1, height 400 halves it to 300x400.
		Bitmap wide = ImageUtil.zoomBitmapAsWidthOrHeight(bitmap, 1200, 0);
		assertEquals(1200, wide.getWidth());
		assertEquals(1600, wide.getHeight());
		Bitmap low = ImageUtil.zoomBitmapAsWidthOrHeight(bitmap, 400, 1);
		assertEquals(300, low.getWidth());
		assertEquals(400, low.getHeight());
	}

	@Test
	public void cachedFileIsReadWithoutDownloadAndFoldersDeleteWhole() throws Exception {
		String url = "http://127.0.0.1:1/seals/none.png";
		FileUtil.path = tmp.getRoot() + "/cache/";
		// The bytes are saved under mixHashStr(url), so the assertion below passes only if
		// readHashFile finds that file for the same URL.
		FileUtil.saveNameFile(HashUtil.mixHashStr(url), new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtil.readHashFile(url));

		// The nested subfolder means the delete must remove a non-empty folder tree, not just
		// plain files.
		new File(tmp.getRoot(), "cache/sub").mkdirs();
		FileUtil.RecursionDeleteFile(new File(FileUtil.path));
		assertFalse(new File(FileUtil.path).exists());
	}

	@Test
	public void jsonListReadsObjectsAndGivesNothingForOtherText() {
		assertEquals("/a.png", JsonUtil.getList("[{\"Id\":1,\"Path\":\"/a.png\"}]").get(0).get("Path"));
		// "-1" is not a JSON array, and the result must be an empty list rather than null or an
		// exception.
		assertTrue(JsonUtil.getList("-1").isEmpty());
	}
}
