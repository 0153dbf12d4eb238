/*
 * Reports the active network's type name, or null when there is no connected network.
 */
package com.garvefen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

	/** 当前连接的网络类型名，无连接时返回 null */
	public static String isNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reading the active network needs the ACCESS_NETWORK_STATE permission. A network that is
		// still connecting counts as none.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info.getTypeName();
	}
}
