/*
 * Serves as the process-wide Application subclass that builds the shared controllers and data
 * models and holds them in public static fields so other classes can reach them. onCreate sets
 * things up in a fixed order: preferences first, because restrictions, server setup and debug
 * logging read or write them, then controllers, app configuration, build-specific server defaults,
 * fresh models, and finally lifecycle and broadcast hooks. An inner lifecycle handler counts
 * resumed and paused activities to work out foreground state, which switches a network monitor on
 * and off. resetOnWipe reuses resetModels to rebuild state, and the GCM token helpers clear, store
 * and forward the push token.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SingleAppStartActivity;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.ComponentManager;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.helpers.DefaultSettingsHelper;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.models.AutoLogoutModel;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AWContainerApp extends Application {
    private static final String TAG = AWContainerApp.class.getSimpleName();

    /**
     * Created in registerBroadcastReceivers and kept in a field so the same instance is the one
     * registered with the local broadcast manager.
     */
    private BroadcastReceiver mLocalReceiver;
    // globals
    public static AWContainerApp Application;

    public static PrefsController mPrefsController;
    public static ClientDataModel mClientData;
    public static DeviceDataModel mDeviceData;
    public static ArrayList<DocumentPageModel> mDocumentPageModels;
    public static LauncherController mLauncher;

    // global controllers
    public static SessionController mSessionController;
    /**
     * Filled by saveCookie and copied into the WebView cookie store by updateWebViewCookies;
     * saving an existing key replaces its earlier value.
     */
    public static final HashMap<String,String> mCookieMap = new HashMap<String, String>();

    public static AutoLogoutModel mAutoLogoutModel;

    public static final AppConfig appConfig = new AppConfig();

    public static AppListController mAppListController;
    public static UserDataModel mUserData;
    public static AppListDataModel mAppsListData;
    public static AppListDataModel mComponentsListData;

    public static LocationController mLocationController;

    public static FileManager mFileManager;

    public static NotificationsListDataModel mNotificationsData;

    public static AuditRequestController mAuditRequestController;

    public static NotificationsController mNotificationsController;

    public static ComponentManager mComponentManager;

    public static OtdsLoginUrlModel mOtdsLoginUrlData;

    // network status helper
    public static NetworkStatusReceiver mNetworkStatusReceiver;

    public static MDMPolicyController mMdmPolicyController;
    public static MdmPolicyDataModel mMdmPolicyDataModel;

    /**
     * Set to each activity as it resumes and never cleared on pause or destroy, so it holds the
     * most recently resumed activity.
     */
    public Activity currentActivity;
    private LifeCycleHandler mLifeCycle;

    @Override
    public void onCreate() {
        super.onCreate();

        // keep this
        Application = this;
        mPrefsController = PrefsController.getInstance();
        // Preferences are initialised before AppRestrictions runs because the restrictions are
        // applied through this controller.
        mPrefsController.init(this);
        new AppRestrictions().consumeRestrictions(getApplicationContext(), mPrefsController);
        mSessionController = SessionController.getInstance();
        mAppListController = AppListController.getInstance();
        mLocationController = LocationController.getInstance();
        mAuditRequestController = AuditRequestController.getInstance();

        // app config
        appConfig.init(getApplicationContext(), getResources());
        appConfig.setApplicationId(getResources().getString(R.string.general_build_properties_application_id));

        // keep this
        mFileManager = FileManager.getInstance();
        // Needs appConfig initialised and mFileManager and mSessionController assigned, since it
        // may reset the file system and set the username; resetModels(false) follows so start-up
        // also begins with a new OTDS login URL model.
        configureApplicationBuild();

        //reset models on app start up
        resetModels(false);

        //other controllers
        mLauncher = LauncherController.getInstance();
        mNotificationsController = NotificationsController.getInstance();
        mComponentManager = ComponentManager.getInstance();
        mMdmPolicyController = MDMPolicyController.getInstance();
        // init is called right after getInstance, before anything else uses the policy controller.
        mMdmPolicyController.init();

        // isInForeground dereferences mLifeCycle, so it only works once this assignment has run.
        mLifeCycle = new LifeCycleHandler();
        registerActivityLifecycleCallbacks(mLifeCycle);
        registerBroadcastReceivers();

        // Reads mAuditRequestController and Application, both assigned earlier in this method, so
        // this call must stay after them.
        DebugLog.enableDebug(getApplicationContext(), appConfig);

        // Calls onPerformSync synchronously on this thread with null account, extras, authority
        // and provider, and a fresh SyncResult that is not read afterwards.
        new GooglePlayStoreSecurity(this, true).onPerformSync(null, null, null, null, new SyncResult());
    }

    /**
     * Does nothing unless the build is marked custom; then it may force the stored server to the
     * configured default and preset a username.
     */
    private void configureApplicationBuild() {
        //configure build
        final ServerController serverController = new ServerController();
        boolean isCustomBuild = appConfig.getIsCustomBuild();

        if (isCustomBuild) {
            // default server
            String defaultServer = appConfig.getDefaultServer();

            boolean setServer = DefaultSettingsHelper.shouldSetGatewayToDefault(defaultServer, serverController.getServer(), appConfig
                    .getAllowGatewayChange());

            if (setServer) {
                String server = serverController.getServer(defaultServer);

                // When the server from getServer(defaultServer) differs from the default ignoring
                // case, e.g. A versus B, prefs are cleared, files reset and the token refreshed;
                // setServer runs after the wipe, so the new value B is not erased by it.
                if (!server.equalsIgnoreCase(defaultServer)) {
                    mPrefsController.clearAllPrefs();
                    mFileManager.resetFileSystem();
                    refreshGCMToken();
                }

                //configure server
                serverController.setServer(defaultServer);
            }

            // default username
            String defaultUsername = appConfig.getDefaultUser();
            // An empty or null default leaves any stored username untouched.
            if (!StringUtil.isNullOrEmpty(defaultUsername)) {
                mSessionController.setUsername(defaultUsername);
            }
        }
    }

    /**
     * True when a default exists and either no current server is stored or changes are allowed;
     * e.g. default X, current empty, allow false gives true, while current Y with allow false
     * gives false.
     */
    protected boolean isGatewayUpdateRequired(String defaultServer, String currentServer, boolean allowServerChange) {
        return !StringUtil.isNullOrEmpty(defaultServer) && (StringUtil.isNullEmptyOrNullValue(currentServer) || allowServerChange);
    }

    /**
     * Replaces most models with new instances, but MdmPolicyDataModel comes back as its shared
     * singleton; keepOtdsModel true keeps the existing OTDS login URL model.
     */
    private void resetModels(boolean keepOtdsModel) {
        // app models
        mClientData = new ClientDataModel();
        mDeviceData = new DeviceDataModel();
        mUserData = new UserDataModel();

        mMdmPolicyDataModel = MdmPolicyDataModel.getInstance();

        // reset app lists on app start
        mAppsListData = new AppListDataModel();
        mComponentsListData = new AppListDataModel();

        // notifications model
        mNotificationsData = new NotificationsListDataModel();

        // reset otds data
        if (!keepOtdsModel) {
            mOtdsLoginUrlData = new OtdsLoginUrlModel();
        }

        // timeout model
        mAutoLogoutModel = new AutoLogoutModel();
    }

    /**
     * Delegates to the lifecycle handler, which also refreshes the session controller's foreground
     * flag as a side effect.
     */
    public boolean isInForeground() {
        return mLifeCycle.isApplicationInForeground();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplicationContext());

        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle data = intent.getExtras();

                // The filter below only admits this action; intents without extras are ignored,
                // and the sequence number is recorded after the event is added.
                if (data != null && action.equals("com.weldero.mobile.android.notification.received")) {
                    NotificationDataModel model = new NotificationDataModel(data);
                    mNotificationsController.addEvent(model, true);
                    mNotificationsController.addGCMSeqNoToList(model.seqNo);
                }
            }
        };
        IntentFilter filter =
                new IntentFilter("com.weldero.mobile.android.notification.received");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        bm.registerReceiver(mLocalReceiver, filter);
    }

    /**
     * Each controller is null-checked so this can be called before onCreate has created them.
     */
    public void cancelPendingRequests() {

        if (mNotificationsController != null) {
            mNotificationsController.cancelPendingRequests();
        }

        if (mSessionController != null) {
            mSessionController.cancelPendingRequests();
        }

        if (mAppListController != null) {
            mAppListController.cancelPendingRequests();
        }
    }

    public void resetOnWipe(final boolean keepOtdsModel) {

        // mUserData and mMdmPolicyDataModel are reset here before resetModels; since resetModels
        // swaps in a new UserDataModel but reuses the same policy singleton, this reset is what
        // clears the policy data.
        mAppListController.reset();
        mComponentManager.reset();
        mUserData.reset();
        mMdmPolicyDataModel.reset();
        mPrefsController.init(this);
        mLauncher.reset();

        //reset models on wipe
        resetModels(keepOtdsModel);

        //stop the polling timer
        mSessionController.stopNotificationPollTimer();
        mSessionController.resetFirstLogin();

        // Runs last, after the models holding the old token have been replaced.
        refreshGCMToken();
    }

    //stores a newly received GCM token
    public void receiveGCMToken(String token) {
        // Prefs
        mPrefsController.setPrefString("GcmToken", token);

        // Device Data Model
        mDeviceData.cloudPushKey = token;

        // The token is stored in prefs and the device model first, so the client profile sent next
        // carries it; when not signed in online it stays stored locally only.
        if (mSessionController.isSignedInOnline()) {
            mSessionController.sendClientProfile();
        }
    }

    /**
     * Clears the stored token, then deletes the Firebase instance id on a separate thread because
     * that call blocks; any failure is only logged.
     */
    public void refreshGCMToken() {
        DebugLog.d(TAG, "Clearing old GCM Token");
        //remove the old token pref
        mPrefsController.clearPref("GcmToken");

        Thread thread = new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (Exception ex) {
                DebugLog.d(TAG, "refreshGCMToken", ex);
            }
        });
        thread.start();
    }

    private void checkNetworkStatusImmediate() {
        // Sets the online flag from a direct test so it is current as soon as monitoring starts.
        boolean isOnline = mSessionController.testNetworkConnection(this);
        mSessionController.setOnline(isOnline);
    }

    /**
     * Disabling first keeps repeated resumes from leaving more than one receiver registered.
     */
    private void enableNetworkMonitor() {
        // clear previous if not empty
        disableNetworkMonitor();
        // enable network status receiver

        mNetworkStatusReceiver = new NetworkStatusReceiver();
        mNetworkStatusReceiver.enable(this);
        checkNetworkStatusImmediate();
    }

    private void disableNetworkMonitor() {
        if (mNetworkStatusReceiver != null) {
            mNetworkStatusReceiver.unregister(this);
            mNetworkStatusReceiver = null;
        }
    }

    /**
     * Single-app mode takes priority; otherwise a start page of "library" chooses LibraryActivity
     * and any other value, including null, chooses NotificationsActivity.
     */
    public Class getBaseActivityClass() {
        if (appConfig.isInSingleAppMode()) {
            return SingleAppStartActivity.class;
        }

        StartPageController startPageController = new StartPageController();
        String startPage = startPageController.getStartPage();

        if ("library".equals(startPage)) {
            return LibraryActivity.class;
        }

        return NotificationsActivity.class;
    }

    public boolean isTablet() {
        // The size bits are ordered small, normal, large, xlarge, so both large and xlarge screens
        // count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration
                .SCREENLAYOUT_SIZE_LARGE;
    }

    public static void saveCookie(String key, String value) {
        mCookieMap.put(key, value);
    }

    public static void updateWebViewCookies() {
        // For the webview
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted even when the map is empty and the method returns early.
        cookieManager.setAcceptCookie(true);

        if (mCookieMap == null || mCookieMap.size() <= 0) {
            return;
        }

        ServerController serverController = new ServerController();
        String server = serverController.getServer();

        for (Map.Entry<String, String> entry : mCookieMap.entrySet()) {
            // Each pair is written as "key=value" against the currently stored server.
            cookieManager.setCookie(server, entry.getKey() + "=" + entry.getValue());
        }
    }

    public static void setBackgroundGradient(View view) {
        int colors[] = {appConfig.getBackgroundStart(), appConfig.getBackgroundEnd()};
        // The view's background must already be a GradientDrawable, otherwise this cast throws
        // ClassCastException; colours run from start to end.
        GradientDrawable background = (GradientDrawable) view.getBackground();
        background.setColors(colors);
    }

    public static boolean isInstalled(String applicationName) {
        // The "installedApps" pref is a semicolon-separated list matched ignoring case, e.g.
        // "Mail;Docs" matches "docs"; an empty pref splits to one empty entry, which only matches
        // an empty name.
        String[] installedAppStrings = mPrefsController.getPrefString("installedApps", "").split(";");

        for (String installedApp : installedAppStrings) {
            if (installedApp.equalsIgnoreCase(applicationName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares counts of resumed and paused activities: A resumes (1,0) is foreground; switching
     * to B pauses A then resumes B (2,1), so the app stays foreground across the switch.
     */
    private class LifeCycleHandler implements Application.ActivityLifecycleCallbacks {
        private int resumed;
        private int paused;

        @Override
        public void onActivityResumed(Activity activity) {
            ++resumed;
            currentActivity = activity;

            // The monitor is rebuilt on every resume that leaves the app in the foreground.
            if (isApplicationInForeground()) {
                enableNetworkMonitor();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ++paused;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only a stop that leaves resumed no greater than paused turns the monitor off, so a
            // stop during an in-app switch keeps it running.
            if (!isApplicationInForeground()) {
                disableNetworkMonitor();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        public boolean isApplicationInForeground() {
            // Every check writes the result into the session controller, so callers also refresh
            // that shared flag.
            mSessionController.setClientInForeground(resumed > paused);
            return mSessionController.isClientInForeground();
        }
    }
}
