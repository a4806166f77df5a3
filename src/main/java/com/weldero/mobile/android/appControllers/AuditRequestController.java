/*
 * Builds audit records and posts them as JSON to the server's /v3/admin/audit endpoint through one
 * shared instance. auditEvent turns an AuditEvent into its event-type string and detail text, then
 * passes both to requestAuditLog with a callback that only logs the outcome. requestAuditLog fills
 * a missing app name or version from the current activity's package, adds the session's username
 * and client id, and runs an HttpRequestTask whose completion goes to handlePostResponse. Only a
 * response code of exactly 200 counts as success; any other code goes to onErrorComplete.
 */
package com.weldero.mobile.android.appControllers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;

import org.json.JSONObject;

public class AuditRequestController{
    private static final String TAG = AuditRequestController.class.getSimpleName();
    private static AuditRequestController mInstance;
    /**
     * JSON keys of the posted record; each one is set in requestAuditLog.
     */
    private String kAppName = "appName" , kVersion = "version", kEventType = "eventType", kUsername = "username",
                    kClientID = "clientID", kDetails = "details";
    /**
     * Resource strings are read when the singleton is built, so AWContainerApp.Application must be
     * set before the first getInstance. The k* values are the event types sent to the server. The
     * fields ending in Text start the detail text.
     */
    private String kListApps = "ListingApps", listAppsText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_list_apps);
    private String kInstallApp = "InstallApp", installAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_install_app);
    private String kUpgradeApp = "UpgradeApp", upgradeAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_upgrade_app);
    private String kUninstallApp = "UninstallApp", uninstallAppText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_uninstall_app);
    private String kSettingUpdate = "SettingUpdate", settingUpdateText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_setting_change);
    private String kServerChange = "ServerChange", serverChangeText = AWContainerApp.Application.getApplicationContext().getString(R.string.audit_server_change);
    private String kUserLogin = "UserLogin";
    private String kUserLogout = "UserLogout";
    private String kLoginFailure = "LoginFailure";
    private String kUserChange = "UserChange";
    private String kUserConcurrentSessionTerminated = "UserConcurrentSessionTerminated";
    private AuditRequestCallback mCallback = null;

    public static AuditRequestController getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * INSTANCE is built the first time getInstance touches this holder class, and the JVM runs
     * that class initialisation only once, even across threads.
     */
    private static class SingletonHelper {
        private static final AuditRequestController INSTANCE = new AuditRequestController();
    }

    private AuditRequestController() {

    }

    public interface AuditRequestCallback {
        void onRequestComplete();
        void onErrorComplete(String errorMessage);
    }

    public enum AuditEvent {
        ListApps, InstallApp, UpgradeApp, UninstallApp, SettingUpdate, ServerChange,
        UserLogin, UserLogout, LoginFailure, UserChange, UserConcurrentSessionTerminated
    }

    /**
     * Reads versionName for the package of AWContainerApp.Application.currentActivity, so that
     * activity must be set when this runs; a NameNotFoundException is logged and "" is returned.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = AWContainerApp.Application.currentActivity.getPackageManager().getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d(TAG,e.getLocalizedMessage());
        }
        return version;
    }

    /**
     * Same package lookup as getVersion, but returns the package name, which serves as the default
     * appName.
     */
    private String getAppName() {
        String name = "";
        try {
            PackageInfo pInfo = AWContainerApp.Application.currentActivity.getPackageManager().getPackageInfo(AWContainerApp.Application.currentActivity.getPackageName(), 0);
            name = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d(TAG,e.getLocalizedMessage());
        }
        return name;
    }

    /**
     * All eleven constants have a case, so a non-null ev always yields a non-empty name; a null ev
     * throws NullPointerException from the switch.
     */
    private String getAuditEventName(AuditEvent ev) {
        String retVal = "";
        switch(ev) {
            case ListApps:
                retVal = kListApps;
                break;
            case InstallApp:
                retVal = kInstallApp;
                break;
            case UpgradeApp:
                retVal = kUpgradeApp;
                break;
            case UninstallApp:
                retVal = kUninstallApp;
                break;
            case SettingUpdate:
                retVal = kSettingUpdate;
                break;
            case ServerChange:
                retVal = kServerChange;
                break;
            case UserLogin:
                retVal = kUserLogin;
                break;
            case UserLogout:
                retVal = kUserLogout;
                break;
            case LoginFailure:
                retVal = kLoginFailure;
                break;
            case UserChange:
                retVal = kUserChange;
                break;
            case UserConcurrentSessionTerminated:
                retVal = kUserConcurrentSessionTerminated;
                break;
        }
        return retVal;
    }

    /**
     * The six app and setting events put their resource prefix before the message with one space,
     * e.g. InstallApp with "Mail" gives installAppText + " Mail"; the five user events send the
     * message unchanged, and a null message becomes the text null.
     */
    private String getAuditEventDetails(AuditEvent ev, String message) {
        String retVal = "";
        switch(ev) {
            case ListApps:
                retVal = listAppsText + " " + message;
                break;
            case InstallApp:
                retVal = installAppText + " " + message;
                break;
            case UpgradeApp:
                retVal = upgradeAppText + " " + message;
                break;
            case UninstallApp:
                retVal = uninstallAppText + " " + message;
                break;
            case SettingUpdate:
                retVal = settingUpdateText + " " + message;
                break;
            case ServerChange:
                retVal = serverChangeText + " " + message;
                break;
            case UserLogin:
                retVal = message;
                break;
            case UserLogout:
                retVal = message;
                break;
            case LoginFailure:
                retVal = message;
                break;
            case UserChange:
                retVal = message;
                break;
            case UserConcurrentSessionTerminated:
                retVal = message;
                break;
        }
        return retVal;
    }

    /**
     * Nothing reaches the caller; the result is only written to the debug log.
     */
    public void auditEvent(AuditEvent ev, String detailMessage, String appName, String version) {
        requestAuditLog(appName, version, getAuditEventName(ev), getAuditEventDetails(ev, detailMessage), new AuditRequestCallback() {
            @Override
            public void onRequestComplete() {
                DebugLog.d(TAG, "Audit information recorded");
            }

            @Override
            public void onErrorComplete(String errorMessage) {
                DebugLog.d(TAG, "Failed to log audit information : " + errorMessage);
            }
        });
    }

    public void requestAuditLog(String appName, String version, String eventType, String details, final AuditRequestCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // Rejected before any network work, and the callback is called directly, so callback must
        // not be null here.
        if(eventType == null || eventType.isEmpty()) {
            callback.onErrorComplete("Invalid arguements were passed ");
            return;
        }
        try {
            // Only null is replaced by the package defaults; an empty string is sent as given.
            jsonObject.put(kAppName, (appName == null)?getAppName():appName);
            jsonObject.put(kVersion, (version == null)?getVersion():version);
            jsonObject.put(kEventType, eventType);
            jsonObject.put(kUsername, AWContainerApp.mSessionController.getUsername());
            jsonObject.put(kClientID, AWContainerApp.mSessionController.getClientId());
            jsonObject.put(kDetails, details);

        } catch (Exception e) {
            // Any failure while building the body, including one thrown by the session controller,
            // ends the call with onErrorComplete and sends no request.
            callback.onErrorComplete("Invalid arguements were passed " + e.getLocalizedMessage());
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(new HttpRequestTask.HttpRequestCallback() {

            @Override
            public void OnComplete(HttpRequestResult result) {
                handlePostResponse(result, callback);
            }
        });
        // A new ServerController per request, so the server address is read at send time.
        ServerController serverController = new ServerController();

        // Argument order is URL, method, body, content type, then two further slots left empty
        // here.
        task.executeTask(serverController.getServer() + "/v3/admin/audit", "POST", jsonObject.toString(), "application/json;charset=utf-8", "", "");
    }

    public void handlePostResponse(HttpRequestResult result, AuditRequestCallback callback) {

        mCallback = callback;
        // A non-negative code is an HTTP status, so 201 or 204 still counts as an error, reported
        // as the error string or else the code as text, e.g. "204".
        if (result.getResponseCode() >= 0) {
            if (200 == result.getResponseCode()) {
                mCallback.onRequestComplete();
            } else {
                mCallback.onErrorComplete((result.hasError() ? result.getErrorString() : "" + result.getResponseCode()));
            }
        } else {
            // A negative code marks a request that got no HTTP status; the same message goes to
            // the callback and to the debug log.
            mCallback.onErrorComplete((result.hasError() ? result.getErrorString() : "" + result.getResponseCode()));
            DebugLog.d(TAG, (result.hasError() ? result.getErrorString() : "" + result.getResponseCode()));
        }
    }
}
