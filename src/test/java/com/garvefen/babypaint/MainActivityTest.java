/*
 * Drives the home screen of MainActivity under Robolectric and checks where each button leads: a
 * blank drawing, a picture from the album or the camera, the template list, and the album of saved
 * drawings. Each test starts from a mounted, emptied SD card and a set-up activity. Clicks are
 * checked through the next Intent the activity started. Picker answers go back in through
 * receiveResult, so the activity handles them as if the album or camera app had replied.
 */
package com.garvefen.babypaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void start() {
		Host.mountSdCard();
		// setupActivity runs create, start and resume, so the buttons are laid out and clickable
		// before a test touches them.
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private Intent nextStarted() {
		// Each call removes the Intent it returns from the queue of started ones, so a test that
		// expects no new start gets null.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	@Config(qualifiers = "w480dp-h640dp-mdpi")
	public void newDrawingOpensDrawActivityWithoutPathAndKeepsScreenRatio() {
		activity.findViewById(R.id.new_paint_btn).performClick();
		Intent intent = nextStarted();
		assertEquals(DrawActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("Path"));
		// The screen is 480 by 640 dp, and dividing both by 160 gives the ratio 3:4 that the
		// static fields must hold.
		assertEquals(3, MainActivity.scW);
		assertEquals(4, MainActivity.scH);
	}

	/**
	 * The open-picture button shows a dialog of sources, and Host.tap clicks one of them and idles
	 * the looper, so the picker's Intent is then the next started.
	 */
	private Intent openPicture(int choiceId) {
		activity.findViewById(R.id.open_image_btn).performClick();
		Host.tap(choiceId);
		return nextStarted();
	}

	@Test
	public void pictureFromAlbumOpensDrawingOnIt() throws Exception {
		File picture = Host.writePicture(Environment.getExternalStorageDirectory()
				+ "/DCIM/cat.jpg", 60, 80, 0xff336699);
		Intent pick = openPicture(R.id.open_album_btn);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The Uri goes to Host's AlbumProvider, whose single row holds the file path the activity
		// reads back.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri(picture.getPath())));
		Intent draw = nextStarted();
		assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
		assertEquals(picture.getPath(), draw.getStringExtra("Path"));
	}

	@Test
	public void pictureOfAnotherFormatIsRefused() {
		Intent pick = openPicture(R.id.open_album_btn);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri("/sdcard/DCIM/cat.gif")));
		assertNull(nextStarted());
		assertEquals("请选择正确的图片格式", ShadowToast.getTextOfLatestToast());

		// An album entry without a file path is refused the same way.
		ShadowToast.reset();
		// A new pick is started so that receiveResult answers a fresh request rather than the one
		// already answered.
		pick = openPicture(R.id.open_album_btn);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri(null)));
		assertNull(nextStarted());
		assertEquals("请选择正确的图片格式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraShotOpensDrawingOnIt() throws Exception {
		Intent capture = openPicture(R.id.open_capture_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is asked to write to MainActivity.pathString, so the test writes a picture
		// there itself and then reports success with no data.
		assertEquals(MainActivity.pathString, output.getPath());
		Host.writePicture(MainActivity.pathString, 60, 80, 0xff993366);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(MainActivity.pathString, nextStarted().getStringExtra("Path"));
	}

	@Test
	public void colourTemplateOpensTemplateList() {
		activity.findViewById(R.id.draw_image_btn).performClick();
		assertEquals(TemplateListActivity.class.getName(),
				nextStarted().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void myAlbumShowsSavedDrawings() throws Exception {
		File drawing = Host.writePicture(BabyPainUtils.SD_DRAW_SAVE + "20261218120000.png", 40,
				40, 0xffff0000);
		// A file that is not a picture sits in the save folder, and the expected count of one
		// shows it gets no cell.
		new File(BabyPainUtils.SD_DRAW_SAVE, "notes.txt").createNewFile();
		activity.findViewById(R.id.open_my_album_btn).performClick();
		Intent intent = nextStarted();
		// The album is built from the very Intent the click started, so it runs as the click would
		// have opened it.
		MyDrawAlbumActivity album = Robolectric.buildActivity(MyDrawAlbumActivity.class, intent)
				.setup().get();
		GridView grid = album.findViewById(R.id.image_grid);
		assertEquals(1, grid.getAdapter().getCount());
		Map<?, ?> item = (Map<?, ?>) grid.getAdapter().getItem(0);
		assertEquals(drawing.getPath(), item.get("FilePath"));
		assertTrue(item.get("Bitmap") != null);
		// The cell fills its column on a screen of two pixels a dp.
		assertEquals(grid.getColumnWidth(),
				grid.getChildAt(0).findViewById(R.id.seal_image).getLayoutParams().width);
		album.findViewById(R.id.toolbar_back_btn).performClick();
		assertTrue(album.isFinishing());
	}
}
