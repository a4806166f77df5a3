/*
 * Holds one session's client id, last seen time, device and user id; all are set once in the
 * constructor and only read after that.
 */
package com.weldero.mobile.android.models;

import java.util.Date;
import java.util.UUID;

/**
 * Another live session of the signed-in user (GET /v3/admin/concurrentSessions).
 */
public class Sessions {

    private final UUID mClientUUID;
    /**
     * The getter hands out this same Date object rather than a copy.
     */
    private final Date mLastSeen;
    private final String mDevice;
    private final String mUserId;

    public Sessions(UUID clientUUID, Date lastSeen, String device, String userId) {
        mClientUUID = clientUUID;
        mLastSeen = lastSeen;
        mDevice = device;
        mUserId = userId;
    }

    public UUID getClientUUID() {
        return mClientUUID;
    }

    public Date getLastSeen() {
        return mLastSeen;
    }

    public String getDevice() {
        return mDevice;
    }

    public String getUserId() {
        return mUserId;
    }
}
