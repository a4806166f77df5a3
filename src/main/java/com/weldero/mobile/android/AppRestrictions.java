package com.weldero.mobile.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.weldero.mobile.android.appControllers.PrefsController;

/**
 * Applies the managed configuration an MDM sets for the app (res/xml/app_restrictions.xml): each
 * value set is written into the pref of the same name, before the controllers that read them are
 * created.
 */
public class AppRestrictions {
    private static final String TAG = AppRestrictions.class.getSimpleName();

    private static final String[] RESTRICTION_KEYS = {
            PrefsController.kPrefServerAddress,
            PrefsController.kPrefUsername
    };

    public void consumeRestrictions(Context context, PrefsController prefsController) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The manager answers null when the restrictions service cannot be reached.
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        if (restrictions == null) {
            return;
        }

        for (String key : RESTRICTION_KEYS) {
            String value = restrictions.getString(key);
            // A key the MDM did not set (or set empty) leaves the user's pref alone.
            if (!StringUtil.isNullOrEmpty(value)) {
                DebugLog.d(TAG, "Managed configuration sets " + key);
                prefsController.setPrefString(key, value);
            }
        }
    }
}
