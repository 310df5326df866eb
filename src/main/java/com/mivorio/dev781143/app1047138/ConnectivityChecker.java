/*
 * Answers connectivity questions through an application context that init stores in a static
 * field. Both queries go through getActiveNetwork, which gives null when there is no context or no
 * manager, and each query treats null as not connected.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected and whether it is Wi-Fi, through the app context given by
 * init (the cache service calls it when created). Callable from any thread.
 */
public final class ConnectivityChecker {
	private static volatile Context appContext;

	private ConnectivityChecker() {
	}

	static void init(Context context) {
		// The application context is kept rather than the caller's, so no activity or service is
		// held after it ends.
		appContext = context.getApplicationContext();
	}

	/**
	 * True when a network is connected. Before init it answers true, so that nothing is refused
	 * for want of a context.
	 */
	public static boolean isAvailable() {
		if (appContext == null) {
			return true;
		}
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is Wi-Fi; false before init.
	 */
	public static boolean isWifi() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork() {
		// The field is read once into a local, so a concurrent init cannot change it between the
		// null check and its use.
		Context context = appContext;
		ConnectivityManager manager = (context != null) ?
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
}
