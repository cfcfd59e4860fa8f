/*
 * Handles several broadcast actions in one receiver, each checked by its own separate if on the
 * action string. On boot it starts BackgroundServices. On "HaveOutLineMessage" it opens
 * TableActivity in a new task. On a connectivity change, and on each minute's time tick, it writes
 * whether an active network is available into the static flag LeBaoBeiApp.isConnet.
 */
package com.lanronex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.TableActivity;
import com.lanronex.services.BackgroundServices;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// getAction() must not be null here, since equals is called on its result.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Log.i("BootReceiver","收到开机广播");
			SharedPreferences mPrefs = context.getSharedPreferences("activitys.LoginActivity",Context.MODE_PRIVATE);
			String s = mPrefs.getString("sid", "");
			if (s != null) {
				// The service is started by both its explicit class and this action name.
				Intent service = new Intent(context, BackgroundServices.class);
						service.setAction("com.lanronex.services.BackgroundServices");
				context.startService(service);
			}
			
		}
		if (intent.getAction().equals("HaveOutLineMessage")) {
			Log.i("BootReceiver", "启动activity");
			Intent mintent=new Intent(context, TableActivity.class);
			// Passes the incoming action on to TableActivity; FLAG_ACTIVITY_NEW_TASK is required
			// because a receiver's context is not an activity.
			mintent.setAction(intent.getAction());
			mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mintent);
		}

		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

			Log.i(getClass().getSimpleName(), "resultdata" + getResultData());
			ConnectivityManager activeConnection = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = activeConnection.getActiveNetworkInfo();
			// A null active network means there is no connection; isAvailable also rules out a
			// network that exists but cannot be used.
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				Log.i(getClass().getSimpleName(), "resultdata" + activeNetInfo);
				LeBaoBeiApp.isConnet = true;
			} else {
				LeBaoBeiApp.isConnet = false;
			}
		}
		
		  // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code,
		  // so this repeats the connectivity check at that interval.
		  if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
		  ConnectivityManager activeConnection1 = (ConnectivityManager)
		  context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo activeNetInfo1 = activeConnection1.getActiveNetworkInfo();
		 if (activeNetInfo1 != null && activeNetInfo1.isAvailable()) {
		  Log.i(getClass().getSimpleName(), "resultdata" + activeNetInfo1);
		  LeBaoBeiApp.isConnet = true; } else { LeBaoBeiApp.isConnet = false; } }
		 
	}

}
