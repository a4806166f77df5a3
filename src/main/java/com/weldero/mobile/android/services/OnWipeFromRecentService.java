/*
 * Calls the session controller's doLogoff with false when the app's task is removed from recents,
 * then stops itself; onBind returns null, so binding is unsupported.
 */
package com.weldero.mobile.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.weldero.mobile.android.AWContainerApp;

public class OnWipeFromRecentService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AWContainerApp.mSessionController.doLogoff(false);
        stopSelf();
    }
}
