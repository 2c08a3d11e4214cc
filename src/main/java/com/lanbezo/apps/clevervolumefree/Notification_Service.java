package com.lanbezo.apps.clevervolumefree;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity. When the user swipes the app away onDestroy may not run, so this clears
 * the "optimising" (1) and "headphones plugged in" (2) notifications instead.
 */
public class Notification_Service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);
		manager.cancel(2);
		stopSelf();
	}
}
