package com.weldero.mobile.android.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * The notifications of this session (AWContainerApp.mNotificationsData), one per sequence number,
 * newest (highest seqNo) first. NotificationsController adds and removes them.
 */
public class NotificationsListDataModel {

    private final TreeMap<Long, NotificationDataModel> mNotifications = new TreeMap<>(Collections.<Long>reverseOrder());

    /** Null when no notification has that sequence number. */
    public NotificationDataModel get(long seqNo) {
        return mNotifications.get(seqNo);
    }

    /** Replaces any notification with the same sequence number. */
    public void put(NotificationDataModel notification) {
        mNotifications.put(notification.seqNo, notification);
    }

    /** Returns the removed notification, or null when there was none. */
    public NotificationDataModel remove(long seqNo) {
        return mNotifications.remove(seqNo);
    }

    /** A copy of the list, newest first. */
    public List<NotificationDataModel> getNotifications() {
        return new ArrayList<>(mNotifications.values());
    }

    /** Highest sequence number held, 0 when empty (the "since" value of the next poll). */
    public long getLastSeqNo() {
        return mNotifications.isEmpty() ? 0 : mNotifications.firstKey();
    }
}
