/*
 * Reads and writes which start screen the app opens on, stored as a plain preference string
 * through the shared PrefsController; the enum options map to kPrefStartScreenLibrary and
 * kPrefStartScreenActivity.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

/**
 * Controller for getting/setting the start up page for the application
 *
 */
public class StartPageController
{
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    private String START_PAGE_KEY = "startScreen";

    public enum StartScreenOptions{LIBRARY, ACTIVITY}

    public String getStartPage()
    {
        // Falls back to the library value when nothing is stored, and returns null before
        // PrefsController.init.
        return mPrefsController.getPrefString(START_PAGE_KEY,
                PrefsController.kPrefStartScreenLibrary);
    }

    public void setStartScreen(StartScreenOptions newValue)
    {
        mPrefsController.setPrefString(START_PAGE_KEY, enumToString(newValue));
    }

    public String getScreenName(StartScreenOptions option)
    {
        return enumToString(option);
    }

    private String enumToString(StartScreenOptions screen)
    {
        // A null option throws NullPointerException here; no current enum value reaches the
        // default branch.
        switch (screen)
        {
            case LIBRARY:
                return PrefsController.kPrefStartScreenLibrary;
            case ACTIVITY:
                return PrefsController.kPrefStartScreenActivity;
            default:
                return PrefsController.kPrefStartScreenLibrary;
        }
    }
}
