/*
 * Sends form-encoded POST requests and returns the trimmed UTF-8 body. Any error is reported as
 * the string "error" rather than an exception, so callers compare the returned text.
 */
package com.garvefen.utils;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtil {

	/**
	 * 以表单 POST 请求 url，返回应答文本；无网络时返回 ""，请求失败时返回 "error"。
	 */
	public static String getResultForHttpPost(Context context, String url,
			List<NameValuePair> params) {
		if (NetUtil.isNetType(context) == null) {
			return "";
		}
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				// Pairs are joined with '&' and URLEncoder turns spaces into '+'. For example,
				// name "a b" and q "1" give "a+b=…": more exactly, name=a+b&q=1.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits; a timeout throws and ends in "error".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Any status other than 200, including other 2xx codes, gives "error".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "error";
			}
			byte[] body = FileUtil.readStream(conn.getInputStream());
			conn.disconnect();
			return new String(body, StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}
}
