/*
 * Fetches the server's auto-logout settings into AWContainerApp.mAutoLogoutModel as a two-step
 * chain that the constructor starts. The first GET reads the flag setting; only when its "value"
 * reads as true is a second GET sent for the interval, whose "value" is stored as the logout time.
 * Both requests carry the session token, so mSessionController and the server address must be
 * ready before construction. Parse failures are logged and leave the model as it was.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogoutController {

    private static final String TAG = AutoLogoutController.class.getSimpleName();

    private ServerController mServerController;

    /**
     * Each new instance sends the flag query again.
     */
    public AutoLogoutController() {
        mServerController = new ServerController();

        // query the server for auto logout flag value
        getAutoLogoutTimeFlag();
    }

    /**
     * request server value for whether autologouttimeflag is enabled
     */
    private void getAutoLogoutTimeFlag() {
        try {
            // Joined with an empty separator, so the server string must not end with a slash to
            // avoid a doubled one.
            String[] params = new String[] {
                    mServerController.getServer(),
                    "/v3/admin/settings/otag.session.autologouttime.flag"
            };

            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    processAutoLogoutTimeFlagResponse(result);
                }
            });

            // URL, method, empty body, JSON content type, session token, last empty slot.
            task.execute(new String[] {
                    TextUtils.join("", params),
                    "GET",
                    "",
                    "application/json",
                    AWContainerApp.mSessionController.getOtagToken(),
                    ""
            });

        } catch (Exception e) {
            DebugLog.d(TAG, "GetAutoLogoutTimeFlag", e);
        }
    }

    /**
     * parse server response to find whether autologouttimeflag is enabled
     *
     * @param result http result from autologouttimeflag query
     */
    private void processAutoLogoutTimeFlagResponse(HttpRequestResult result) {
        // A null body sets nothing and sends no interval request.
        if (result.getResponseBody() != null) {
            try {
                JSONObject responseJson = new JSONObject(result.getResponseBody());
                // optBoolean gives false when "value" is missing or unreadable, which turns
                // auto-logout off; the string "true" also counts as true.
                AWContainerApp.mAutoLogoutModel.setAutoLogOutTimeEnabled(responseJson.optBoolean("value"));

                // When the flag is false no interval is fetched, so any earlier logout time stays
                // in the model.
                if (AWContainerApp.mAutoLogoutModel.isAutoLogOutTimeEnabled()) {
                    // query for autologouttime if present and enabled
                    getAutoLogoutTime();
                }

            } catch (JSONException e) {
                DebugLog.d(TAG, "Unable to process autologouttimeflag:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * request server value for autologout time
     */
    private void getAutoLogoutTime() {
        try {
            String[] params = new String[] {
                    mServerController.getServer(),
                    "/v3/admin/settings/otag.session.autologouttime.interval"
            };

            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    processAutoLogoutTimeResponse(result);
                }
            });
            task.execute(new String[] {
                    TextUtils.join("", params),
                    "GET",
                    "",
                    "application/json",
                    AWContainerApp.mSessionController.getOtagToken(),
                    ""
            });

        } catch (Exception e) {
            DebugLog.d(TAG, "GetAutoLogoutTime", e);
        }
    }

    /**
     * parse server response to find autologouttime value
     *
     * @param result http result from server query for autologouttime value
     */
    private void processAutoLogoutTimeResponse(HttpRequestResult result) {
        if (result.getResponseBody() != null) {
            try {
                JSONObject responseJson = new JSONObject(result.getResponseBody());
                // optInt gives 0 when "value" is missing or not numeric, and converts a numeric
                // string, e.g. "30" to 30.
                AWContainerApp.mAutoLogoutModel.setAutoLogoutTime(responseJson.optInt("value"));

            } catch (JSONException e) {
                DebugLog.d(TAG, "Unable to process autologouttime:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
