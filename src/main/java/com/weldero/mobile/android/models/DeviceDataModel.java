package com.weldero.mobile.android.models;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.appControllers.PrefsController;

/**
 * This device's push key as reported in the client profile. It is read back from the stored
 * "GcmToken", so a restart does not look like a missing token.
 */
public class DeviceDataModel {

    public String cloudPushKey;

    public DeviceDataModel() {
        cloudPushKey = AWContainerApp.mPrefsController.getPrefString(PrefsController.kPrefGcmToken, null);
    }
}
