/*
 * Wipes local app data on request, driven by a Bundle whose wipeTrigger value says why. Creating
 * the object starts the work at once on a background thread. There the server session is ended
 * unless the trigger is a new user, files and all preferences are cleared, and the preference
 * encryption keys are deleted; an admin wipe also flags itself and posts a confirmation. Back on
 * the main thread, any non-admin wipe restores the server address and session tokens copied from
 * the Bundle, then the optional callback runs.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

public class WipeController {
    /**
     * Bundle keys read by the constructor. The WIPE_TRIGGER value is compared with ADMIN and
     * NEWUSER, and the other keys carry the server address and session data to restore.
     */
    public static final String WIPE_TRIGGER = "wipeTrigger";
    public static final String ADMIN = "admin";
    public static final String NEWUSER = "newuser";
    public static final String NEWSERVER = "newserver";
    public static final String USERNAME = "username";
    public static final String SERVER_ADDRESS = "serverAddress";
    public static final String OTAG_TOKEN = "otagtoken";
    public static final String OTDS_TICKET = "otdsticket";
    public static final String OAUTH_TOKEN = "oauthtoken";
    public static final String OAUTH_TOKEN_TYPE = "oauthtokentype";
    public static final String OAUTH_REFRESH_TOKEN = "oauthrefreshtoken";
    public static final String SESSION_EXPIRY = "sessionexpiry";
    public static final String PREV_USER_NAME = "previousUserName";

    private ServerController mServerController = new ServerController();
    private String mWipeTrigger;
    private String mClientId;
    private String mCallbackUrl;
    private String mCallbackToken;
    private String mUsername;
    private String mServerAddress;

    //session data restored after a non-admin wipe
    private String mOtagToken;
    private String mOtdsTicket;
    private String mOauthToken;
    private String mOauthTokenType;
    private String mOauthRefreshToken;
    private long mSessionExpiry;

    private WipeCompleteCallback mCallback;


    public interface WipeCompleteCallback
    {
        public void onComplete();
    }

    /**
     * Construction itself starts the wipe, so every field, including the callback, is set before
     * beginDeviceWipe queues the task. The client id is read here, before the background wipe
     * runs.
     */
    public  WipeController(Bundle wipeParams, WipeCompleteCallback callback)
    {
        mWipeTrigger = wipeParams.getString(WIPE_TRIGGER, null);
        mUsername = wipeParams.getString(USERNAME, null);
        mServerAddress = wipeParams.getString(SERVER_ADDRESS, null);
        mCallbackUrl = wipeParams.getString("actionUrl", null);
        mCallbackToken = wipeParams.getString("oneTimeToken", null);
        mClientId = AWContainerApp.mSessionController.getClientId();
        mCallback = callback;

        //begin authToken stuff
        mOtagToken = wipeParams.getString(OTAG_TOKEN, null);
        mOtdsTicket = wipeParams.getString(OTDS_TICKET, null);
        mOauthToken = wipeParams.getString(OAUTH_TOKEN, null);
        mOauthTokenType = wipeParams.getString(OAUTH_TOKEN_TYPE, null);
        mOauthRefreshToken = wipeParams.getString(OAUTH_REFRESH_TOKEN, null);
        // A missing expiry reads as 0.
        mSessionExpiry = wipeParams.getLong(SESSION_EXPIRY, 0);

        beginDeviceWipe();
    }

    /**
     * Returns true as soon as the task is queued; it does not wait for the wipe to finish.
     */
    private Boolean beginDeviceWipe()
    {
        Boolean wiped=false;

        new DeviceWipeTask().executeTask();
        wiped = true;

        return wiped;
    }

    private Boolean doDeviceWipe()
    {
        Boolean wiped=false;

        // clear off the existing session authToken; a new user's session is kept (restored below)
        if (!NEWUSER.equals(mWipeTrigger)) clearSession();

        // clearSession has returned by here because it blocks on its request, so the server
        // session is ended before local state is erased.
        PrefsController prefsController= AWContainerApp.mPrefsController;

        //delete ClientPreferences and FileCache
        AWContainerApp.mFileManager.resetFileSystem();
        prefsController.clearAllPrefs();
        // Deletes the key pair and the wrapped AES key, so encrypted preferences stay unreadable
        // and unwritable until PrefsController.init creates new keys.
        prefsController.removeEncryptionKeys();

        // Tells the application whether this wipe was triggered by a new user.
        AWContainerApp.Application.resetOnWipe(NEWUSER.equals(mWipeTrigger));

        // For an admin wipe, the didRemoteWipe flag is written after clearAllPrefs so that it
        // survives, and a signed-in foreground session is logged off before the confirmation is
        // posted.
        if (ADMIN.equals(mWipeTrigger)) {
            //indicate wipe has just occured
            prefsController.setPrefBoolean(PrefsController.kPrefDidRemoteWipe, true);
            if (AWContainerApp.Application.isInForeground() && ! mWipeTrigger.equals(NEWUSER))
            {
                if (AWContainerApp.mSessionController.isSignedInOnline())
                {
                    // StartupActivity is started by WipeActivity alone, once the wipe is done.
                    AWContainerApp.mSessionController.doLogoff();
                }
            }


            sendWipeConfirmation();
        }
        wiped = true;

        return wiped;
    }

    private void sendWipeConfirmation()
    {
        // Each header is name;value: the one-time token and client id captured at construction,
        // plus a type of wipe.
        String[] headers = {"token;" + mCallbackToken, "clientId;" + mClientId, "type;wipe"};

        // POST to the actionUrl from the Bundle; nothing here reads its result.
        new HttpRequestTask.Builder().setUrl(mCallbackUrl).setContentType("application/json").setExtraHeaders(headers).setNoHeaders("false").setMethod("POST").buildAndExecute();
    }

    private void clearSession()
    {
        try
        {
            // DELETE to the same auth endpoint the profile request reads, sent with the current
            // access token and an empty client id.
            String[] urlInfo = {(new ServerController().getServer()), "/v3/admin/auth"};
            HttpRequestTask task = new HttpRequestTask();

            task.setCallback(result -> DebugLog.d("WIPE", "Cleared session data during wipe request"));

            String url = TextUtils.join("",urlInfo);
            String method = "DELETE";
            String postData = "";
            String contentType = "application/json";
            String authToken = AWContainerApp.mSessionController.getAccessToken();
            String clientId = "";

            // get() blocks this background thread until the request completes, so the wipe
            // continues only afterwards; any failure or interruption is logged and the wipe goes
            // on.
            task.execute(url, method, postData, contentType, authToken, clientId).get();
        }
        catch(Exception exception)
        {
            DebugLog.d(this.getClass().getSimpleName(), "Unable to Logout Session", exception);
        }
    }

    private class DeviceWipeTask extends AsyncTask<Void, Void, Boolean> {

        public void executeTask(Void... params) {
            // Uses the thread pool executor, so the wipe runs alongside other AsyncTasks instead
            // of waiting in the serial queue.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doDeviceWipe();
        }

        @Override
        protected void onPostExecute(Boolean wiped) {
            // restore usertoken and associated session data unless this was an admin wipe
            if (!ADMIN.equals(mWipeTrigger)) {
                // Runs on the main thread after doInBackground. For any trigger other than admin,
                // including a missing one, the Bundle values are written back; absent entries are
                // passed as null, or 0 for the expiry.
                mServerController.setServer(mServerAddress);
                AWContainerApp.mSessionController.setOtagToken(mOtagToken);
                AWContainerApp.mSessionController.setOtdsTicket(mOtdsTicket);
                AWContainerApp.mSessionController.setAccessToken(mOauthToken);
                AWContainerApp.mSessionController.setTokenType(mOauthTokenType);
                AWContainerApp.mSessionController.setSessionExpiry(mSessionExpiry);
                AWContainerApp.mSessionController.setRefreshToken(mOauthRefreshToken);
            }
            // Runs after the restore, so the callback sees the restored session.
            if (null != mCallback)
            {
                mCallback.onComplete();
            }

        }
    }
}
