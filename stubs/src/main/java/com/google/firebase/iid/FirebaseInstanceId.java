/*
 * Stand-in for the push service's instance-ID client (com.google.firebase.iid.FirebaseInstanceId).
 * The push service's servers cannot be reached: this plain stand-in issues push tokens itself.
 * deleteInstanceId() drops the device's token and issues a fresh one, which reaches the app's messaging
 * service through FirebaseMessagingService.onNewToken, as the real client does after a reset.
 */
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.UUID;

/**
 * The process-wide instance ID.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the instance ID and its token; a new token is issued at once and handed to the
     * messaging service. Blocking, like the real call.
     */
    public void deleteInstanceId() throws IOException {
        FirebaseMessagingService.dispatchNewToken("push-" + UUID.randomUUID().toString().replace("-", ""));
    }
}
