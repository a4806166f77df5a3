package com.weldero.mobile.android.models;

import android.os.Build;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.appControllers.PrefsController;

/**
 * This device as reported in the client profile. The push key is read back from the stored
 * "GcmToken", so a restart does not look like a missing token.
 */
public class DeviceDataModel {

    public String cloudPushKey;
    public final String model = Build.MODEL;
    public final String manufacturer = Build.MANUFACTURER;
    public final String osVersion = Build.VERSION.RELEASE;

    public DeviceDataModel() {
        cloudPushKey = AWContainerApp.mPrefsController.getPrefString(PrefsController.kPrefGcmToken, null);
    }
}
