package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.models.AppDataModel;

/**
 * Base screen in single-app mode. It opens the one app of the user's list (or the app named by
 * "launch_app_name", with the "notify_bundle" notification), installing or updating it first
 * when needed. Coming back from the app leaves an Open button to open it again.
 */
public class SingleAppStartActivity extends AWActivity {

    private static final String TAG = SingleAppStartActivity.class.getSimpleName();

    private String mAppName = null;
    private Bundle mNotifyBundle = null;
    private TextView mStatusText;
    private ProgressBar mProgress;
    private Button mOpenButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithAccessories(R.layout.activity_single_app, R.layout.frame_title_header);

        mStatusText = (TextView) findViewById(R.id.single_app_status);
        mProgress = (ProgressBar) findViewById(R.id.single_app_progress);
        mOpenButton = (Button) findViewById(R.id.single_app_open_button);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openApp();
            }
        });

        // StartupActivity does not open a notification's app in single-app mode, so it is done here.
        mAppName = getIntent().getStringExtra("launch_app_name");
        mNotifyBundle = getIntent().getBundleExtra("notify_bundle");
        if (mAppName == null && AWContainerApp.mAppsListData.size() > 0) {
            mAppName = AWContainerApp.mAppsListData.getByIndex(0).name;
        }

        AppDataModel app = mAppName != null ? AWContainerApp.mAppsListData.get(mAppName) : null;
        ((TextView) findViewById(R.id.frame_title)).setText(app != null && app.displayName != null ? app.displayName : mAppName);

        openApp();
    }

    /** This screen starts no activity for a result; results are only logged. */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d(TAG, "Activity result " + requestCode + ": " + resultCode);
    }

    /**
     * Opens the app when it is installed and current; otherwise installs it and opens it once the
     * install succeeded. The notification goes with the first opening only.
     */
    private void openApp() {
        AppDataModel app = mAppName != null ? AWContainerApp.mAppsListData.get(mAppName) : null;
        if (app == null) {
            showStatus(getString(R.string.single_app_none), false, false);
            return;
        }

        if ("installable".equals(app.installStatus) || "updatable".equals(app.installStatus)) {
            installApp(app);
            return;
        }

        showStatus(null, false, true);
        if (AWContainerApp.mLauncher.launchApp(this, mAppName, mNotifyBundle, null)) {
            mNotifyBundle = null;
        } else {
            showStatus(getString(R.string.notifications_app_not_installed), false, true);
        }
    }

    private void installApp(AppDataModel app) {
        showStatus(getString(R.string.single_app_installing), true, false);
        AppInstallController installController = new AppInstallController(this, app.name);
        installController.setCompleteCallback(new AppInstallController.InstallCompleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    openApp();
                } else {
                    showStatus(getString(R.string.single_app_install_failed), false, true);
                }
            }
        });
        installController.startInstall();
    }

    private void showStatus(String status, boolean busy, boolean canOpen) {
        mStatusText.setText(status);
        mStatusText.setVisibility(status != null ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        mOpenButton.setVisibility(canOpen ? View.VISIBLE : View.GONE);
    }
}
