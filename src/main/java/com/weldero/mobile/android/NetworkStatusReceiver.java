package com.weldero.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches the device's connectivity while the app is in the foreground and passes each change to
 * the session controller, which tells the activities (local broadcast
 * "com.weldero.mobile.android.sessioncontroller.connectstatus") when the online state flips.
 */
@SuppressWarnings("deprecation")
public class NetworkStatusReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStatusReceiver.class.getSimpleName();

    public void enable(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOnline = AWContainerApp.mSessionController.testNetworkConnection(context);
        DebugLog.d(TAG, "Connectivity changed, network connected: " + isOnline);
        AWContainerApp.mSessionController.setOnline(isOnline);
    }
}
