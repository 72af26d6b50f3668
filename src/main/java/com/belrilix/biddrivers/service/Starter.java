/*
 * Starts LocationService on any broadcast it receives, unless LocationService.isRunning() says it
 * is already running.
 */
package com.belrilix.biddrivers.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Starter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!LocationService.isRunning()) {
			Intent i = new Intent(context, LocationService.class);
			context.startService(i);
		}
	}

}
