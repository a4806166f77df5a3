/*
 * Thin wrapper over the FirebaseMessaging topic calls; the activity is used only to name the
 * caller in debug logs.
 */
package com.weldero.mobile.android.fcm;

import android.app.Activity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldero.mobile.android.DebugLog;

/**
 * Subscribes this device to push topics, and unsubscribes it, for the app running in the given
 * screen.
 */
public class FCMNotificationController {

    private static final String TAG = FCMNotificationController.class.getSimpleName();

    private final Activity mActivity;

    public FCMNotificationController(Activity activity) {
        mActivity = activity;
    }

    public void registerForTopic(String topic) {
        DebugLog.d(TAG, mActivity.getClass().getSimpleName() + " subscribes to topic " + topic);
        // The call returns at once, and the subscription completes later on its own.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void unregisterFromTopic(String topic) {
        DebugLog.d(TAG, mActivity.getClass().getSimpleName() + " unsubscribes from topic " + topic);
        // Nothing here tracks which topics are held, so any topic name is passed to Firebase as it
        // is.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
