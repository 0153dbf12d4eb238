/*
 * Bitmap scaling that keeps the aspect ratio, and a plain HTTP GET that returns the body bytes.
 */
package com.garvefen.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	/**
	 * 等比缩放：flag 为 0 时缩放到宽 size，否则缩放到高 size。
	 */
	public static Bitmap zoomBitmapAsWidthOrHeight(Bitmap bitmap, int size, int flag) {
		// For example, 300x400 with size 320 and flag 0 gives scale 1.0667 and a 320x427 result.
		// Any non-zero flag scales by height.
		float scale = flag == 0 ? (float) size / bitmap.getWidth()
				: (float) size / bitmap.getHeight();
		int width = Math.round(bitmap.getWidth() * scale);
		int height = Math.round(bitmap.getHeight() * scale);
		// The filter flag asks for smoothed scaling rather than nearest-pixel.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 下载 url 的内容 */
	public static byte[] getBytesFromUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// Any status but 200 becomes an IOException. finally disconnects on success and
			// failure alike.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			return FileUtil.readStream(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
