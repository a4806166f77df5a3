/*
 * Stand-in for the push service's instance-ID client (com.google.firebase.iid.FirebaseInstanceId).
 * The push service's servers cannot be reached: this plain stand-in keeps the device's push token in
 * memory. deleteInstanceId() drops it and issues a fresh one, which reaches the app's messaging
 * service through FirebaseMessagingService.onNewToken, as the real client does after a reset.
 */
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.UUID;

/**
 * The process-wide instance ID and its push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current push token, issuing one (and announcing it) when there is none. */
    public String getToken() {
        String issued;
        synchronized (this) {
            if (token != null) {
                return token;
            }
            token = newToken();
            issued = token;
        }
        FirebaseMessagingService.dispatchNewToken(issued);
        return issued;
    }

    /**
     * Deletes the instance ID and its token; a new token is issued at once and handed to the
     * messaging service. Blocking, like the real call.
     */
    public void deleteInstanceId() throws IOException {
        String issued;
        synchronized (this) {
            token = newToken();
            issued = token;
        }
        FirebaseMessagingService.dispatchNewToken(issued);
    }

    private static String newToken() {
        return "push-" + UUID.randomUUID().toString().replace("-", "");
    }
}
