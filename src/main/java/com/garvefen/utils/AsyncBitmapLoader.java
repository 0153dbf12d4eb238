/*
 * Keeps downloaded bitmaps in a URL-keyed map of soft references, so the garbage collector may
 * reclaim them under memory pressure. Each cache miss starts its own thread. That thread downloads
 * and decodes, stores any success, and posts the callback through a handler on the main looper. A
 * caller shows a placeholder on a null return and updates its view in the callback.
 */
package com.garvefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures by URL on a background thread and keeps them in a memory cache.
 */
public class AsyncBitmapLoader {

	/**
	 * HashMap is not thread-safe, so every read and write locks on the map itself.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler;

	public AsyncBitmapLoader(Context context) {
		// Bound to the main looper whatever thread builds the loader, so callbacks always run on
		// the UI thread.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * 返回缓存的图片；没有缓存时返回 null，在后台加载，完成后在主线程回调 imageLoaded。
	 */
	public Bitmap loadImage(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Bitmap> reference = imageCache.get(imageUrl);
			// A reference whose bitmap has been reclaimed counts as a miss, and the picture is
			// fetched again.
			if (reference != null && reference.get() != null) {
				return reference.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = ImageUtil.getBytesFromUrl(imageUrl);
					// decodeByteArray returns null for bytes that are not an image; that ends the
					// same way as a download error.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only successes are cached, so a failed URL is tried again on the next call.
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
				}
				// The callback is posted on failure too, with a null bitmap.
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCallback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
