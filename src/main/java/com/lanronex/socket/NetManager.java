/*
 * Process-wide singleton that holds the application context the chat socket's reader broadcasts
 * with. At init it sets LeBaoBeiApp.isConnet from the active network; this class never updates the
 * flag again.
 */
package com.lanronex.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanronex.LeBaoBeiApp;

/**
 * Keeps the application context for the chat socket and records whether a network is up.
 */
public class NetManager {

	private static final NetManager INSTANCE = new NetManager();
	private Context context;

	public static NetManager instance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Keeps the application context rather than the one passed in, so an Activity given here
		// is not held after it ends.
		this.context = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		LeBaoBeiApp.isConnet = info != null && info.isConnected();
	}

	Context getContext() {
		// Before init, falls back to LeBaoBeiApp.s_context; if that is null too, the reader skips
		// its broadcast.
		return context != null ? context : LeBaoBeiApp.s_context;
	}
}
