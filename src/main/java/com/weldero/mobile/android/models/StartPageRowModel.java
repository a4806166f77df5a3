package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StartPageController;

/**
 * One row of the start page list: the start screen it stands for, its title and whether it is the
 * current start page.
 */
public class StartPageRowModel {

    private StartPageController.StartScreenOptions mIdentifier;
    private String mTitle;
    private boolean mSelected;

    public StartPageRowModel(StartPageController.StartScreenOptions identifier, String title, boolean selected) {
        mIdentifier = identifier;
        mTitle = title;
        mSelected = selected;
    }

    public StartPageController.StartScreenOptions getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
