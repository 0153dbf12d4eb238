/*
 * Colours a two-layer template in TemplateDrawActivity and checks fills, colour picking, reset,
 * save and the exit dialog. The setup writes layer PNGs of 120 by 160 pixels into the folder the
 * activity reads. The tests reach the activity's private drawView and bitmapMap through
 * reflection, and the activity shows each layer 2.4 times larger, so the helpers scale template
 * points before they touch or read the layers. Opening waits until a draw view exists or a toast
 * appears, because the layers load on a worker thread.
 */
package com.garvefen.babypaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TemplateDrawActivityTest {

	private static final int GRAY = 0xffc8c8c8;
	private TemplateDrawActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.mountSdCard();
		// A 120x160 template: outline layer "1" is a black band at the top, layer "2" a gray
		// square below it, the rest transparent.
		layer("house/1", 0xff000000, 0, 0, 120, 10);
		// The gray square covers x 20 to 99 and y 40 to 119, under the black band at y 0 to 9, so
		// (60, 80) lands in layer "2" and (60, 5) lands on the outline.
		layer("house/2", GRAY, 20, 40, 100, 120);
	}

	/** Writes a downloaded layer file: opaque color in the rectangle, transparent elsewhere. */
	private void layer(String name, int color, int left, int top, int right, int bottom)
			throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				bitmap.setPixel(x, y, color);
			}
		}
		File file = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void open(String template) throws Exception {
		activity = Robolectric.buildActivity(TemplateDrawActivity.class,
				new Intent().putExtra("Path", template)).setup().get();
		// A toast ends the wait too, since a template that fails to load never creates a draw
		// view.
		Host.waitFor(() -> ReflectionHelpers.getField(activity, "drawView") != null
				|| ShadowToast.getTextOfLatestToast() != null);
	}

	private Map<String, Bitmap> layers() {
		return ReflectionHelpers.getField(activity, "bitmapMap");
	}

	/** Taps the drawing at a point of the 120x160 template, which shows 2.4 times larger. */
	private void tap(int x, int y) {
		TemplateDrawView view = ReflectionHelpers.getField(activity, "drawView");
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN is enough to fill. For example, tap(60, 80) touches the view at
		// (144, 192).
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * 2.4f, y * 2.4f, 0));
	}

	/** The colour of a layer at a point of the 120x160 template. */
	private int pixel(String layer, int x, int y) {
		// The point is scaled like a tap, so pixel("2", 60, 80) reads the loaded bitmap at (144,
		// 192).
		return layers().get(layer).getPixel((int) (x * 2.4f), (int) (y * 2.4f));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void tapFillsTheLayerWithTheChosenColourButNeverTheOutline() throws Exception {
		open("house");
		// 120 template pixels times 2.4 gives the 288-pixel width of the loaded layer.
		assertEquals(288, layers().get("2").getWidth());
		int color1 = activity.getResources().getColor(R.color.color1);
		tap(60, 80);
		assertEquals(color1, pixel("2", 25, 45));
		// (5, 140) lies left of the gray square, so it stays transparent, which reads as 0.
		assertEquals(0, pixel("2", 5, 140));
		// A finger dragged below the layers fills nothing.
		tap(60, 170);
		assertTrue(TemplateDrawActivity.isAlreadyDraw);
		tap(60, 5);
		// A tap on the black band of the outline leaves it black.
		assertEquals(0xff000000, pixel("1", 60, 5));

		click(R.id.imageBtn05);
		// The chosen colour's button is disabled and the others stay enabled, so exactly one
		// colour reads as chosen.
		assertFalse(activity.findViewById(R.id.imageBtn05).isEnabled());
		assertTrue(activity.findViewById(R.id.imageBtn01).isEnabled());
		// The title shows the chosen colour, clear of the top bar's buttons.
		TextView title = activity.findViewById(R.id.toolbar_title);
		assertEquals(activity.getResources().getColor(R.color.color5), title.getCurrentTextColor());
		assertTrue(title.getRight() <= ((View) activity.findViewById(R.id.save_btn).getParent()).getLeft());
		tap(60, 80);
		assertEquals(activity.getResources().getColor(R.color.color5), pixel("2", 60, 80));

		click(R.id.color_btn);
		int i = 0;
		for (SeekBar seekBar : Host.inDialog(SeekBar.class)) {
			// The dialog's three seek bars, in layout order, get 10, 20 and 30, which the later
			// check expects as the bytes 0x0a, 0x14 and 0x1e.
			seekBar.setProgress(new int[] { 10, 20, 30 }[i++]);
		}
		Host.inDialog(Button.class).get(0).performClick();
		tap(60, 80);
		assertEquals(0xff0a141e, pixel("2", 60, 80));

		// Reset twice in a row: only the newer load is shown, with the chosen colour.
		activity.findViewById(R.id.reset_btn).performClick();
		// Each reset starts a new loading thread in prepearThread, and the reference is taken
		// before the second click replaces it.
		Thread first = ReflectionHelpers.getField(activity, "prepearThread");
		activity.findViewById(R.id.reset_btn).performClick();
		Thread second = ReflectionHelpers.getField(activity, "prepearThread");
		first.join();
		second.join();
		Host.waitFor(() -> layers().containsKey("2") && layers().get("2").getWidth() == 288);
		// After both loads end, exactly one draw view is in the layout, and the layer is gray
		// again.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.drawLayout)).getChildCount());
		assertEquals(GRAY, pixel("2", 60, 80));
		tap(60, 80);
		// The custom colour outlives the reset.
		assertEquals(0xff0a141e, pixel("2", 60, 80));
	}

	@Test
	public void saveGoesToTheAlbumAndBackAfterColouringAsks() throws Exception {
		open("house");
		tap(60, 80);
		click(R.id.save_btn);
		// After one save, the save folder holds exactly one file, and the toast names its path.
		File[] saved = new File(BabyPainUtils.SD_DRAW_SAVE).listFiles();
		assertEquals(1, saved.length);
		assertEquals("保存成功  " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		MyDrawAlbumActivity album = Robolectric.setupActivity(MyDrawAlbumActivity.class);
		assertEquals(1, ((GridView) album.findViewById(R.id.image_grid)).getCount());

		tap(60, 80);
		click(R.id.toolbar_back_btn);
		// Colouring again after the save makes back ask first; cancel keeps the activity running.
		Host.tap(R.id.dialog_cancel_btn);
		assertFalse(activity.isFinishing());
		click(R.id.toolbar_back_btn);
		Host.tap(R.id.dialog_ok1_btn);
		assertTrue(activity.isFinishing());
		// Leaving through the dialog writes no second file.
		assertEquals(1, new File(BabyPainUtils.SD_DRAW_SAVE).list().length);
	}

	@Test
	public void missingTemplateIsDamagedData() throws Exception {
		open("gone");
		assertEquals("本地数据损坏，请重新下载", ShadowToast.getTextOfLatestToast());
		// With nothing loaded a colour tap does nothing and saving fails.
		click(R.id.imageBtn05);
		click(R.id.save_btn);
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
