/*
 * Stand-in for a push message (com.google.firebase.messaging.RemoteMessage). The push service's
 * servers cannot be reached: a test builds the message from its data map and hands it to the app's
 * messaging service.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A received push message: its data payload.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
