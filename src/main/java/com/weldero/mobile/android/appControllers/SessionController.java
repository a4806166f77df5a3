package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway session: its state, tokens and login type, whether the gateway can be reached, and
 * the requests that open and end it. Tokens live in memory only, so a new process signs in again;
 * only the refresh token is kept in prefs, and only while the MDM policy allows it.
 */
public class SessionController {

    private static final String TAG = SessionController.class.getSimpleName();

    /** Local broadcast sent when the online state changes (AWActivity listens for it). */
    public static final String ACTION_CONNECT_STATUS = "com.weldero.mobile.android.sessioncontroller.connectstatus";

    private static final long NOTIFICATION_POLL_INTERVAL = 60 * 1000;

    private static volatile SessionController mInstance = null;

    public enum SessionState {
        LOGGEDIN,
        LOGGEDINOFFLINE,
        LOGGEDOUT
    }

    public interface NormalLoginCompleteCallback {
        void onSuccess();

        void onError(String error);
    }

    /** Told when a connection test is over, whatever its outcome. */
    public interface ConnectionChangeCallback {
        void onComplete();
    }

    /** Re-runs an operation once the session has been signed in again. */
    public interface AuthRefreshCallback {
        void onRefresh(SessionState state);
    }

    private SessionState mSessionState = SessionState.LOGGEDOUT;
    private String mLoginType = null;
    private String mOtagToken = null;
    private String mOtdsTicket = null;
    private String mAccessToken = null;
    private String mTokenType = null;
    private String mRefreshToken = null;
    private long mSessionExpiry = 0;

    private boolean mOnline = true;
    private boolean mCanSeeGateway = true;
    private boolean mClientInForeground = false;
    private boolean mSupportsAnonymousAccess = false;
    private AuthRefreshCallback mAuthRefreshCallback = null;

    private HttpRequestTask mLoginTask = null;
    private final Handler mPollHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSignedInOnline() && !isWorkingOffline()) {
                AWContainerApp.mNotificationsController.requestNotifications(null);
            }
            mPollHandler.postDelayed(this, NOTIFICATION_POLL_INTERVAL);
        }
    };

    private SessionController() {
    }

    public static SessionController getInstance() {
        if (mInstance == null) {
            synchronized (SessionController.class) {
                if (mInstance == null) {
                    mInstance = new SessionController();
                }
            }
        }
        return mInstance;
    }

    private PrefsController prefs() {
        return AWContainerApp.mPrefsController;
    }

    private String server() {
        return new ServerController().getServer();
    }

    // -------------------------------------------
    //                   Sign in / sign out
    // -------------------------------------------

    /**
     * POST /v3/admin/auth with the user name and password ("normal") or with the web sign-in ticket
     * ("otds"). On success the session holds the new OTAG token and is LOGGEDIN. The stored user
     * name is left alone: StartupActivity compares it with the profile to detect a new user.
     */
    public void doLogin(String user, String password, String loginType, final NormalLoginCompleteCallback callback) {
        JSONObject body = new JSONObject();
        try {
            if ("otds".equals(loginType)) {
                body.put("ticket", mOtdsTicket);
            } else {
                body.put("userName", user);
                body.put("password", password);
            }
        } catch (JSONException e) {
            callback.onError(e.getLocalizedMessage());
            return;
        }

        // A token left from an earlier session must not be sent with the sign-in.
        mOtagToken = null;
        cancelPendingRequests();
        mLoginTask = new HttpRequestTask();
        mLoginTask.setCallback(result -> {
            mLoginTask = null;
            handleLoginResponse(result, callback);
        });
        mLoginTask.execute(server() + "/v3/admin/auth", "POST", body.toString(), "application/json", "", "");
    }

    private void handleLoginResponse(HttpRequestResult result, NormalLoginCompleteCallback callback) {
        if (result.getResponseCode() == 200) {
            try {
                String token = jsonBody(result).optString("otagtoken", "");
                if (!token.isEmpty()) {
                    setOtagToken(token);
                }
            } catch (JSONException e) {
                // The token may have come as a response header only.
                DebugLog.d(TAG, "Sign-in response without JSON body", e);
            }
            if (!StringUtil.isNullOrEmpty(mOtagToken)) {
                setSessionState(SessionState.LOGGEDIN);
                callback.onSuccess();
                return;
            }
        }
        callback.onError(errorMessage(result));
    }

    /** The response body as a JSON object; a missing body is a JSONException too. */
    static JSONObject jsonBody(HttpRequestResult result) throws JSONException {
        if (result.getResponseBody() == null) {
            throw new JSONException("No response body");
        }
        return new JSONObject(result.getResponseBody());
    }

    /** The "error" text of a JSON error body, else the request's error string. */
    static String errorMessage(HttpRequestResult result) {
        try {
            String error = jsonBody(result).optString("error", "");
            if (!error.isEmpty()) {
                return error;
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "No JSON error body");
        }
        return result.getErrorString();
    }

    /**
     * Full sign-out: also forgets the stored refresh token, so the next start asks for the
     * password. Callers restart StartupActivity themselves.
     */
    public void doLogoff() {
        doLogoff(true);
    }

    /**
     * Audits UserLogout, then ends the session on the gateway (DELETE /v3/admin/auth); here the
     * session is LOGGEDOUT at once. With clearSavedLogin false (the app was only swiped away) the stored refresh
     * token is kept for the next silent sign-in.
     */
    public void doLogoff(boolean clearSavedLogin) {
        stopNotificationPollTimer();
        cancelPendingRequests();

        String token = isSignedInOnline() && hasOtagToken() ? mOtagToken : null;
        if (token != null) {
            String details = AWContainerApp.Application.getString(R.string.audit_user_logout, getUsername(),
                    Build.MANUFACTURER + " " + Build.MODEL);
            AWContainerApp.mAuditRequestController.requestAuditLog(null, null, "UserLogout", details,
                    new AuditRequestController.AuditRequestCallback() {
                        @Override
                        public void onRequestComplete() {
                            endGatewaySession(token);
                        }

                        @Override
                        public void onErrorComplete(String errorMessage) {
                            DebugLog.d(TAG, "Sign-out audit failed: " + errorMessage);
                            endGatewaySession(token);
                        }
                    });
        }

        clearSessionTokens();
        // The audit request takes the session's token when it is sent, so the token stays until
        // then; the session is already LOGGEDOUT, hence not valid.
        mOtagToken = token;
        if (clearSavedLogin) {
            clearRefreshToken();
        }
        setSessionState(SessionState.LOGGEDOUT);
    }

    private void endGatewaySession(String otagToken) {
        if (otagToken.equals(mOtagToken)) {
            mOtagToken = null;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> DebugLog.d(TAG, "Sign-out answered " + result.getResponseCode()));
        task.executeTask(server() + "/v3/admin/auth", "DELETE", "", "", otagToken, "");
    }

    /** Drops the session and the refresh token kept with it. */
    public void clearSession() {
        stopNotificationPollTimer();
        clearSessionTokens();
        clearRefreshToken();
        setSessionState(SessionState.LOGGEDOUT);
    }

    private void clearSessionTokens() {
        mOtagToken = null;
        mOtdsTicket = null;
        mAccessToken = null;
        mTokenType = null;
        mSessionExpiry = 0;
        AWContainerApp.mCookieMap.clear();
    }

    /** Removes the web sign-in cookies, so the login page asks for credentials again. */
    public void clearCookies() {
        AWContainerApp.mCookieMap.clear();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** The session is signed in (online or offline) and has something to show for it. */
    public boolean isSessionValid() {
        if (mSessionState == SessionState.LOGGEDINOFFLINE) {
            return true;
        }
        return mSessionState == SessionState.LOGGEDIN
                && ("anonymous".equals(mLoginType) || hasOtagToken() || !StringUtil.isNullOrEmpty(mAccessToken));
    }

    /** Marks the sign-in finished, after the profile has been accepted. */
    public void completeSigninProcess() {
        setSessionState(SessionState.LOGGEDIN);
        prefs().setPrefBoolean(PrefsController.kPrefNotFirstLogin, true);
    }

    public void resetFirstLogin() {
        prefs().clearPref(PrefsController.kPrefNotFirstLogin);
    }

    /** Cancels a sign-in still in progress. */
    public void cancelPendingRequests() {
        if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoginTask.cancel(true);
        }
        mLoginTask = null;
    }

    // -------------------------------------------
    //                   Gateway requests
    // -------------------------------------------

    /** Tells the gateway this client's push key and device (POST /v3/admin/clientprofile). */
    public void sendClientProfile() {
        DeviceDataModel device = AWContainerApp.mDeviceData;
        JSONObject body = new JSONObject();
        try {
            body.put("clientId", getClientId());
            body.put("cloudPushKey", nonNull(device.cloudPushKey));
            body.put("platform", "ANDROID");
            body.put("runtime", AWContainerApp.mClientData.runtime);
        } catch (JSONException e) {
            DebugLog.d(TAG, "Client profile", e);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> DebugLog.d(TAG, "Client profile answered " + result.getResponseCode()));
        task.executeTask(server() + "/v3/admin/clientprofile", "POST", body.toString(), "application/json", "", "");
    }

    /** Stores the gateway's version in pref "apiVersion" (GET /v3/admin/version). */
    public void updateGatewayVersion() {
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> {
            if (result.getResponseCode() == 200) {
                try {
                    String version = jsonBody(result).getString("version");
                    prefs().setPrefString(PrefsController.kPrefApiVersion, version);
                } catch (JSONException e) {
                    DebugLog.d(TAG, "Gateway version", e);
                }
            }
        });
        task.executeTask(server() + "/v3/admin/version", "GET", "", "", "", "", "true");
    }

    /**
     * Loads new notifications (none while working offline) and keeps polling for more while
     * signed in online.
     */
    public void loadNotifications(NotificationsController.NotificationsLoadedCallback callback) {
        if (isWorkingOffline()) {
            callback.onComplete();
            return;
        }
        AWContainerApp.mNotificationsController.requestNotifications(callback);
        startNotificationPollTimer();
    }

    private void startNotificationPollTimer() {
        mPollHandler.removeCallbacks(mPollRunnable);
        mPollHandler.postDelayed(mPollRunnable, NOTIFICATION_POLL_INTERVAL);
    }

    public void stopNotificationPollTimer() {
        mPollHandler.removeCallbacks(mPollRunnable);
    }

    /** Puts the gateway request headers into a header name to value map. */
    public void addStandardHeaders(JSONObject headers) {
        try {
            if (hasOtagToken()) {
                headers.put("otagtoken", mOtagToken);
            }
            headers.put("clientId", getClientId());
            if (!StringUtil.isNullOrEmpty(mAccessToken)) {
                headers.put("Authorization", (StringUtil.isNullOrEmpty(mTokenType) ? "Bearer" : mTokenType) + " " + mAccessToken);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "addStandardHeaders", e);
        }
    }

    // -------------------------------------------
    //                   Connectivity
    // -------------------------------------------

    /** True when the device has a connected network. */
    public boolean testNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks that the gateway answers (GET /v3/admin/version) and updates the online state; the
     * callback always runs, on the main thread.
     */
    public void testConnectionChange(Activity activity, final ConnectionChangeCallback callback) {
        String server = server();
        boolean network = testNetworkConnection(activity);
        if (!network || StringUtil.isNullOrEmpty(server)) {
            setOnline(network);
            callback.onComplete();
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> {
            boolean reachable = result.getResponseCode() == 200;
            if (reachable) {
                setCanSeeGateway(true);
            }
            setOnline(reachable);
            callback.onComplete();
        });
        task.execute(server + "/v3/admin/version", "GET", "", "", "", "", "true");
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        boolean changed = mOnline != online;
        mOnline = online;
        if (changed && AWContainerApp.Application != null) {
            DebugLog.d(TAG, "Online: " + online);
            LocalBroadcastManager.getInstance(AWContainerApp.Application).sendBroadcast(new Intent(ACTION_CONNECT_STATUS));
        }
    }

    public void setCanSeeGateway(boolean canSeeGateway) {
        mCanSeeGateway = canSeeGateway;
    }

    /** Signed in offline, or the network or gateway is out of reach. */
    public boolean isWorkingOffline() {
        return mSessionState == SessionState.LOGGEDINOFFLINE || !mOnline || !mCanSeeGateway;
    }

    public boolean isSignedInOnline() {
        return mSessionState == SessionState.LOGGEDIN;
    }

    public boolean isSignedInOffline() {
        return mSessionState == SessionState.LOGGEDINOFFLINE;
    }

    public void setClientInForeground(boolean inForeground) {
        mClientInForeground = inForeground;
    }

    public boolean isClientInForeground() {
        return mClientInForeground;
    }

    // -------------------------------------------
    //                   Session data
    // -------------------------------------------

    public SessionState getSessionState() {
        return mSessionState;
    }

    public void setSessionState(SessionState state) {
        mSessionState = state;
    }

    /** "normal", "otds", "oauth2", "anonymous" or "offline"; null until the login URL is known. */
    public String getLoginType() {
        return mLoginType;
    }

    public void setLoginType(String loginType) {
        mLoginType = loginType;
    }

    public boolean getSupportsAnonymousAccess() {
        return mSupportsAnonymousAccess;
    }

    public void setSupportsAnonymousAccess(boolean supportsAnonymousAccess) {
        mSupportsAnonymousAccess = supportsAnonymousAccess;
    }

    /** The last signed-in user (pref "Username"), "" when none. */
    public String getUsername() {
        return nonNull(prefs().getPrefString(PrefsController.kPrefUsername, ""));
    }

    public void setUsername(String username) {
        if (username == null) {
            prefs().clearPref(PrefsController.kPrefUsername);
        } else {
            prefs().setPrefString(PrefsController.kPrefUsername, username);
        }
    }

    /** This installation's id (pref "ClientID"), a random UUID made on first use. */
    public String getClientId() {
        String clientId = prefs().getPrefString(PrefsController.kPrefClientId, null);
        if (StringUtil.isNullOrEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            prefs().setPrefString(PrefsController.kPrefClientId, clientId);
        }
        return clientId;
    }

    public String getOtagToken() {
        return mOtagToken;
    }

    public void setOtagToken(String otagToken) {
        mOtagToken = otagToken;
    }

    private boolean hasOtagToken() {
        return !StringUtil.isNullOrEmpty(mOtagToken);
    }

    public String getOtdsTicket() {
        return mOtdsTicket;
    }

    public void setOtdsTicket(String otdsTicket) {
        mOtdsTicket = otdsTicket;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    /** Epoch ms when the access token runs out, 0 when unknown. */
    public long getSessionExpiry() {
        return mSessionExpiry;
    }

    public void setSessionExpiry(long sessionExpiry) {
        mSessionExpiry = sessionExpiry;
    }

    /** The refresh token of this process, else the one stored while the policy allowed it. */
    public String getRefreshToken() {
        if (mRefreshToken == null && mdmPolicyDataModel().canStorePassword) {
            mRefreshToken = prefs().getPrefString(PrefsController.kPrefRefreshToken, null);
        }
        return mRefreshToken;
    }

    /**
     * Keeps the token, and stores it only while the policy lets the client store passwords. The
     * stored date starts the policy's expiry period; it is reset only once that period is over,
     * so silent refreshes do not extend it.
     */
    public void setRefreshToken(String refreshToken) {
        if (StringUtil.isNullOrEmpty(refreshToken)) {
            clearRefreshToken();
            return;
        }
        mRefreshToken = refreshToken;
        if (mdmPolicyDataModel().canStorePassword) {
            if (!prefs().hasPref(MDMPolicyController.PREF_PASSWORD_SAVED_AT)
                    || !MDMPolicyController.getInstance().savedPasswordHasNotExpired()) {
                prefs().setPrefLong(MDMPolicyController.PREF_PASSWORD_SAVED_AT, System.currentTimeMillis());
            }
            prefs().setPrefString(PrefsController.kPrefRefreshToken, refreshToken);
        } else {
            prefs().clearPref(PrefsController.kPrefRefreshToken);
            prefs().clearPref(MDMPolicyController.PREF_PASSWORD_SAVED_AT);
        }
    }

    public void clearRefreshToken() {
        mRefreshToken = null;
        prefs().clearPref(PrefsController.kPrefRefreshToken);
        prefs().clearPref(MDMPolicyController.PREF_PASSWORD_SAVED_AT);
    }

    /** May be null: set it before starting a screen with request code 2. */
    public AuthRefreshCallback getAuthRefreshCallback() {
        return mAuthRefreshCallback;
    }

    public void setAuthRefreshCallback(AuthRefreshCallback callback) {
        mAuthRefreshCallback = callback;
    }

    public MdmPolicyDataModel mdmPolicyDataModel() {
        return MdmPolicyDataModel.getInstance();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
