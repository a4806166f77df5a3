/*
 * Turns each data push into a Bundle and sends it two ways: a local broadcast posted to the main
 * thread, and a tray notification built on the calling thread whose tap opens StartupActivity with
 * the app name and the full Bundle. Token changes are handed to the application object on the main
 * thread.
 */
package com.weldero.mobile.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.util.Map;

/**
 * Receives the gateway's push messages: each is handed to the app as the local broadcast
 * "com.weldero.mobile.android.notification.received" (extras = the message data) and shown in the
 * notification tray, where a tap opens the message's app through StartupActivity. A new push token
 * is stored and sent to the gateway.
 */
public class AWMessagingService extends FirebaseMessagingService {

    public static final String ACTION_NOTIFICATION_RECEIVED = "com.weldero.mobile.android.notification.received";
    private static final String CHANNEL_ID = "gateway_notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // A message without data pairs is dropped, with no broadcast and no tray entry.
        if (data.isEmpty()) {
            return;
        }
        final Context context = getApplicationContext();
        // The broadcast is posted while the tray entry is shown at once, so the entry can appear
        // before receivers run.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(ACTION_NOTIFICATION_RECEIVED);
            intent.putExtras(data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
        // The raw Bundle is passed too, so the tap carries every data key, not just those the
        // model reads.
        showTrayNotification(context, new NotificationDataModel(data), data);
    }

    @Override
    public void onNewToken(final String token) {
        new Handler(Looper.getMainLooper()).post(() -> AWContainerApp.Application.receiveGCMToken(token));
    }

    private void showTrayNotification(Context context, NotificationDataModel notification, Bundle data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Intent open = new Intent(context, StartupActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK makes
        // StartupActivity the fresh root of that task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.putExtra("launch_app_name", notification.appName);
        open.putExtra("notify_bundle", data);
        // For example, seqNo 42 gives id 42 for both the tray entry and the request code, so a
        // second push with seqNo 42 replaces the entry and FLAG_UPDATE_CURRENT swaps in its
        // extras. Without a seqNo the clock is used, so each such push gets its own entry.
        int id = notification.seqNo != null ? notification.seqNo.intValue() : (int) System.currentTimeMillis();
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.title != null ? notification.title : context.getString(R.string.notification_channel_name))
                .setContentText(notification.body)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
