/*
 * Stand-in for Growth Push's handler.ReceiveHandler (com.growthpush.handler): gets each push
 * message as an Intent whose extras are the message's fields.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public interface ReceiveHandler {
	void onReceive(Context context, Intent intent);
}
