/*
 * Reports whether the device has a network that is connected or still connecting, getting the
 * active network from ConnectivityManager and counting no active network as not connected.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

	public static boolean isConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return isConnected(connMgr.getActiveNetworkInfo());
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network.
	 */
	public static boolean isConnected(NetworkInfo activeInfo) {
		return null != activeInfo && activeInfo.isConnectedOrConnecting();
	}
}
