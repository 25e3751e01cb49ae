/*
 * Reports whether the device has a connected network by asking the connectivity service for its
 * active network; a missing service or no active network counts as offline.
 */
package com.pelvivo.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查。
 */
public class NetState {

	/** 有已连接的网络时返回 true。 */
	public static boolean InspactNetState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
