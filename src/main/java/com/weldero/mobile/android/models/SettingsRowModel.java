package com.weldero.mobile.android.models;

import android.content.Intent;

/**
 * One row of the settings list: an identifier the screen acts on, the title shown, an optional
 * subtitle (e.g. the server url) and the screen the row opens.
 */
public class SettingsRowModel {

    private String mIdentifier;
    private String mTitle;
    private String mSubtitle = null;
    private Intent mIntent;

    public SettingsRowModel(String identifier, String title, Intent intent) {
        mIdentifier = identifier;
        mTitle = title;
        mIntent = intent;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Null when the row has no subtitle.
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
