package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

/**
 * Base screen for the "library" start page: the app library inside the shared frame. Its library
 * view is bound to the app list controller while the screen is started.
 */
public class LibraryActivity extends AWActivity {

    private static final String TAG = LibraryActivity.class.getSimpleName();

    private LibraryViewController mLibraryViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithAccessories(R.layout.activity_library, R.layout.frame_title_header);
        ((TextView) findViewById(R.id.frame_title)).setText(R.string.settings_start_page_library);

        mLibraryViewController = new LibraryViewController(this, findViewById(R.id.library_view));
        bindViewsToAppControllers();

        // StartupActivity has already opened the app named by a tapped notification on top of
        // this screen, so the library only brings that app's row into view.
        String launchAppName = getIntent().getStringExtra("launch_app_name");
        if (launchAppName != null) {
            mLibraryViewController.showApp(launchAppName);
        }
    }

    @Override
    protected void bindViewsToAppControllers() {
        AWContainerApp.mAppListController.bindToViewController(mLibraryViewController);
        // Fills the rows, with any change made while no view was bound.
        mLibraryViewController.refreshView();
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        AWContainerApp.mAppListController.releaseViewController(mLibraryViewController);
    }

    /** The library starts no activity for a result; results are only logged. */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d(TAG, "Activity result " + requestCode + ": " + resultCode);
    }
}
