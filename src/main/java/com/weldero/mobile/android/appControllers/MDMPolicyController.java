package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the gateway's device policy (GET /v3/admin/mdmpolicy) into MdmPolicyDataModel and keeps
 * it in prefs, so offline and silent sign-in know the policy before the next fetch.
 */
public class MDMPolicyController {

    private static final String TAG = MDMPolicyController.class.getSimpleName();

    /** When the stored refresh token's expiry period began (epoch ms, written by SessionController). */
    public static final String PREF_PASSWORD_SAVED_AT = "passwordSavedAt";

    private static final MDMPolicyController mInstance = new MDMPolicyController();

    public interface MDMUpdateCallback {
        void onSuccess();

        void onError();
    }

    private MDMPolicyController() {
    }

    public static MDMPolicyController getInstance() {
        return mInstance;
    }

    private MdmPolicyDataModel model() {
        return MdmPolicyDataModel.getInstance();
    }

    /** Restores the last known policy from prefs. */
    public void init() {
        PrefsController prefs = AWContainerApp.mPrefsController;
        model().offlineAccessPermitted = prefs.getPrefBoolean(PrefsController.kPrefCanLoginOffline, false);
        model().canStorePassword = prefs.getPrefBoolean(PrefsController.kPrefCanStorePassword, false);
        model().passwordExpiry = (int) prefs.getPrefLong(PrefsController.kPrefPasswordExpiry, 0);
    }

    /** Fetches the policy; onError when the gateway gives none. */
    public void doUpdate(final MDMUpdateCallback callback) {
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(result -> {
            if (result.getResponseCode() == 200) {
                try {
                    applyPolicy(SessionController.jsonBody(result));
                    callback.onSuccess();
                    return;
                } catch (JSONException e) {
                    DebugLog.d(TAG, "Unreadable MDM policy", e);
                }
            }
            DebugLog.d(TAG, "MDM policy request failed: " + result.getResponseCode());
            callback.onError();
        });
        task.execute(new ServerController().getServer() + "/v3/admin/mdmpolicy", "GET", "", "", "", "");
    }

    private void applyPolicy(JSONObject policy) {
        model().offlineAccessPermitted = policy.optBoolean("offlineAccessPermitted", false);
        model().canStorePassword = policy.optBoolean("canStorePassword", false);
        model().passwordExpiry = policy.optInt("passwordExpiry", 0);

        PrefsController prefs = AWContainerApp.mPrefsController;
        prefs.setPrefBoolean(PrefsController.kPrefCanLoginOffline, model().offlineAccessPermitted);
        prefs.setPrefBoolean(PrefsController.kPrefCanStorePassword, model().canStorePassword);
        prefs.setPrefLong(PrefsController.kPrefPasswordExpiry, model().passwordExpiry);

        // The refresh token got before the policy was known is now stored or forgotten by it.
        SessionController session = AWContainerApp.mSessionController;
        session.setRefreshToken(session.getRefreshToken());
    }

    /**
     * True while the stored refresh token is within the policy's expiry period (any age when the
     * period is 0); false when none was stored.
     */
    public boolean savedPasswordHasNotExpired() {
        long savedAt = AWContainerApp.mPrefsController.getPrefLong(PREF_PASSWORD_SAVED_AT, 0);
        if (savedAt <= 0) {
            return false;
        }
        int expiryDays = model().passwordExpiry;
        return expiryDays <= 0 || System.currentTimeMillis() - savedAt < TimeUnit.DAYS.toMillis(expiryDays);
    }
}
