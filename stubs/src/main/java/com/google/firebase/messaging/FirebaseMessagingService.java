/*
 * Stand-in for the push service's base messaging service
 * (com.google.firebase.messaging.FirebaseMessagingService). The push service's servers cannot be
 * reached: messages come from a test calling onMessageReceived, and new push tokens from the
 * FirebaseInstanceId stand-in. A token issued while no messaging service is running waits for the
 * next one to be created, as the system would start the service to deliver it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class of the app's messaging service: override onMessageReceived and onNewToken.
 */
public class FirebaseMessagingService extends Service {

    private static final Set<FirebaseMessagingService> RUNNING = new LinkedHashSet<>();
    private static String pendingToken;

    /** Called for each push message received. The base class does nothing with it. */
    public void onMessageReceived(RemoteMessage message) {
        // Hook for subclasses, empty in the base class as in the real one.
    }

    /** Called with each new push token. The base class does nothing with it. */
    public void onNewToken(String token) {
        // Hook for subclasses, empty in the base class as in the real one.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String token;
        synchronized (RUNNING) {
            RUNNING.add(this);
            token = pendingToken;
            pendingToken = null;
        }
        if (token != null) {
            onNewToken(token);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (RUNNING) {
            RUNNING.remove(this);
        }
        super.onDestroy();
    }

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stand-in plumbing for FirebaseInstanceId: hands a new token to the running messaging services,
     * or keeps it for the next one created.
     */
    public static void dispatchNewToken(String token) {
        List<FirebaseMessagingService> services;
        synchronized (RUNNING) {
            services = new ArrayList<>(RUNNING);
            pendingToken = services.isEmpty() ? token : null;
        }
        for (FirebaseMessagingService service : services) {
            service.onNewToken(token);
        }
    }
}
