/*
 * Stand-in for Growth Push's GrowthPush (com.growthpush), the push service's client: holds the
 * app's receive handler and logs tracked events. A run delivers a push with
 * GrowthPush.getInstance().getReceiveHandler().onReceive(context, intent).
 */
package com.growthpush;

import android.util.Log;

import com.growthpush.handler.ReceiveHandler;

public class GrowthPush {
	private static final String TAG = GrowthPush.class.getSimpleName();
	private static final GrowthPush sInstance = new GrowthPush();

	private ReceiveHandler mReceiveHandler;

	private GrowthPush() {
	}

	public static GrowthPush getInstance() {
		return sInstance;
	}

	public void setReceiveHandler(ReceiveHandler receiveHandler) {
		mReceiveHandler = receiveHandler;
	}

	public ReceiveHandler getReceiveHandler() {
		return mReceiveHandler;
	}

	public void trackEvent(String name) {
		Log.d(TAG, "trackEvent " + name);
	}
}
