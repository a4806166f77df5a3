/*
 * Fills the app switcher's list with one tappable text entry per name the launcher controller
 * returns, labelled with the app's display name, and shows the empty view when the list ends up
 * with no entries. The constructor finds both views in the given top view and builds the list
 * once. Later callers rebuild it through refreshView, which reads the launcher and the shared app
 * data again.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.models.AppDataModel;

/**
 * The top app switcher (app_switcher layout): one entry per favourite app of the launcher. A tap
 * hides the switcher and opens the app through AWActivity.appLaunched.
 */
public class LauncherViewController {

    private final AWActivity mActivity;
    private final LauncherController mLauncher;
    private final ViewGroup mAppListView;
    private final View mEmptyView;

    public LauncherViewController(AWActivity activity, ViewGroup topView, LauncherController launcher) {
        mActivity = activity;
        mLauncher = launcher;
        mAppListView = (ViewGroup) topView.findViewById(R.id.app_switcher_list);
        mEmptyView = topView.findViewById(R.id.app_switcher_empty);
        refreshView();
    }

    /** Rebuilds the entries from the launcher's current favourites. */
    public void refreshView() {
        // Clearing first makes each call a full rebuild, so repeated refreshes do not stack
        // duplicate entries.
        mAppListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (final String name : mLauncher.getAppList()) {
            AppDataModel app = AWContainerApp.mAppsListData.get(name);
            TextView item = (TextView) inflater.inflate(R.layout.app_switcher_item, mAppListView, false);
            // Falls back to the raw name when the app has no data entry or no display name, so an
            // entry is still shown for every name in the list.
            item.setText(app != null && app.displayName != null ? app.displayName : name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.appLaunched(name);
                }
            });
            mAppListView.addView(item);
        }

        mEmptyView.setVisibility(mAppListView.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
