package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.WipeActivity;
import com.weldero.mobile.android.models.NotificationDataModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session's notifications (AWContainerApp.mNotificationsData), whether they come by push
 * or by the gateway poll, one per sequence number. A new notification is announced with the local
 * broadcast ACTION_NOTIFICATION_ADDED (extras: its Bundle form), and an admin wipe command starts
 * the wipe. Pref "GCMSeqNoList" remembers the sequence numbers already delivered by push or opened,
 * so they are not announced or acted on again.
 */
public class NotificationsController {

    private static final String TAG = NotificationsController.class.getSimpleName();

    /** Local broadcast for each newly added notification; extras are NotificationDataModel.toBundle(). */
    public static final String ACTION_NOTIFICATION_ADDED = "com.weldero.mobile.android.notification.added";

    private static final NotificationsController mInstance = new NotificationsController();

    private HttpRequestTask mRequestTask = null;

    public interface NotificationsLoadedCallback {
        void onComplete();

        void onError();
    }

    private NotificationsController() {
    }

    public static NotificationsController getInstance() {
        return mInstance;
    }

    /**
     * Adds a notification, or updates the one with the same sequence number (a read mark is
     * kept). With announce true, a notification not yet delivered is broadcast and its admin
     * command run.
     */
    public void addEvent(NotificationDataModel event, boolean announce) {
        if (event.seqNo == null) {
            DebugLog.d(TAG, "Notification without seqNo dropped");
            return;
        }
        NotificationDataModel known = AWContainerApp.mNotificationsData.get(event.seqNo);
        if (known != null) {
            known.read = known.read || event.read;
            return;
        }
        AWContainerApp.mNotificationsData.put(event);

        if (announce && !isDelivered(event.seqNo)) {
            if (startAdminWipe(event)) {
                return;
            }
            Intent intent = new Intent(ACTION_NOTIFICATION_ADDED);
            intent.putExtras(event.toBundle());
            LocalBroadcastManager.getInstance(AWContainerApp.Application).sendBroadcast(intent);
        }
    }

    /** Records a sequence number as delivered (kept in pref "GCMSeqNoList", newest last). */
    public void addGCMSeqNoToList(Long seqNo) {
        if (seqNo == null || isDelivered(seqNo)) {
            return;
        }
        JSONArray seqNos = AWContainerApp.mPrefsController.getPrefJSONArray(PrefsController.kPrefGCMSeqNoList, new JSONArray());
        seqNos.put(seqNo.longValue());
        AWContainerApp.mPrefsController.setPrefJSONArray(PrefsController.kPrefGCMSeqNoList, seqNos);
    }

    private boolean isDelivered(long seqNo) {
        JSONArray seqNos = AWContainerApp.mPrefsController.getPrefJSONArray(PrefsController.kPrefGCMSeqNoList, new JSONArray());
        for (int i = 0; i < seqNos.length(); i++) {
            if (seqNos.optLong(i, -1) == seqNo) {
                return true;
            }
        }
        return false;
    }

    /**
     * A message {"action":"wipe","actionUrl":...,"oneTimeToken":...} starts the admin wipe, which
     * confirms it to the gateway. Returns whether the notification was such a command.
     */
    private boolean startAdminWipe(NotificationDataModel event) {
        JSONObject message;
        try {
            message = new JSONObject(event.message == null ? "" : event.message);
        } catch (JSONException e) {
            return false;
        }
        if (!"wipe".equals(message.optString("action"))) {
            return false;
        }
        addGCMSeqNoToList(event.seqNo);
        Intent intent = new Intent(AWContainerApp.Application, WipeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WipeController.WIPE_TRIGGER, WipeController.ADMIN);
        intent.putExtra(WipeController.USERNAME, AWContainerApp.mSessionController.getUsername());
        intent.putExtra("actionUrl", message.optString("actionUrl"));
        intent.putExtra("oneTimeToken", message.optString("oneTimeToken"));
        AWContainerApp.Application.startActivity(intent);
        return true;
    }

    /** Removes a notification at an app's request; false when there was none. */
    public boolean deleteEventFromPlugin(String seqNo) {
        try {
            return AWContainerApp.mNotificationsData.remove(Long.parseLong(seqNo.trim())) != null;
        } catch (NumberFormatException e) {
            DebugLog.d(TAG, "Bad seqNo " + seqNo);
            return false;
        }
    }

    /**
     * Fetches the notifications newer than the newest held (GET /v3/admin/notifications?since=)
     * and adds each. The callback may be null (poll).
     */
    public void requestNotifications(final NotificationsLoadedCallback callback) {
        cancelPendingRequests();
        long since = AWContainerApp.mNotificationsData.getLastSeqNo();

        mRequestTask = new HttpRequestTask();
        mRequestTask.setCallback(result -> {
            mRequestTask = null;
            boolean loaded = handleNotificationsResponse(result);
            if (callback != null) {
                if (loaded) {
                    callback.onComplete();
                } else {
                    callback.onError();
                }
            }
        });
        mRequestTask.execute(new ServerController().getServer() + "/v3/admin/notifications?since=" + since,
                "GET", "", "", "", "");
    }

    private boolean handleNotificationsResponse(HttpRequestResult result) {
        if (result.getResponseCode() != 200 || result.getResponseBody() == null) {
            DebugLog.d(TAG, "Notifications request failed: " + result.getResponseCode());
            return false;
        }
        try {
            JSONArray items = new JSONArray(result.getResponseBody());
            for (int i = 0; i < items.length(); i++) {
                addEvent(new NotificationDataModel(items.getJSONObject(i)), true);
            }
            return true;
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unreadable notifications", e);
            return false;
        }
    }

    public void cancelPendingRequests() {
        if (mRequestTask != null && mRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
            mRequestTask.cancel(true);
        }
        mRequestTask = null;
    }
}
