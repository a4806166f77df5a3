package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

/**
 * The gateway server address, kept in pref "ServerAddress" without a trailing slash, and the check
 * that an address really is a gateway.
 */
public class ServerController {

    private static final String TAG = ServerController.class.getSimpleName();

    public interface ValidServerCallback {
        void onComplete(boolean isValidServer);
    }

    /** The stored address, "" when none is set. */
    public String getServer() {
        return getServer("");
    }

    /** The stored address, or defaultValue when none is set. */
    public String getServer(String defaultValue) {
        return AWContainerApp.mPrefsController.getPrefString(PrefsController.kPrefServerAddress, defaultValue);
    }

    /** Stores the address; null removes it. */
    public void setServer(String server) {
        if (server == null) {
            AWContainerApp.mPrefsController.clearPref(PrefsController.kPrefServerAddress);
        } else {
            AWContainerApp.mPrefsController.setPrefString(PrefsController.kPrefServerAddress, normalize(server));
        }
    }

    public boolean isServerSet() {
        return !StringUtil.isNullEmptyOrNullValue(getServer());
    }

    /** An http or https URL with a host. */
    public boolean isValidUrl(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return false;
        }
        try {
            URL parsed = new URL(url.trim());
            String protocol = parsed.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol)) && !StringUtil.isNullOrEmpty(parsed.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Asks the candidate for its login URL (GET /v3/admin/auth/loginurl, no session headers): a
     * gateway answers 200 with a JSON object. Offline nothing can be checked, so the answer is no.
     * The callback always runs. The OtdsController is not needed: the login URL answer alone
     * shows a gateway, whatever sign-in it uses.
     */
    public void isValidServer(String url, boolean isOnline, OtdsController otdsController, final ValidServerCallback callback) {
        if (!isOnline || !isValidUrl(url)) {
            callback.onComplete(false);
            return;
        }
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> {
            boolean valid = false;
            if (result.getResponseCode() == 200) {
                try {
                    SessionController.jsonBody(result);
                    valid = true;
                } catch (JSONException e) {
                    DebugLog.d(TAG, "Not a gateway: " + url);
                }
            }
            callback.onComplete(valid);
        });
        task.execute(normalize(url) + "/v3/admin/auth/loginurl", "GET", "", "", "", "", "true");
    }

    private static String normalize(String server) {
        String trimmed = server.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
