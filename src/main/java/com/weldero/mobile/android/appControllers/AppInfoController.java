package com.weldero.mobile.android.appControllers;

/**
 * Kinds of rows shown on the app info screen.
 */
public class AppInfoController {

    /** APP rows show a name and version; LINK rows open their URL when tapped. */
    public enum AppInfoType {
        APP,
        LINK
    }
}
