/*
 * Turns a string into the lowercase hex of its MD5 digest, always 32 characters.
 */
package com.garvefen.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/** 字符串的 MD5 十六进制值，可用作文件名或目录名 */
	public static String mixHashStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0–255, so byte -1 becomes "ff" and
				// every byte takes two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
