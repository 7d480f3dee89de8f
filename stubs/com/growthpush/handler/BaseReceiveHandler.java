/*
 * Stand-in for Growth Push's handler.BaseReceiveHandler (com.growthpush.handler): a receive
 * handler with a Callback for the tap on a push notification. A run opens a push with
 * ((BaseReceiveHandler) handler).getCallback().onOpen(context, intent).
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler implements ReceiveHandler {
	private final Callback mCallback;

	public BaseReceiveHandler(Callback callback) {
		mCallback = callback;
	}

	public Callback getCallback() {
		return mCallback;
	}

	public static class Callback {
		/**
		 * The notification was tapped: starts the app's launch activity with the push's extras.
		 */
		public void onOpen(Context context, Intent intent) {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launch.putExtras(intent);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
