package com.garvefen.utils;

import android.os.Environment;

/**
 * Folders on external storage, each ending in "/", and the content server's base address.
 */
public class BabyPainUtils {

	private static final String SD_ROOT = Environment.getExternalStorageDirectory() + "/BabyPaint/";
	/** 保存的画作 */
	public static final String SD_DRAW_SAVE = SD_ROOT + "Draw/";
	/** 相机拍照与裁剪的输出 extra.jpg, crop.jpg */
	public static final String SD_EXTRA_OUTPUT = SD_ROOT + "Extra/";
	/** 下载的印章图片 */
	public static final String SD_IMAGE_CACHE = SD_ROOT + "ImageCache/";
	/** 每个下载的模版一个目录 */
	public static final String SD_TEMPLATE_DOWNLOAD = SD_ROOT + "Template/";

	/**
	 * The server base every request starts with; the system property babypaint.server points it
	 * at another server.
	 */
	public static String getServer() {
		return System.getProperty("babypaint.server", "http://203.0.113.10:8081");
	}
}
