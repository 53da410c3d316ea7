/*
 * Reports whether an active network exists and is connected, using the application context so that
 * callers need no Context.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvotia.app.PSApplication;

public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) PSApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
