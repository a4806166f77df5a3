package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

/**
 * Controller for the PIN functionality user to unlock the app offline
 * Stores a local PIN 6 digit encrypted used to unlock the app offline.
 *
 */
public class PinController
{
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    public static final String SECURITY_UPGRADE_KEY = "securityUpgradeRequired" ;
    private static final String PIN_PREFERENCE = "encryptedPIN";
    private static final String PIN_DEFAULT = "not_set";

    /**
     * Returns whether the PIN has been set
     */
    public boolean isPinSetup()
    {
        return mPrefsController.hasPref(PIN_PREFERENCE);
    }

    /**
     * Sets a new PIN
     *
     * @param pin - A String representation of the new PIN
     */
    public void setPin(String pin)
    {
        mPrefsController.setPrefString(PIN_PREFERENCE, pin);
    }

    /**
     * Returns the current PIN as a String
     */
    private String getPin()
    {
        return mPrefsController.getPrefString(PIN_PREFERENCE, PIN_DEFAULT);
    }

    /**
     * Tests the given pin against the one stored
     *
     * @param pin - A String representation of the PIN being entered.
     *
     * @return - "true"/"false", or the upgrade key if no 6 digit PIN is stored
     */
    public String testPin(String pin)
    {
        if( getPin() != null && getPin().length() == 6)
            return String.valueOf(getPin().equals(pin));
        else
            return SECURITY_UPGRADE_KEY; //No valid 6 digit PIN stored, a security upgrade is required
    }
}
