package com.weldero.mobile.android.models;

/**
 * Idle sign-out settings from the gateway (otag.session.autologouttime.flag / .interval). Off until
 * the gateway turns it on; the interval default keeps the warning timer's delay positive. While off
 * the interval reads 0, so coming back after a long absence does not sign off.
 */
public class AutoLogoutModel {

    private boolean mEnabled = false;
    /** Seconds of inactivity before sign-out. */
    private int mAutoLogoutTime = 1800;

    public int getAutoLogoutTime() {
        return mEnabled ? mAutoLogoutTime : 0;
    }

    public void setAutoLogoutTime(int seconds) {
        mAutoLogoutTime = seconds;
    }

    public boolean isAutoLogOutTimeEnabled() {
        return mEnabled;
    }

    public void setAutoLogOutTimeEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
