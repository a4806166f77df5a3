package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.AppInfoController;

/**
 * One row of the app info screen: an app with its version, or a link with its URL.
 */
public class AppInfoRowModel {

    private AppInfoController.AppInfoType mAppInfoType;
    private String mAppDisplayName;
    private String mLink;

    /**
     * @param versionOrUrl the version for an APP row, the URL for a LINK row
     */
    public AppInfoRowModel(AppInfoController.AppInfoType appInfoType, String displayName, String versionOrUrl) {
        mAppInfoType = appInfoType;
        mAppDisplayName = displayName;
        mLink = versionOrUrl;
    }

    public AppInfoController.AppInfoType getAppInfoType() {
        return mAppInfoType;
    }

    public String getAppDisplayName() {
        return mAppDisplayName;
    }

    /** The URL of a LINK row, or the version of an APP row. */
    public String getLink() {
        return mLink;
    }
}
