/*
 * Two static device checks: whether the screen's size class is extra large, and whether the Wi-Fi
 * network is connected.
 */
package com.tallelix.blaumount.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static boolean isXlargeScreen(Context context) {
		// The mask keeps only the size bits, and >= works because the size constants rise from
		// small to xlarge.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo gives null on a device without Wi-Fi, which counts as not connected.
		return wifi != null && wifi.isConnected();
	}
}
