package com.garvefen.babypaint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: a mounted SD card, a connected network, the album app's content Uri, and
 * the user's taps on dialogs.
 */
class Host {

	/** Mounts an empty card: the app's folders keep one path for the whole run, so empty them. */
	static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtil.RecursionDeleteFile(new File(BabyPainUtils.SD_DRAW_SAVE).getParentFile());
	}

	static void connectNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's own NetworkInfo has no type name, which the app reads.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Writes a one-colour picture; the format follows the file's ending. */
	static File writePicture(String path, int width, int height, int color) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** The Uri the album app hands back for a picked file. */
	static Uri albumUri(String path) {
		AlbumProvider.path = path;
		Robolectric.setupContentProvider(AlbumProvider.class, "album");
		return Uri.parse("content://album/images/1");
	}

	static Dialog latestDialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a view of the latest dialog. */
	static void tap(int id) {
		latestDialog().findViewById(id).performClick();
		idle();
	}

	/** Lets the app's worker threads finish what the condition waits for. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of a type in the latest dialog, in layout order. */
	static <T extends View> List<T> inDialog(Class<T> type) {
		return find(latestDialog().getWindow().getDecorView(), type);
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The album app's content provider: one picture, queried for its file path. */
	public static class AlbumProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
