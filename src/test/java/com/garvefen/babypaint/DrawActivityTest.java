/*
 * Robolectric tests that drive DrawActivity through its buttons, menu, dialogs and touch events.
 * They check brush state, undo snapshots on disk, saved PNG files and background pictures. Each
 * test starts with external storage mounted and AsyncTask work run inline. Because no frames are
 * rendered, the helpers draw the canvas by hand after every start and stroke. pickColor depends on
 * ColorPickerDialog's layout: sliders in red, green, blue order, then a single button.
 */
package com.garvefen.babypaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvefen.customview.ColorPickerDialog;
import com.garvefen.customview.CustomChoiceDialog;
import com.garvefen.customview.CustomDialog;
import com.garvefen.utils.BabyPainUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {

	/**
	 * Replaced on every start, so the helpers always act on the newest activity.
	 */
	private DrawActivity activity;

	@Before
	public void setUp() {
		// Each test begins mounted; some later switch storage to removed to force save failures.
		Host.mountSdCard();
		// Undo snapshots are written in order, one after the other, as AsyncTask's serial
		// executor does on a phone.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private DrawActivity start(Intent intent) {
		// setup drives the activity through create, start and resume before the first hand-drawn
		// frame.
		activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
		frame();
		return activity;
	}

	private DrawView drawView() {
		// The drawing view is the first child of the drawview_content frame.
		return (DrawView) ((FrameLayout) activity.findViewById(R.id.drawview_content)).getChildAt(0);
	}

	/** Robolectric renders no frames: draw the canvas as the screen's next frame would. */
	private void frame() {
		DrawView view = drawView();
		// The bitmap matches the view's size, so the whole view is drawn in one pass.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888)));
		Host.idle();
	}

	private void stroke(float x, float y) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// For example, stroke(30, 30) presses at (30,30), moves to (50,40) and lifts at
			// (70,50), all with one time stamp.
			drawView().dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x + 20 * i, y + 10 * i, 0));
		}
		frame();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.idle();
	}

	private String[] snapshots() {
		// One file per undo snapshot.
		return new File(DrawActivity.undoSavePath).list();
	}

	private File[] saved() {
		File[] files = new File(BabyPainUtils.SD_DRAW_SAVE).listFiles();
		// A missing save folder counts as zero saved files.
		return files == null ? new File[0] : files;
	}

	/** Moves the picker's sliders to the colour and confirms it. */
	private void pickColor(int red, int green, int blue) {
		ColorPickerDialog picker = (ColorPickerDialog) Host.latestDialog();
		int[] values = { red, green, blue };
		int i = 0;
		// Each setProgress fires the dialog's change handler, which rebuilds the colour from the
		// three sliders.
		for (SeekBar seekBar : Host.inDialog(SeekBar.class)) {
			seekBar.setProgress(values[i++]);
		}
		// The picker's only Button is its confirm button.
		Host.inDialog(Button.class).get(0).performClick();
	}

	/** Drags a slider to the value as a finger would. */
	private void slide(SeekBar seekBar, int value) {
		seekBar.setProgress(value);
		// setProgress fires only onProgressChanged, so the end of a drag is sent by hand.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	@Test
	public void strokesDrawAndTitleBarTogglesToolbarAndTipShowsOnce() {
		start(null);
		View tip = activity.findViewById(R.id.tip_draw_image);
		// A first start shows the drawing tip.
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("画笔模式", title());
		stroke(30, 30);
		assertTrue(DrawActivity.isAlreadyDraw);
		// One snapshot of the blank canvas plus one for the stroke.
		assertEquals(2, snapshots().length);

		ViewGroup footbar = activity.findViewById(R.id.footbar);
		// All six tools lie inside the 320 dp screen.
		for (int i = 0; i < 6; i++) {
			View tool = footbar.getChildAt(i);
			assertTrue(tool.getWidth() > 0 && tool.getRight() <= footbar.getWidth());
		}
		click(R.id.toolbar);
		// Hiding takes effect only after a second of main-looper time, while the second click
		// shows the bar again at once.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, footbar.getVisibility());
		click(R.id.toolbar);
		assertEquals(View.VISIBLE, footbar.getVisibility());

		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		activity.finish();
		// The dismissed tip stays hidden in a new activity instance.
		start(null);
		assertEquals(View.GONE, activity.findViewById(R.id.tip_draw_image).getVisibility());
	}

	@Test
	public void menuSaveWritesPngAndSaysWhere() {
		// Saved at about 15:00 local time: the names keep the 24-hour clock.
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks a zone where the local hour is 15. For UTC hour 20, (15 - 20 + 24) % 24 = 19, and
		// 20 + 19 is 15 mod 24. For UTC hour 3 it gives GMT+12:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (15 - utcHour + 24) % 24)));
		try {
			start(null);
			stroke(30, 30);
			shadowOf(activity).clickMenuItem(R.id.save);
		} finally {
			// Restored in finally so later tests see the usual zone even if the save fails.
			TimeZone.setDefault(zone);
		}
		assertEquals(1, saved().length);
		String name = saved()[0].getName();
		// Eight date digits, then hour 15, or 16 if the hour turns during the test, then minutes
		// and seconds. A save at 15:04:09 ends in 150409.png.
		assertTrue(name.matches("\\d{8}1[5-6]\\d{4}\\.png"));
		// The activity also keeps a second name carrying the same stamp, with "cache" before the
		// extension.
		String cacheName = ReflectionHelpers.getField(activity, "saveImageName");
		assertTrue(cacheName.matches("\\d{8}1[5-6]\\d{4}cache\\.png"));
		assertEquals("保存成功  " + saved()[0].getPath(), ShadowToast.getTextOfLatestToast());
		assertFalse(DrawActivity.isAlreadyDraw);

		// With storage removed, saving fails with a toast and the drawing stays marked unsaved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		stroke(60, 60);
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals("保存失败,SD卡不存在或已拔出", ShadowToast.getTextOfLatestToast());
		assertTrue(DrawActivity.isAlreadyDraw);
	}

	@Test
	public void backAfterDrawingAsksToSave() {
		start(null);
		stroke(30, 30);
		click(R.id.toolbar_back_btn);
		// Cancel keeps the drawing open.
		Host.tap(R.id.dialog_cancel_btn);
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The hardware back key asks through the same CustomDialog.
		assertTrue(Host.latestDialog() instanceof CustomDialog);
		Host.tap(R.id.dialog_ok_btn);
		assertEquals(1, saved().length);
		assertTrue(activity.isFinishing());
		// Leaving through a save also removes the undo folder.
		assertFalse(new File(DrawActivity.undoSavePath).exists());

		start(null);
		stroke(30, 30);
		click(R.id.toolbar_back_btn);
		// The second choice leaves without saving, so the count stays at one.
		Host.tap(R.id.dialog_ok1_btn);
		assertEquals(1, saved().length);
		assertTrue(activity.isFinishing());

		// A save that fails on the way out keeps the drawing open.
		start(null);
		stroke(30, 30);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.toolbar_back_btn);
		Host.tap(R.id.dialog_ok_btn);
		// A failed save on the way out keeps the activity open.
		assertFalse(activity.isFinishing());
		assertTrue(DrawActivity.isAlreadyDraw);
	}

	@Test
	public void effectsSizeAndColourApplyToTheBrush() {
		start(null);
		click(R.id.color_btn);
		pickColor(0, 0, 255);
		// Color.rgb makes the picked blue opaque.
		assertEquals(0xff0000ff, drawView().paint.getColor());

		click(R.id.effect_btn);
		ListView effects = Host.inDialog(ListView.class).get(0);
		assertEquals(6, effects.getCount());
		// The effect dialog's first slider sets the brush width.
		slide(Host.inDialog(SeekBar.class).get(0), 25);
		Host.tap(R.id.sure_btn);
		assertEquals(25, drawView().paint.getStrokeWidth(), 0);

		click(R.id.effect_btn);
		effects = Host.inDialog(ListView.class).get(0);
		// Row 1 of the effects list adds an emboss mask filter.
		effects.performItemClick(null, 1, 1);
		assertTrue(drawView().paint.getMaskFilter() instanceof EmbossMaskFilter);

		click(R.id.effect_btn);
		effects = Host.inDialog(ListView.class).get(0);
		// Row 0 removes the mask filter, and width and colour are kept.
		effects.performItemClick(null, 0, 0);
		assertNull(drawView().paint.getMaskFilter());
		assertEquals(25, drawView().paint.getStrokeWidth(), 0);
		assertEquals(0xff0000ff, drawView().paint.getColor());
	}

	@Test
	public void eraserSwitchesBackAndForthWithItsOwnSize() {
		start(null);
		click(R.id.paint_btn);
		assertEquals("橡皮模式", title());
		// In eraser mode the colour button is disabled and an Xfermode is set on the paint.
		assertFalse(activity.findViewById(R.id.color_btn).isEnabled());
		assertTrue(drawView().paint.getXfermode() != null);

		click(R.id.effect_btn);
		// In eraser mode the dialog's font_seekbar sets the eraser width.
		slide((SeekBar) Host.latestDialog().findViewById(R.id.font_seekbar), 40);
		Host.tap(R.id.sure_btn);
		assertEquals(40, drawView().paint.getStrokeWidth(), 0);

		click(R.id.paint_btn);
		assertEquals("画笔模式", title());
		assertTrue(activity.findViewById(R.id.color_btn).isEnabled());
		// Back in pen mode, the paint has no Xfermode again.
		assertNull(drawView().paint.getXfermode());
	}

	@Test
	public void undoStepsBackThroughSnapshotsAndCleanEmptiesHistory() {
		start(null);
		stroke(30, 30);
		stroke(60, 60);
		// The blank canvas plus two strokes.
		assertEquals(3, snapshots().length);
		// Each size_btn click drops the newest snapshot; with one left, it refuses with a toast.
		click(R.id.size_btn);
		assertEquals(2, snapshots().length);
		click(R.id.size_btn);
		assertEquals(1, snapshots().length);
		click(R.id.size_btn);
		assertEquals("已无法撤销", ShadowToast.getTextOfLatestToast());

		stroke(30, 30);
		// Clean deletes every snapshot, the blank one included, and marks the drawing unsaved.
		shadowOf(activity).clickMenuItem(R.id.clean);
		assertEquals(0, snapshots().length);
		assertFalse(DrawActivity.isAlreadyDraw);
	}

	@Test
	public void backgroundColourPaintsFrameAndIsSaved() {
		start(null);
		// On a blank canvas, the edit button goes straight to the colour picker.
		click(R.id.toolbar_edit_btn);
		pickColor(0, 255, 0);
		View content = activity.findViewById(R.id.drawview_content);
		// The picked colour paints the frame behind the drawing view.
		assertEquals(0xff00ff00, ((ColorDrawable) content.getBackground()).getColor());
		shadowOf(activity).clickMenuItem(R.id.save);
		Bitmap saved = ReflectionHelpers.getField(drawView(), "mUnscaledDrawingCache");
		// The shadow's description of the saved bitmap records the green fill, so the background
		// colour is part of the saved image.
		assertTrue(shadowOf(saved).getDescription().contains("draw color " + 0xff00ff00));
	}

	private File picture(String name, int width, int height) throws Exception {
		// Writes a solid-colour picture of the given size under DCIM on external storage.
		return Host.writePicture(Environment.getExternalStorageDirectory() + "/DCIM/" + name,
				width, height, 0xff336699);
	}

	@Test
	public void pictureBackgroundIsScaledAndReplacedFromTheAlbum() throws Exception {
		start(new Intent().putExtra("Path", picture("a.jpg", 600, 800).getPath()));
		// Decoded at half size (300x400), widened to the screen's 320 px, then fitted to the
		// 422 px canvas height.
		assertEquals(316, drawView().getBgBitmap().getWidth());
		assertEquals(422, drawView().getBgBitmap().getHeight());

		click(R.id.paint_btn);
		click(R.id.toolbar_edit_btn);
		// In eraser mode, the edit button first shows a CustomDialog; its second button leads to
		// the source choice.
		Host.tap(R.id.dialog_ok1_btn);
		assertTrue(Host.latestDialog() instanceof CustomChoiceDialog);
		Host.tap(R.id.open_album_btn);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri(picture("b.png", 100, 50).getPath())));
		Host.tap(R.id.dialog_ok_btn);
		// 100x50 widened to the 320 px screen is scaled 3.2 times to 320x160. That is shorter than
		// the 422 px canvas, so it is not shrunk further.
		assertEquals(320, drawView().getBgBitmap().getWidth());
		assertEquals(160, drawView().getBgBitmap().getHeight());
		// The new canvas still erases in eraser mode.
		assertEquals("橡皮模式", title());
		assertTrue(drawView().paint.getXfermode() != null);

		click(R.id.toolbar_edit_btn);
		Host.tap(R.id.dialog_ok1_btn);
		Host.tap(R.id.open_album_btn);
		pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri("/sdcard/DCIM/c.gif")));
		assertEquals("请选择正确的图片格式", ShadowToast.getTextOfLatestToast());

		// An album entry without a file path is refused the same way.
		ShadowToast.reset();
		click(R.id.toolbar_edit_btn);
		Host.tap(R.id.dialog_ok1_btn);
		Host.tap(R.id.open_album_btn);
		pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Host.albumUri(null)));
		// Toasts were cleared before this pick, so this check cannot pass on the earlier gif
		// refusal.
		assertEquals("请选择正确的图片格式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraShotIsCroppedIntoTheBackground() throws Exception {
		start(new Intent().putExtra("Path", picture("a.jpg", 600, 800).getPath()));
		stroke(30, 30);
		click(R.id.toolbar_edit_btn);
		// With a stroke on the canvas, the edit button first offers to save; OK saves one file
		// before the source choice opens.
		Host.tap(R.id.dialog_ok_btn);
		assertEquals(1, saved().length);
		Host.tap(R.id.open_capture_btn);
		Intent capture = shadowOf(activity).getNextStartedActivity();
		// Writes the photo where the camera app would, at MainActivity.pathString.
		Host.writePicture(MainActivity.pathString, 200, 200, 0xff00ff00);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// The second button sends the photo on to cropping.
		Host.tap(R.id.dialog_ok1_btn);
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request reads the camera photo as its data.
		assertEquals(MainActivity.pathString, crop.getData().getPath());
		Host.writePicture(BabyPainUtils.SD_EXTRA_OUTPUT + "crop.jpg", 160, 100, 0xff0000ff);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(320, drawView().getBgBitmap().getWidth());
		// The 160x100 crop is doubled to 320x200 to fill the screen width.
		assertEquals(200, drawView().getBgBitmap().getHeight());

		activity.finish();
		// Finishing the activity deletes the camera photo.
		assertFalse(new File(MainActivity.pathString).exists());
	}

	@Test
	public void tappedSealIsStampedUntilThePaintButton() throws Exception {
		Host.connectNetwork(true);
		try (Server server = new Server().start()) {
			// Serves one 16 px red seal image.
			server.put("seals/01.png", 16, 0xffff0000);
			start(null);
			click(R.id.seal_btn);
			Intent request = shadowOf(activity).getNextStartedActivity();
			SealListActivity seals = Robolectric.buildActivity(SealListActivity.class, request)
					.setup().get();
			GridView grid = seals.findViewById(R.id.seal_grid);
			// The seal list fills asynchronously, so the test waits until its one item is shown.
			Host.waitFor(() -> grid.getCount() == 1);
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			assertTrue(seals.isFinishing());
			// Hands the seal screen's result back as if returning to the drawing.
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
					shadowOf(seals).getResultIntent());
		}
		assertEquals("印章模式", title());
		assertEquals(16, drawView().sealBitmap.getWidth());
		// The downloaded seal is kept as one file in the image cache.
		assertEquals(1, new File(BabyPainUtils.SD_IMAGE_CACHE).list().length);

		long t = SystemClock.uptimeMillis();
		// A single ACTION_UP stamps the seal, with no down or move event needed.
		drawView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
		frame();
		assertTrue(DrawActivity.isAlreadyDraw);
		// The blank canvas plus the stamp.
		assertEquals(2, snapshots().length);

		click(R.id.paint_btn);
		assertEquals("画笔模式", title());
		assertNull(drawView().sealBitmap);
		// The paint button leaves seal mode, drops the seal bitmap and enables effects again.
		assertTrue(activity.findViewById(R.id.effect_btn).isEnabled());
	}
}
