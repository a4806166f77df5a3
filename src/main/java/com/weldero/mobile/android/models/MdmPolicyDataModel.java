package com.weldero.mobile.android.models;

/**
 * The device policy the gateway sets for this client (GET /v3/admin/mdmpolicy). One shared
 * instance; MDMPolicyController fills it and restores it from prefs on a cold start.
 */
public class MdmPolicyDataModel {

    private static final MdmPolicyDataModel mInstance = new MdmPolicyDataModel();

    /** Offline sign-in with the PIN is allowed. */
    public boolean offlineAccessPermitted = false;
    /** The refresh token may be kept across restarts for silent sign-in. */
    public boolean canStorePassword = false;
    /** Days a stored refresh token stays usable; 0 means no limit. */
    public int passwordExpiry = 0;

    private MdmPolicyDataModel() {
    }

    public static MdmPolicyDataModel getInstance() {
        return mInstance;
    }

    public void reset() {
        offlineAccessPermitted = false;
        canStorePassword = false;
        passwordExpiry = 0;
    }
}
