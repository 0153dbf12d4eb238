/*
 * Reports whether external storage is mounted.
 */
package com.garvefen.utils;

import android.os.Environment;

public class SDCardUtil {

	/** 外部存储是否已挂载 */
	public static boolean existSDcard() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
