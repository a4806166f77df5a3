/*
 * Exposes push-notification actions to the web layer as a Cordova plugin, dispatching on the
 * action string in execute. Most actions hand work to the hosting AppViewActivity, which holds the
 * queued notifications, the opening notification and the listener. Removal goes through the
 * app-wide notifications controller, and topic calls go through a new FCMNotificationController.
 * Each accepted action posts its work to the UI thread and returns true at once, so the JavaScript
 * callback is answered later from that thread. Calls from the modal webview are refused before any
 * dispatch.
 */
package com.weldero.mobile.android.plugins.awnotificationmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.fcm.FCMNotificationController;
import com.weldero.mobile.android.models.NotificationDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWNotificationManager extends CordovaPlugin {

    private static final String TAG = "AWNotificationManager";

    private static final String METHOD_REGISTER_TOPIC = "registerForTopic";
    private static final String METHOD_UNREGISTER_TOPIC = "unregisterFromTopic";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        final Activity currentActivity = cordova.getActivity();

        // The comparison is on the exact class, so only ModalAppWebviewActivity itself is refused,
        // not a subclass. The error goes to the callback first, and returning false also tells
        // Cordova the action was not handled.
        if (currentActivity.getClass().equals(ModalAppWebviewActivity.class)) {
            // This is not allowed as a modal webview
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }

        // Any activity other than the modal one is taken to be an AppViewActivity; another class
        // here would make this cast throw ClassCastException.
        final AppViewActivity activity = (AppViewActivity)cordova.getActivity();

        if ("enablePushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The optional first argument selects the reply format; getIncludeSeqNo turns
                    // a missing or non-boolean value into false.
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    activity.enableNotifications(callbackContext, includeSeqNo);
                }
            });
            return true;
        }

        else if ("disablePushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.disableNotifications();
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("getPushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   boolean includeSeqNo = getIncludeSeqNo(args, 0);
                   JSONArray queuedNotifications = activity.getQueuedNotifications(includeSeqNo);
                   PluginResult result = new PluginResult(PluginResult.Status.OK, queuedNotifications);
                   // Keeping the callback open lets later results sent to this callback id still
                   // reach the JavaScript side after this first batch.
                   result.setKeepCallback(true);

                   callbackContext.sendPluginResult(result);
               }
            });
            return true;
        }

        else if ("getOpeningNotification".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    NotificationDataModel openingNotification = activity.getOpeningNotification();

                    if (openingNotification != null) {

                        // With the flag, the reply is an object with message and seqno (seqNo via
                        // toString), plus title and body only when non-null; without it, the reply
                        // is the bare message string.
                        if (includeSeqNo) {
                            JSONObject returnObject = new JSONObject();

                            try {
                                returnObject.put("message", openingNotification.message);
                                returnObject.put("seqno", openingNotification.seqNo.toString());
                                if (openingNotification.title != null) {
                                    returnObject.put("title", openingNotification.title);
                                }
                                if (openingNotification.body != null) {
                                    returnObject.put("body", openingNotification.body);
                                }
                            } catch (JSONException e) {
                                // A JSONException is only logged, and the object filled so far is
                                // still sent as success.
                                DebugLog.d(TAG, e.getLocalizedMessage());
                            }

                            callbackContext.success(returnObject);

                        } else {
                            callbackContext.success(openingNotification.message);
                        }

                        // Clearing after the reply makes the opening notification one-shot: a
                        // second call gets the error below.
                        activity.clearOpeningNotification();

                    } else {
                        callbackContext.error("App was not opened by notification.");
                    }
                }
            });
            return true;
        }

        else if ("openListener".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    activity.openNotificationListener(callbackContext, includeSeqNo);
                }
            });
            return true;
        }

        else if ("removeNotification".equals(action)) {

            // isNull is true both for a JSON null and for an index past the end, so an empty
            // argument list is refused too; the seqNo is read on the calling thread, before the
            // UI-thread post.
            if (args.isNull(0)) {
                callbackContext.error("No notification seqNo provided.");
                return false;
            }

            final String seqNo = args.getString(0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The controller's boolean result alone decides between success and the
                    // generic failure message.
                    if (AWContainerApp.mNotificationsController.deleteEventFromPlugin(seqNo)) {
                        callbackContext.success();
                    } else {
                        callbackContext.error("Failed to delete notification");
                    }
                }
            });
            return true;
        }

        else if (METHOD_REGISTER_TOPIC.equals(action)) {

            if (args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);

            // A new controller is built on each call from the activity captured before the cast,
            // and success is sent as soon as registerForTopic returns.
            activity.runOnUiThread(() -> {
                FCMNotificationController controller = new FCMNotificationController(currentActivity);
                controller.registerForTopic(topicName);
                callbackContext.success();
            });
            return true;
        }

        else if (METHOD_UNREGISTER_TOPIC.equals(action)) {

            if (args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);

            activity.runOnUiThread(() -> {
                FCMNotificationController controller = new FCMNotificationController(currentActivity);
                controller.unregisterFromTopic(topicName);
                callbackContext.success();
            });
            return true;
        }

        else {
            // Unknown actions return false without touching the callback, so Cordova reports them
            // as unhandled.
            return false;
        }
    }

    /**
     * Reads a boolean flag at index, defaulting to false. JSONArray.getBoolean accepts booleans
     * and the strings true or false in any case; anything else throws, is logged and leaves false.
     * Example: [] gives false, [true] gives true, ["yes"] gives false.
     */
    private boolean getIncludeSeqNo(JSONArray args, int index) {

        boolean result = false;

        if (args.length() > index) {
            try {
                result = args.getBoolean(index);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }
        }

        return result;
    }
}
