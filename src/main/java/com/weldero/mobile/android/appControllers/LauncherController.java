package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher model: the favourite apps shown in the app switcher, in library order, and the
 * starting of an installed app in its own app view.
 */
public class LauncherController {

    private static final String TAG = LauncherController.class.getSimpleName();

    private static volatile LauncherController mInstance;

    private final ArrayList<String> mAppList = new ArrayList<String>();

    private LauncherController() {
    }

    public static LauncherController getInstance() {
        if (mInstance == null) {
            synchronized (LauncherController.class) {
                if (mInstance == null) {
                    mInstance = new LauncherController();
                }
            }
        }
        return mInstance;
    }

    /** Rebuilds the favourites from the installed apps of the current app list. */
    public void initAppList() {
        mAppList.clear();
        for (String name : AWContainerApp.mAppsListData.keySet()) {
            AppDataModel app = AWContainerApp.mAppsListData.get(name);
            if (app.isFavourite && isInstalled(app)) {
                mAppList.add(name);
            }
        }
    }

    public void addApp(String name) {
        if (!mAppList.contains(name)) {
            mAppList.add(name);
        }
    }

    public void removeApp(String name) {
        mAppList.remove(name);
    }

    /** Names of the favourite apps, in switcher order. */
    public List<String> getAppList() {
        return new ArrayList<String>(mAppList);
    }

    public void reset() {
        mAppList.clear();
    }

    /**
     * Opens an installed app in an app view. The notification the app is opened from, if any,
     * goes with it under "notify_bundle". Asking for the app already shown by the calling app view
     * hands the request to that view instead of stacking a second one.
     *
     * @param unused not read; every caller passes null
     * @return false when the app is not installed, so nothing was started
     */
    public boolean launchApp(Activity activity, String appName, Bundle notifyBundle, Object unused) {
        if (appName == null || !new File(AWContainerApp.mFileManager.getAppContentsFolderPath(appName)).isDirectory()) {
            DebugLog.d(TAG, "Cannot launch " + appName + ": not installed");
            return false;
        }

        Intent intent = new Intent(activity, AppViewActivity.class);
        intent.putExtra(AppViewActivity.APP_NAME, appName);
        if (notifyBundle != null) {
            intent.putExtra(AppViewActivity.NOTIFY_BUNDLE, notifyBundle);
        }
        if (activity instanceof AppViewActivity && appName.equals(((AppViewActivity) activity).getAppName())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        DebugLog.d(TAG, "Launching " + appName);
        activity.startActivity(intent);
        return true;
    }

    private boolean isInstalled(AppDataModel app) {
        return "installed".equals(app.installStatus) || "updatable".equals(app.installStatus);
    }
}
