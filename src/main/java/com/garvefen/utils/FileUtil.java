/*
 * Static file helpers: a disk cache keyed by URL in the folder named by the static path field,
 * plus reading, writing and recursive delete. readHashFile names each entry by the MD5 hex of its
 * URL and returns the file if it exists. Otherwise it downloads through ImageUtil.getBytesFromUrl
 * and stores the bytes with saveNameFile. path is global state shared by every caller, so it must
 * be set before either cache method runs.
 */
package com.garvefen.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/** saveNameFile 与 readHashFile 工作的目录，以 "/" 结尾 */
	public static String path = "";

	/** 将数据写入 path+name，目录不存在时创建 */
	public static void saveNameFile(String name, byte[] data) throws IOException {
		File dir = new File(path);
		if (!dir.exists()) {
			// The mkdirs result is ignored; if creation fails, the FileOutputStream constructor
			// throws FileNotFoundException.
			dir.mkdirs();
		}
		// An existing file of that name is overwritten.
		FileOutputStream fos = new FileOutputStream(new File(dir, name));
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	/** 读取 url 的缓存文件（以其哈希命名）；没有缓存时下载并保存 */
	public static byte[] readHashFile(String url) throws IOException {
		// The same URL always maps to the same 32-character name, so repeat calls hit the same
		// file.
		String name = HashUtil.mixHashStr(url);
		File file = new File(path + name);
		if (file.exists()) {
			// A cached file is returned as is and never checked against the server again.
			return readFileByte(file);
		}
		// A download failure throws before anything is written, so no empty cache file is left
		// behind.
		byte[] data = ImageUtil.getBytesFromUrl(url);
		saveNameFile(name, data);
		return data;
	}

	public static byte[] readFileByte(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	/** 读完并关闭输入流 */
	static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Copies 4096-byte chunks until read signals the end with -1.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** 递归删除文件或目录 */
	public static void RecursionDeleteFile(File file) {
		// listFiles returns null for a plain file, so files go straight to delete. Children are
		// removed first because a non-empty directory cannot be deleted. Failed deletes are
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				RecursionDeleteFile(child);
			}
		}
		file.delete();
	}
}
