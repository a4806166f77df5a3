/*
 * Keeps a list of app names, taken from the shared app data with hidden apps left out, plus a
 * per-app install percentage, and feeds them to a ListView through the inner adapter. Each row is
 * bound by bindRow, which reads the app's install status and progress to choose the status text,
 * the progress bar and which buttons show. refreshView rebuilds the whole list, while
 * configureItemView and updateInstallProgress rebind only the app's row when it is on screen. The
 * buttons start an install, launch the app, toggle its favourite state or start a delete whose
 * result comes back through the AsyncResponse callback.
 */
package com.weldero.mobile.android.viewControllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.AppDeleteController;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.models.AppDataModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app library (library view of activity_library): one row per app of the current list with
 * its name and state, and the install/update, open, favourite and delete buttons that apply to
 * it. AppListController reports list changes, install progress and per-app changes to it while
 * it is bound.
 */
public class LibraryViewController implements AppDeleteController.AsyncResponse {

    private static final String TAG = LibraryViewController.class.getSimpleName();

    private final AWActivity mActivity;
    private final ListView mListView;
    private final View mEmptyView;
    private final LibraryAdapter mAdapter = new LibraryAdapter();
    /**
     * Names of the listed apps in adapter order; a row's position indexes this list.
     */
    private final ArrayList<String> mAppNames = new ArrayList<String>();
    /** Install progress (0-100) of the apps being installed. */
    private final HashMap<String, Integer> mInstallProgress = new HashMap<String, Integer>();

    public LibraryViewController(AWActivity activity, View libraryView) {
        mActivity = activity;
        mListView = (ListView) libraryView.findViewById(R.id.library_list);
        mEmptyView = libraryView.findViewById(R.id.library_empty);
        mListView.setAdapter(mAdapter);
    }

    /** Rebuilds the rows from the current app list. */
    public void refreshView() {
        mAppNames.clear();
        for (String name : AWContainerApp.mAppsListData.keySet()) {
            AppDataModel app = AWContainerApp.mAppsListData.get(name);
            // Apps whose status is "hidden" get no row; all others are listed in the key set's
            // iteration order.
            if (!"hidden".equals(app.installStatus)) {
                mAppNames.add(name);
            }
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mAppNames.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows the row of one app again after its state changed. */
    public void configureItemView(String instanceId) {
        AppDataModel app = AWContainerApp.mAppsListData.get(instanceId);
        // An app that no longer exists or is no longer installing drops its stored percentage, so
        // bindRow stops treating it as installing.
        if (app == null || !app.installInProgress) {
            mInstallProgress.remove(instanceId);
        }
        // An app that has no row yet needs the full rebuild instead of a single-row rebind.
        if (!mAppNames.contains(instanceId)) {
            refreshView();
            return;
        }
        View row = findRow(instanceId);
        if (row != null) {
            bindRow(row, instanceId);
        }
    }

    /** @param percent 0-75 downloading, 75-95 unpacking, 100 done */
    public void updateInstallProgress(String instanceId, int percent) {
        // The percentage is stored even when the row is off screen, so getView shows it once the
        // row is scrolled in; for example 40 gives the installing status text with 40 and a bar at
        // 40.
        mInstallProgress.put(instanceId, percent);
        View row = findRow(instanceId);
        if (row != null) {
            bindRow(row, instanceId);
        }
    }

    /** Scrolls the library to the app's row, if it is listed. */
    public void showApp(String name) {
        // indexOf gives -1 for an app that is hidden or unknown, and then the list does not move.
        int position = mAppNames.indexOf(name);
        if (position >= 0) {
            mListView.setSelection(position);
        }
    }

    /** The deleted app leaves the favourites; the rows show its new state. */
    @Override
    public void handleDeletedAppAsyncTaskCallback(Boolean aBoolean) {
        DebugLog.d(TAG, "App deleted: " + aBoolean);
        // Order matters: the launcher's favourites are rebuilt first so the switcher refresh that
        // follows reads the rebuilt list, and only then are the library rows rebuilt.
        AWContainerApp.mLauncher.initAppList();
        refreshLauncher();
        refreshView();
    }

    private View findRow(String name) {
        // Only rows currently attached to the ListView are searched, matched by the name tag
        // bindRow sets; null means the row is off screen, and the adapter binds it later.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            if (name.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    private void refreshLauncher() {
        if (mActivity.mLaunchViewController != null) {
            mActivity.mLaunchViewController.refreshView();
        }
    }

    private void bindRow(View row, final String name) {
        final AppDataModel app = AWContainerApp.mAppsListData.get(name);
        // The tag is set before the null check so findRow can still locate the row of an app whose
        // data is gone.
        row.setTag(name);
        if (app == null) {
            return;
        }

        // For example "updatable" sets both flags, which shows install (labelled update), open,
        // favourite and delete; "installed" shows open, favourite and delete; "installable" shows
        // only install; any other status shows no button.
        boolean installed = "installed".equals(app.installStatus) || "updatable".equals(app.installStatus);
        boolean canInstall = "installable".equals(app.installStatus) || "updatable".equals(app.installStatus);
        Integer progress = mInstallProgress.get(name);
        // A stored percentage counts as installing even when the app's own flag is not set, so the
        // buttons hide as soon as progress is reported.
        boolean installing = app.installInProgress || progress != null;

        ((TextView) row.findViewById(R.id.library_row_name)).setText(app.displayName != null ? app.displayName : name);

        TextView status = (TextView) row.findViewById(R.id.library_row_status);
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.library_row_progress);
        if (installing) {
            // While the app's flag is set but no percentage has arrived, the row shows 0.
            int percent = progress != null ? progress : 0;
            status.setText(mActivity.getString(R.string.library_status_installing, percent));
            progressBar.setProgress(percent);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            status.setText(getStatusText(app));
            progressBar.setVisibility(View.GONE);
        }

        Button install = (Button) row.findViewById(R.id.library_row_install);
        install.setText("updatable".equals(app.installStatus) ? R.string.library_update : R.string.library_install);
        install.setVisibility(canInstall && !installing ? View.VISIBLE : View.GONE);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installApp(name);
            }
        });

        Button open = (Button) row.findViewById(R.id.library_row_open);
        open.setVisibility(installed && !installing ? View.VISIBLE : View.GONE);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.appLaunched(name);
            }
        });

        Button favourite = (Button) row.findViewById(R.id.library_row_favourite);
        favourite.setText(app.isFavourite ? R.string.library_unfavourite : R.string.library_favourite);
        favourite.setVisibility(installed && !installing ? View.VISIBLE : View.GONE);
        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice uses the app object read when the row was bound; here only the
                // switcher is refreshed, not this row.
                if (app.isFavourite) {
                    AWContainerApp.mAppListController.appDisfavoured(name);
                } else {
                    AWContainerApp.mAppListController.appFavoured(name);
                }
                refreshLauncher();
            }
        });

        Button delete = (Button) row.findViewById(R.id.library_row_delete);
        delete.setVisibility(installed && !installing ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This object is passed as the AsyncResponse whose
                // handleDeletedAppAsyncTaskCallback refreshes the views after the delete.
                new AppDeleteController(name, AWContainerApp.mAppListController, LibraryViewController.this);
            }
        });
    }

    private String getStatusText(AppDataModel app) {
        // A present version is appended after a space, for example the installed text followed by
        // " 1.2"; any status other than installed or updatable gets the installable text.
        String version = app.version != null ? " " + app.version : "";
        if ("installed".equals(app.installStatus)) {
            return mActivity.getString(R.string.library_status_installed) + version;
        } else if ("updatable".equals(app.installStatus)) {
            return mActivity.getString(R.string.library_status_updatable) + version;
        }
        return mActivity.getString(R.string.library_status_installable) + version;
    }

    private void installApp(String name) {
        new AppInstallController(mActivity, name).startInstall();
        // Rebinds the app's row right after the install starts so it reflects the new state.
        configureItemView(name);
    }

    private class LibraryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAppNames.size();
        }

        @Override
        public Object getItem(int position) {
            return AWContainerApp.mAppsListData.get(mAppNames.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across list rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are rebound in full, so every field bindRow sets is overwritten for
            // the new app.
            if (row == null) {
                row = LayoutInflater.from(mActivity).inflate(R.layout.library_row, parent, false);
            }
            bindRow(row, mAppNames.get(position));
            return row;
        }
    }
}
