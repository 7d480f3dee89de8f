/*
 * Turns a broadcast carrying a message and a branch id into a notification. Tapping the
 * notification starts the app's launch activity with a link to that branch's scratch screen. The
 * message becomes the notification text and the branch id becomes part of the link. On Android O
 * and later the channel is created before notifying.
 */
package com.ralvotro.creatore.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvotro.creatore.R;

/**
 * スクラッチ通知（ScratchViewのアラームで呼ばれる）。タップでそのブランチのスクラッチ画面を開く。
 */
public class ScratchNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = ScratchNotificationReceiver.class.getSimpleName();
    private static final String CHANNEL_ID = "scratch";
    private static final int NOTIFICATION_ID = 209;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // A missing branchId is concatenated into the link as the text "null".
        String branchId = intent.getStringExtra("branchId");
        Log.d(TAG, "onReceive:" + message + " branchId=" + branchId);

        // アプリの起動インテントにスクラッチ画面へのリンクを渡す（SplashActivityが読む）
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The branch id is appended without URL encoding.
        launchIntent.setData(Uri.parse(Constants.SCHEME + "home/scratch?branch=" + branchId));
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP closes
        // activities above an existing instance of the launch activity in its task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is reused and
        // gets this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one with an id that already exists does not
        // add a second channel, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Because the id is fixed, a new notification replaces any earlier one still shown instead
        // of stacking beside it.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
