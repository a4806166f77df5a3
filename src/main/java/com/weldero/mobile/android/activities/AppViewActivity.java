/*
 * Loads an installed app's index.html from its contents folder into a Cordova web view built from
 * the parsed config, or finishes at once when that file is missing. The notification receiver is
 * registered only after the web view is set up and is removed in onDestroy. Each local broadcast
 * for this app goes to the enabled notification callback if there is one; otherwise it joins a
 * queue that getQueuedNotifications drains. A notification in the launch intent's bundle becomes
 * the opening notification; one in a later intent goes to the open listener. Every forward to
 * Cordova is skipped when the early finish left the web view unbuilt.
 */
package com.weldero.mobile.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an installed app: its index.html from the app's contents folder in a Cordova web view with
 * the plugins of res/xml/config.xml, inside the shared frame. Activity results, permission
 * results and the lifecycle are passed on to Cordova. Push notifications for this app are handed
 * to the app's notification callback, or queued until the app asks for them.
 */
public class AppViewActivity extends AWActivity {

    private static final String TAG = AppViewActivity.class.getSimpleName();

    /**
     * Intent extra keys: the name of the app whose folder is loaded, and a bundle that is read
     * into a NotificationDataModel.
     */
    public static final String APP_NAME = "appName";
    public static final String NOTIFY_BUNDLE = "notify_bundle";

    private String mAppName = null;
    private CordovaWebViewImpl mCordovaWebView = null;
    private CordovaInterfaceImpl mCordovaInterface = null;
    /**
     * Read from the config's "KeepRunning" preference (true when absent) and passed to
     * handleResume and handlePause.
     */
    private boolean mKeepRunning = true;
    private BroadcastReceiver mNotificationReceiver = null;

    private NotificationDataModel mOpeningNotification = null;
    /**
     * Grows while no notification callback is set; only getQueuedNotifications empties it.
     */
    private final ArrayList<NotificationDataModel> mQueuedNotifications = new ArrayList<NotificationDataModel>();
    private CallbackContext mNotificationCallback = null;
    private boolean mNotificationIncludeSeqNo = false;
    /**
     * The open listener and the notification callback are independent, each with its own
     * includeSeqNo choice.
     */
    private CallbackContext mOpenListenerCallback = null;
    private boolean mOpenListenerIncludeSeqNo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name may be null; the check below then finishes the activity, after the layout and
        // title are already set.
        mAppName = getIntent().getStringExtra(APP_NAME);
        mOpeningNotification = getNotification(getIntent());

        // Must come before the findViewById calls, which look up views inside this layout.
        addLayoutWithAccessories(R.layout.activity_app_view, R.layout.frame_title_header);
        // The title uses the model's display name, falling back to the raw app name when there is
        // no model or no display name.
        AppDataModel app = mAppName != null ? AWContainerApp.mAppsListData.get(mAppName) : null;
        ((TextView) findViewById(R.id.frame_title)).setText(app != null && app.displayName != null ? app.displayName : mAppName);

        // When this check fails, the early return leaves mCordovaWebView, mCordovaInterface and
        // mNotificationReceiver null, which is why every later use checks them.
        File index = mAppName != null ? new File(AWContainerApp.mFileManager.getAppContentsFolderPath(mAppName), "index.html") : null;
        if (index == null || !index.isFile()) {
            DebugLog.d(TAG, "No installed app to open: " + mAppName);
            finish();
            return;
        }

        setupWebView(Uri.fromFile(index).toString());
        registerNotificationReceiver();
    }

    private void setupWebView(String url) {
        // Created before the web view because init needs it; the startActivityForResult override
        // also reports to it.
        mCordovaInterface = new CordovaInterfaceImpl(this);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        CordovaPreferences preferences = parser.getPreferences();
        mKeepRunning = preferences.getBoolean("KeepRunning", true);

        // The engine is chosen from the same preferences that are passed to init.
        mCordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, preferences));
        mCordovaWebView.init(mCordovaInterface, parser.getPluginEntries(), preferences);

        View webView = mCordovaWebView.getView();
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.app_view_webview_container)).addView(webView);

        // The session cookies go with the app's requests to the gateway.
        AWContainerApp.updateWebViewCookies();
        // Cookies are refreshed just above, before loadUrl, so the first page load already carries
        // them.
        DebugLog.d(TAG, "Loading " + url);
        mCordovaWebView.loadUrl(url);
    }

    /**
     * Null when the activity finished before setup.
     */
    public PluginManager getPluginManager() {
        return mCordovaWebView != null ? mCordovaWebView.getPluginManager() : null;
    }

    public String getAppName() {
        return mAppName;
    }

    //
    // Notifications (AWNotificationManager plugin)
    //

    /** Notifications arriving from now on go to the callback instead of the queue. */
    public void enableNotifications(CallbackContext callbackContext, boolean includeSeqNo) {
        // Notifications already queued are not flushed here; they stay until
        // getQueuedNotifications is called.
        mNotificationCallback = callbackContext;
        mNotificationIncludeSeqNo = includeSeqNo;
    }

    /** Notifications arriving from now on are queued again. */
    public void disableNotifications() {
        // Only the callback is cleared; the includeSeqNo flag is overwritten at the next enable.
        mNotificationCallback = null;
    }

    /** The notifications queued since the last call, oldest first; the queue is emptied. */
    public JSONArray getQueuedNotifications(boolean includeSeqNo) {
        // Example: two queued notifications with messages "a" and "b" and includeSeqNo false give
        // ["a","b"]; a null message becomes a JSON null entry.
        JSONArray notifications = new JSONArray();
        for (NotificationDataModel notification : mQueuedNotifications) {
            Object payload = toPayload(notification, includeSeqNo);
            notifications.put(payload != null ? payload : JSONObject.NULL);
        }
        mQueuedNotifications.clear();
        return notifications;
    }

    /** The notification the app was opened with, or null. */
    public NotificationDataModel getOpeningNotification() {
        return mOpeningNotification;
    }

    public void clearOpeningNotification() {
        mOpeningNotification = null;
    }

    /** Notifications of this app that the user opens while it runs go to the callback. */
    public void openNotificationListener(CallbackContext callbackContext, boolean includeSeqNo) {
        mOpenListenerCallback = callbackContext;
        mOpenListenerIncludeSeqNo = includeSeqNo;
    }

    /**
     * Every notification new to the session (push or poll) is announced once; those of this app
     * are kept.
     */
    private void registerNotificationReceiver() {
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                NotificationDataModel notification = new NotificationDataModel(extras);
                // mAppName cannot be null here, because the receiver is only registered after the
                // index file check passed. Calling equals on it also makes a notification with no
                // app name simply not match.
                if (mAppName.equals(notification.appName)) {
                    notificationReceived(notification);
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNotificationReceiver,
                new IntentFilter(NotificationsController.ACTION_NOTIFICATION_ADDED));
    }

    private void notificationReceived(NotificationDataModel notification) {
        if (mNotificationCallback != null) {
            sendNotification(mNotificationCallback, notification, mNotificationIncludeSeqNo);
        } else {
            mQueuedNotifications.add(notification);
        }
    }

    /** The callback stays open for further notifications. */
    private void sendNotification(CallbackContext callbackContext, NotificationDataModel notification, boolean includeSeqNo) {
        Object payload = toPayload(notification, includeSeqNo);
        // Without includeSeqNo the payload is the message string, which may be null; the String
        // cast accepts null.
        PluginResult result = payload instanceof JSONObject
                ? new PluginResult(PluginResult.Status.OK, (JSONObject) payload)
                : new PluginResult(PluginResult.Status.OK, (String) payload);
        // Keeping the callback lets the same script callback fire for every later notification.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * With includeSeqNo an object {message, seqno, title, body} (title and body when present),
     * otherwise the message text alone.
     */
    private Object toPayload(NotificationDataModel notification, boolean includeSeqNo) {
        if (!includeSeqNo) {
            return notification.message;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("message", notification.message);
            if (notification.seqNo != null) {
                // The sequence number is sent as text, and only when it is present.
                payload.put("seqno", notification.seqNo.toString());
            }
            if (notification.title != null) {
                payload.put("title", notification.title);
            }
            if (notification.body != null) {
                payload.put("body", notification.body);
            }
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        return payload;
    }

    private NotificationDataModel getNotification(Intent intent) {
        Bundle bundle = intent.getBundleExtra(NOTIFY_BUNDLE);
        // Null when the intent carries no notification bundle.
        return bundle != null ? new NotificationDataModel(bundle) : null;
    }

    //
    // Cordova forwarding
    //

    /**
     * The launcher reuses this screen for its own app (single top). A notification opened for it
     * goes to the open listener, or becomes the opening notification when there is none.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null when the activity finished early in onCreate.
        if (mCordovaWebView != null) {
            mCordovaWebView.onNewIntent(intent);
        }
        NotificationDataModel notification = getNotification(intent);
        if (notification != null) {
            // The open listener takes priority; without one, the notification replaces any opening
            // notification that has not been cleared yet.
            if (mOpenListenerCallback != null) {
                sendNotification(mOpenListenerCallback, notification, mOpenListenerIncludeSeqNo);
            } else {
                mOpeningNotification = notification;
            }
        }
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when setup never ran.
        if (mCordovaInterface != null) {
            mCordovaInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Lets plugins that start activities themselves still receive the result. */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mCordovaInterface != null) {
            // Recorded before super starts the activity, so the code is already known when the
            // result comes back.
            mCordovaInterface.setActivityResultRequestCode(requestCode);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the result first; Cordova's handler can throw JSONException,
        // which is only logged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mCordovaInterface != null) {
            try {
                mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Permission result", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCordovaWebView != null) {
            mCordovaWebView.handleStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCordovaWebView != null) {
            mCordovaWebView.handleResume(mKeepRunning);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCordovaWebView != null) {
            mCordovaWebView.handlePause(mKeepRunning);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCordovaWebView != null) {
            mCordovaWebView.handleStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so that no broadcast reaches a destroyed web view; null when the
        // activity finished before registering.
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
        if (mCordovaWebView != null) {
            mCordovaWebView.handleDestroy();
        }
        // The base class is destroyed last, after the receiver and the web view are shut down.
        super.onDestroy();
    }
}
