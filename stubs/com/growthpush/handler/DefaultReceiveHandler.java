/*
 * Stand-in for Growth Push's handler.DefaultReceiveHandler (com.growthpush.handler): posts a
 * notification for each push ("message" extra as its text) that opens the app with the push's
 * extras.
 */
package com.growthpush.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DefaultReceiveHandler extends BaseReceiveHandler {
	private static final String TAG = DefaultReceiveHandler.class.getSimpleName();
	private static int sId = 0;

	public DefaultReceiveHandler(Callback callback) {
		super(callback);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive " + intent.getExtras());
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.putExtras(intent);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("message"))
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(++sId, notification);
	}
}
