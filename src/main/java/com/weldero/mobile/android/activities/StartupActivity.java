/*
 * Runs the app's startup sequence: a splash screen, then a start screen with a loading spinner, an
 * optional location permission request and a session check. If the session is valid it goes on to
 * the next page; otherwise it picks a sign-in screen from the saved server address and the
 * session's login type. Each sign-in, settings, server, wipe and PIN screen is started for a
 * result, and onActivityResult routes the outcome to the next step. After sign-in, three
 * independent loads (MDM policy, app list, notifications) each set a completion flag and call
 * showNextPage, which acts only once all three flags are set. It then may require PIN setup and
 * ends in finishStartup, which either opens the base activity or returns a result to a file-launch
 * caller.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.AutoLogoutController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsRefreshController;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.UserDataModel;
import com.weldero.mobile.android.services.OnWipeFromRecentService;

import org.apache.cordova.device.Device;

public class StartupActivity extends Activity {

    private static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * Compared with the error string that UserProfileController passes to onError in
     * getUserProfile; a match opens the concurrent session screen instead of the error view.
     */
    public static final String CONCURRENT_SESSION_ERROR = "concurrentSessionError";
    /**
     * Each request code is passed to startActivityForResult and matched in onActivityResult, so
     * the values must stay distinct; SETTINGS_SCREEN and SERVER_SCREEN share one branch there.
     */
    public static final int APP_WIPE_REQUEST = 3;
    public static final int NORMAL_LOGIN = 10;
    public static final int OTDS_LOGIN = 20;
    public static final int OFFLINE_LOGIN = 30;
    public static final int SETTINGS_SCREEN = 40;
    public static final int PIN_SETUP_SCREEN = 50;
    public static final int SERVER_SCREEN = 60;

    /**
     * Kept in a field so the remote wipe dialog's own button listener can dismiss it.
     */
    private AlertDialog mDialog;
    /**
     * Taken from the launching intent's extras; finishStartup forwards both to the base activity,
     * and launchRequestedApp clears them after use.
     */
    private String mLaunchApp = null;
    private Bundle mLaunchBundle = null;
    /**
     * True only when the extras carry a "sender" of "fileReceiver"; finishStartup then sets
     * RESULT_OK and finishes instead of starting the base activity.
     */
    private boolean mFileLaunch = false;

    /**
     * These stay null until initControls runs after the splash delay, and checkSession and
     * showErrorMessage dereference them, so neither may run before initControls.
     */
    private ImageButton mSettingsButton = null;
    private ProgressBar mLoadingSpinner = null;
    private Button mRetryButton = null;
    private TextView mErrorText = null;

    /**
     * Holds a profile that belongs to a different user while WipeActivity runs; it is stored only
     * if that activity returns RESULT_OK.
     */
    private UserDataModel mUserProfile = null;
    /**
     * Gate flags for showNextPage. Each is set by its own load callback and reset at the start of
     * doPostSignInActions; all three are set at once when checkSession finds a valid session.
     */
    private boolean mMdmRequestComplete = false;
    private boolean mAppListRequestComplete = false;
    private boolean mNotificationCacheLoaded = false;

    private PinController mPinController = new PinController();
    private OtdsController mOtdsController = new OtdsController();

    // Core Components
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;
    private SessionController mSessionController = AWContainerApp.mSessionController;
    private MdmPolicyDataModel mMdmPolicyDataModel = AWContainerApp.mMdmPolicyDataModel;
    private MDMPolicyController mMdmPolicyController = AWContainerApp.mMdmPolicyController;
    private AppConfig mAppConfig = AWContainerApp.appConfig;
    private LocationController mLocationController = AWContainerApp.mLocationController;
    private AppListController mAppListController = AWContainerApp.mAppListController;
    private NotificationsController mNotificationsController = AWContainerApp.mNotificationsController;
    private LauncherController mLauncher = AWContainerApp.mLauncher;

    /**
     * Used only for the manufacturer and model in the login audit message.
     */
    private Device mDevice = new Device();

    /**
     * The value computed by calculateSignInScreen and mapped to a navigation step by
     * showSignInScreen; UNDETERMINED ends in the error view.
     */
    public enum SignInScreen {
        SERVER,
        LEGACY,
        OTDS,
        OFFLINE,
        ANONYMOUS,
        OAUTH,
        UNDETERMINED
    }

    /**
     * Used only to read the server address passed to WipeActivity.
     */
    ServerController mServerController = new ServerController();

    /**
     * Reads the launch extras and shows the splash layout; the start screen, the control setup and
     * the permission check wait 800 ms on a Handler bound to the main thread's looper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock to portrait when rotation is not allowed for this device type
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!mAppConfig.getAllowRotationTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (!mAppConfig.getAllowRotationPhone()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The extras are read now because finishStartup needs them after all the asynchronous
        // sign-in steps.
        Intent intent = getIntent();
        mLaunchApp = intent.getStringExtra("launch_app_name");
        mLaunchBundle = intent.getBundleExtra("notify_bundle");
        Bundle launchExtras = getIntent().getExtras();
        // The null checks come before equals, so missing extras or a missing sender leave
        // mFileLaunch false.
        if (launchExtras != null && launchExtras.getString("sender") != null && launchExtras.getString("sender").equals("fileReceiver"))
            mFileLaunch = true;
        else
            mFileLaunch = false;

        setContentView(R.layout.splash);

        final Activity activity = this;


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // initControls must follow this setContentView because it looks up views that
                // exist only in start_screen.
                setContentView(R.layout.start_screen);
                initControls();
                // With permission already granted, location starts directly; otherwise the user's
                // answer arrives in onRequestPermissionsResult.
                if (mLocationController.hasPermissions(LocationController.PERMISSIONS, activity)) {
                    getLocation();
                } else {
                    mLocationController.requestPermissions(LocationController.PERMISSIONS, activity);
                }
            }

        }, 800);
    }

    /**
     * Ignores the request code and the grant results; getLocation re-checks permissions itself, so
     * a denial still proceeds to checkSession, just without location monitoring.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        getLocation();
    }

    /**
     * Both branches end in checkSession; with permission, checkSession waits until
     * LocationController reports completion through its callback.
     */
    private void getLocation() {
        if (mLocationController.hasPermissions(LocationController.PERMISSIONS, this)) {
            mLocationController.startMonitoring(this, new LocationController.LocationPermissionCallback() {
                @Override
                public void onComplete() {
                    checkSession();
                }
            });
        } else {
            checkSession();
        }
    }

    /**
     * Called both from the splash runnable and from showNextPage after start_screen is set again;
     * the views must be found again because setContentView replaces the whole hierarchy.
     */
    public void initControls() {

        AWContainerApp.setBackgroundGradient(this.findViewById(R.id.start_screen));

        // load views
        mSettingsButton = (ImageButton) findViewById(R.id.login_settings);
        mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        mErrorText = (TextView) findViewById(R.id.error_text);

        // SETUP BUTTONS
        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToSettingsPage();
            }

        });
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry restarts from the session check, so it also re-reads the remote wipe flag
                // and the login type.
                checkSession();
            }

        });
    }

    /**
     * The reverse of the view state that checkSession sets: the spinner hides, and the settings
     * button, retry button and error text appear.
     */
    private void showErrorMessage() {
        mSettingsButton.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.VISIBLE);
        mLoadingSpinner.setVisibility(View.GONE);
    }

    /**
     * On confirm, the flag is cleared again and checkSession runs once more; with the flag gone,
     * it now takes the session or sign-in branch.
     */
    private void postRemoteWipeDialog() {
        AlertDialog.Builder dialog = AlertDialogHelper.create(this);
        dialog.setMessage(R.string.wipe_complete_notice).setPositiveButton(R.string.wipe_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
                mPrefsController.clearPref("didRemoteWipe");
                checkSession();
            }
        });
        mDialog = dialog.create();
        mDialog.show();
    }

    /**
     * Resets the screen to its loading state, then chooses one of three paths. Example: with
     * didRemoteWipe true, only the dialog appears. With a valid session, the three flags are set
     * so showNextPage passes its gate without any load. Otherwise the sign-in path starts.
     */
    private void checkSession() {
        mSettingsButton.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        if (mPrefsController.getPrefBoolean("didRemoteWipe", false)) {
            // The flag is cleared before the dialog appears, so a later checkSession will not show
            // it again even if this dialog is never confirmed.
            mPrefsController.clearPref("didRemoteWipe");
            postRemoteWipeDialog();
        } else if (mSessionController.isSessionValid()) {
            // session already valid, so move to homescreen
            mAppListRequestComplete = true;
            mMdmRequestComplete = true;
            mNotificationCacheLoaded = true;
            showNextPage();
        } else {
            // need to log in
            getSigninUrl();
            SessionController.getInstance().updateGatewayVersion();
        }
    }

    /**
     * Without a saved "ServerAddress", opens the server page. With a network connection, it first
     * requests the OTDS login URL and then chooses the screen whether that request succeeds or
     * fails.
     */
    private void getSigninUrl() {

        if (mPrefsController.hasPref("ServerAddress") == true) {

            if (mSessionController.testNetworkConnection(this)) {
                mOtdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
                    @Override
                    public void onRequestComplete() {
                        showSignInScreen(calculateSignInScreen());
                    }

                    @Override
                    public void onRequestError() {
                        showSignInScreen(calculateSignInScreen());
                    }
                });
            } else {
                // Forcing the login type to "offline" makes calculateSignInScreen return OFFLINE
                // or UNDETERMINED.
                mSessionController.setLoginType("offline");
                showSignInScreen(calculateSignInScreen());
            }
        } else {
            goToServerPage();
        }
    }

    /**
     * Order matters: the server check comes first, and "anonymous" is tested before the offline
     * case, so an anonymous login is never sent to the PIN screen even when isWorkingOffline is
     * true. The literals are on the left of equals, so a null login type matches nothing and
     * yields UNDETERMINED.
     */
    public SignInScreen calculateSignInScreen() {
        DebugLog.d(TAG, "Using " + mSessionController.getLoginType() + " login");
        if (!mPrefsController.hasPref("ServerAddress")) {
            return SignInScreen.SERVER;
        } else if ("anonymous".equals(mSessionController.getLoginType())) {
            return SignInScreen.ANONYMOUS;
        } else if ("offline".equals(mSessionController.getLoginType()) ||
                mSessionController.isWorkingOffline()) {
            // Offline sign-in needs both an MDM policy that permits offline access and a PIN
            // already set; otherwise the result is UNDETERMINED, which leads to the error view.
            if (offlineAvailable())
                return SignInScreen.OFFLINE;
            else
                return SignInScreen.UNDETERMINED;
        } else if ("normal".equals(mSessionController.getLoginType())) {
            return SignInScreen.LEGACY;
        } else if ("otds".equals(mSessionController.getLoginType())) {
            return SignInScreen.OTDS;
        } else if ("oauth2".equals(mSessionController.getLoginType())) {
            return SignInScreen.OAUTH;
        }
        return SignInScreen.UNDETERMINED;
    }

    /**
     * OAUTH does not open a screen directly: tryAutoAuthenticate first tries a refresh and falls
     * back to the OTDS web view.
     */
    private void showSignInScreen(SignInScreen signInScreen) {
        if (SignInScreen.SERVER.equals(signInScreen)) {
            goToServerPage();
        } else if (SignInScreen.ANONYMOUS.equals(signInScreen)) {
            doAnonymousSignIn();
        } else if (SignInScreen.LEGACY.equals(signInScreen)) {
            goToSignInScreen();
        } else if (SignInScreen.OTDS.equals(signInScreen)) {
            goToOtdsSigninScreen();
        } else if (SignInScreen.OAUTH.equals(signInScreen)) {
            tryAutoAuthenticate();
        } else if (SignInScreen.OFFLINE.equals(signInScreen)) {
            goToPinSigninScreen();
        } else {
            showErrorMessage();
        }
    }

    /**
     * The goTo methods below each start a child activity with its own request code, and its result
     * comes back through onActivityResult.
     */
    private void goToSettingsPage() {

        Intent intent = new Intent(StartupActivity.this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_SCREEN, null);
    }

    private void goToServerPage() {

        Intent intent = new Intent(StartupActivity.this, ServerActivity.class);
        startActivityForResult(intent, SERVER_SCREEN, null);
    }

    private void goToSignInScreen() {

        Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
        startActivityForResult(intent, NORMAL_LOGIN, null);
    }

    private void goToOtdsSigninScreen() {
        mSessionController.clearCookies();
        Intent intent = new Intent(StartupActivity.this, OtdsWebViewActivity.class);
        startActivityForResult(intent, OTDS_LOGIN, null);
    }

    private void goToPinSigninScreen() {
        Intent intent = new Intent(StartupActivity.this, PinSignInActivity.class);
        startActivityForResult(intent, OFFLINE_LOGIN, null);
    }

    /**
     * Built with the application context; onActivityResult calls finishStartup for this request
     * code whatever result comes back.
     */
    private void goToPinSetupScreen() {
        Intent intent = new Intent(AWContainerApp.Application, PinSetupActivity.class);
        startActivityForResult(intent, PIN_SETUP_SCREEN, null);
    }

    /**
     * Started without a result. The continuation is a callback placed in a static field of
     * ConcurrentSessionActivity, which resumes the flow at getUserProfile.
     */
    private void goToConcurrentSessionScreen() {
        ConcurrentSessionActivity.mConcurrentTaskCallback = new ConcurrentSessionActivity.ConcurrentSessionTaskCallback() {
            @Override
            public void onContinue() {
                getUserProfile();
            }
        };
        Intent intent = new Intent(this, ConcurrentSessionActivity.class);
        startActivity(intent);
    }


    /**
     * Wipe and PIN setup results are handled first. Otherwise a cancel from the offline PIN screen
     * shows the error view, and any other cancel restarts checkSession. Example: OTDS_LOGIN with
     * RESULT_OK and login type "otds" signs in with the ticket; the same result with "oauth2"
     * fetches the profile; with any other type it falls to the final branch and shows the error
     * view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == APP_WIPE_REQUEST) {
            // RESULT_OK means the user accepted the wipe, so the profile held in mUserProfile is
            // stored and sign-in completes; any other result logs out and chooses a sign-in screen
            // again.
            if (resultCode == RESULT_OK) {
                storeUserData(mUserProfile);
                doPostSignInActions();
            } else {
                mSessionController.clearSession();
                mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
                showSignInScreen(calculateSignInScreen());
            }
        } else if (requestCode == PIN_SETUP_SCREEN) {
            finishStartup();
        } else {
            if (requestCode == OFFLINE_LOGIN && resultCode == RESULT_CANCELED) {
                showErrorMessage();
            } else if (resultCode == RESULT_CANCELED) {
                checkSession();
            } else if (requestCode == OTDS_LOGIN
                    && "otds".equals(mSessionController.getLoginType())) {
                signInWithOTDSTicket();
            } else if (requestCode == OTDS_LOGIN
                    && "oauth2".equals(mSessionController.getLoginType())) {
                getUserProfile();
            } else if (requestCode == NORMAL_LOGIN) {
                getUserProfile();
            } else if (requestCode == OFFLINE_LOGIN) {
                offlineStartup();
            } else if (requestCode == SETTINGS_SCREEN || requestCode == SERVER_SCREEN) {
                getSigninUrl();
                SessionController.getInstance().updateGatewayVersion();
            } else {
                showErrorMessage();
            }
        }
    }

    /**
     * Both failure paths, refresh impossible or refresh error, fall back to the OTDS web sign-in,
     * whose result returns under OTDS_LOGIN.
     */
    private void tryAutoAuthenticate() {
        OtdsRefreshController otdsRefreshController = new OtdsRefreshController();
        if (otdsRefreshController.canAutoAuthenticate()) {
            otdsRefreshController.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
                @Override
                public void onRefreshComplete() {
                    getUserProfile();
                }
                @Override
                public void onRefreshError(String error) {
                    goToOtdsSigninScreen();
                }
            });
        } else {
            goToOtdsSigninScreen();
        }
    }

    private void signInWithOTDSTicket() {

        // The null username and password leave only the login type and the session's stored state
        // to authenticate with; success moves on to the profile request.
        mSessionController.doLogin(null, null, mSessionController.getLoginType(),
                new SessionController.NormalLoginCompleteCallback() {

                    @Override
                    public void onSuccess() {
                        getUserProfile();
                    }

                    @Override
                    public void onError(String error) {
                        DebugLog.e(TAG, "Sign in with OTDS Ticket failed");
                        showErrorMessage();

                    }
                });

    }

    /**
     * The profile is compared with the stored username. A different user is held in mUserProfile
     * and sent to WipeActivity; the same user is stored and the post-sign-in steps start.
     */
    private void getUserProfile() {
        // request user details.
        final UserProfileController userProfileController = new UserProfileController();

        userProfileController.requestUserProfile(userProfileController.getUserProfileUrl(), new UserProfileController.UserProfileControllerCallback() {
            @Override
            public void onSuccess(UserDataModel responseUserData) {
                if (userProfileController.isDifferentUsername(mSessionController.getUsername(), responseUserData)) {
                    DebugLog.d(TAG, "Username is different");
                    mUserProfile = responseUserData;
                    displayWipeDialog(responseUserData);
                } else {
                    storeUserData(responseUserData);
                    doPostSignInActions();
                }
            }

            @Override
            public void onError(String error) {
                if (error.equals(CONCURRENT_SESSION_ERROR)) {
                    goToConcurrentSessionScreen();
                } else {
                    // Signed out first, so retry signs in again and the profile is checked before use.
                    mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
                    showErrorMessage();
                }
                DebugLog.e(TAG, error);
            }
        });
    }

    /**
     * Publishes the profile globally, stores the username in the session and saves the first name
     * as a preference.
     */
    private void storeUserData(UserDataModel userData) {
        AWContainerApp.mUserData = userData;
        // userData must not be null.
        mSessionController.setUsername(userData.userName);
        // grab firstname and store for later
        mPrefsController.setPrefString("firstName", userData.firstName);
    }

    /**
     * Passes the server address and all current session tokens and expiry to WipeActivity;
     * "previousUserName" carries the userName of the profile just received. The outcome returns as
     * APP_WIPE_REQUEST.
     */
    private void displayWipeDialog(UserDataModel userData) {
        Intent intent = new Intent(StartupActivity.this, WipeActivity.class);
        intent.putExtra("wipeTrigger", "newuser");
        intent.putExtra("serverAddress", mServerController.getServer());
        intent.putExtra("otagtoken", mSessionController.getOtagToken());
        intent.putExtra("otdsticket", mSessionController.getOtdsTicket());
        intent.putExtra("oauthtoken", mSessionController.getAccessToken());
        intent.putExtra("oauthtokentype", mSessionController.getTokenType());
        intent.putExtra("oauthrefreshtoken", mSessionController.getRefreshToken());
        intent.putExtra("sessionexpiry", mSessionController.getSessionExpiry());
        intent.putExtra("previousUserName", userData.userName);
        startActivityForResult(intent, APP_WIPE_REQUEST);
    }

    /**
     * Loads only cached data: the cached app list, then the installed app list, then
     * notifications, and finishStartup runs whether notifications load or fail. It bypasses the
     * gate flags and showNextPage, so none of the PIN checks run on this path.
     */
    private void offlineStartup() {
        mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                // The controller's callback is cleared before useInstalledAppList.
                mAppListController.setCallback(null);
                mAppListController.useInstalledAppList();
                mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
                    @Override
                    public void onComplete() {
                        finishStartup();
                    }

                    @Override
                    public void onError() {
                        finishStartup();
                    }
                });
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });
    }

    /**
     * Anonymous sign-in has no credential step; pinRequiresSetup and the offline PIN check in
     * showNextPage both skip the anonymous login type.
     */
    private void doAnonymousSignIn() {
        doPostSignInActions();
    }

    /**
     * Starts three loads that run at the same time; each success sets its flag and calls
     * showNextPage, and only the call that finds all three set proceeds. An MDM or app list error
     * shows the error view and leaves its flag false, so the gate stays closed until a retry.
     */
    private void doPostSignInActions() {
        // A later round (after an invalid session or a retry) waits for its own three loads.
        mMdmRequestComplete = false;
        mAppListRequestComplete = false;
        mNotificationCacheLoaded = false;

        // Starts OnWipeFromRecentService before the session's sign-in completion steps run.
        startService(new Intent(getBaseContext(), OnWipeFromRecentService.class));

        mSessionController.completeSigninProcess();

        mSessionController.sendClientProfile();

        // start auto logout timer
        AutoLogoutController autoLogoutController = new AutoLogoutController();

        // initiate mdm
        mMdmPolicyController.doUpdate(new MDMPolicyController.MDMUpdateCallback() {
            @Override
            public void onSuccess() {
                mMdmRequestComplete = true;
                showNextPage();
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });

        //start request for applist
        beginAppListCollection();

        //start request for notifications
        beginNotificationListCollection();

        // fire user login event to audit log
        performLoginSuccessAudit();

        // A token refresh is requested only when no cloud push key is stored on the device data.
        if (!isFCMToken())
            AWContainerApp.Application.refreshGCMToken();
    }

    /**
     * True unless StringUtil.isNullEmptyOrNullValue reports the stored cloudPushKey as absent.
     */
    private boolean isFCMToken() {
        return !(StringUtil.isNullEmptyOrNullValue(AWContainerApp.mDeviceData.cloudPushKey));
    }

    /**
     * The two requests run in sequence: the cached list first, then the gateway list. The flag is
     * set only after the gateway list loads, followed by component updates and then the gate
     * check; a failure in either step shows the error view.
     */
    private void beginAppListCollection() {
        mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
                    @Override
                    public void onLoaded() {
                        mAppListRequestComplete = true;
                        // install components
                        ComponentInstallController componentInstallController = new ComponentInstallController();
                        componentInstallController.updateComponents();
                        showNextPage();
                    }

                    @Override
                    public void onError() {
                        showErrorMessage();
                    }
                });
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });
    }

    /**
     * Both outcomes set the flag, so a notification failure never holds up startup.
     */
    private void beginNotificationListCollection() {
        mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                mNotificationCacheLoaded = true;
                showNextPage();
            }

            @Override
            public void onError() {
                mNotificationCacheLoaded = true;
                showNextPage();
            }
        });
    }

    private boolean allRequestsComplete() {
        return (mAppListRequestComplete && mMdmRequestComplete && mNotificationCacheLoaded);
    }

    /**
     * Example: with MDM done and the app list done but notifications pending, the first two calls
     * return here and the third continues. If the session is valid, a required PIN setup comes
     * first; otherwise, when the policy permits offline access and the login is not anonymous, a
     * stored PIN is checked before finishing. An invalid session rebuilds the start screen and
     * begins sign-in again.
     */
    private void showNextPage() {
        if (!allRequestsComplete()) return;

        if (mSessionController.isSessionValid()) {
            // pin requires setup, so go to PIN setup
            if (pinRequiresSetup()) {
                goToPinSetupScreen();
            } else {
                // ensure there is an offline PIN set before proceeding to home page
                if (mMdmPolicyDataModel.offlineAccessPermitted && !"anonymous".equals(mSessionController.getLoginType())) {
                    // mdm policy requires that offline sign in is allowed, so check that pin is present before moving to homescreen
                    // Check if a pin is already set
                    String pin = mPrefsController.getPrefString("encryptedPIN", "not_set");
                    // With no stored preference, the default "not_set" has 7 characters, so the
                    // security alert is shown.
                    if (pin == null || pin.length() != 6) {
                        showNewPINSetupSecurityUpdateAlert();
                    } else {
                        finishStartup();
                    }
                } else {
                    finishStartup();
                }
            }

        } else {
            // need to log in
            setContentView(R.layout.start_screen);
            initControls();
            getSigninUrl();
            SessionController.getInstance().updateGatewayVersion();
        }
    }

    /**
     * The dialog is built on this activity with strings from the application context; its only
     * button opens PIN setup, whose result leads to finishStartup.
     */
    private void showNewPINSetupSecurityUpdateAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Context c = AWContainerApp.Application.getApplicationContext();
        builder.setTitle(c.getString(R.string.concurrent_session_set_offline_pin_security));

        builder.setPositiveButton(c.getString(R.string.error_dialog_dismiss),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        goToPinSetupScreen();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A file launch just returns RESULT_OK to its caller. Otherwise the base activity starts,
     * carrying the launch extras only when both are present (the notification is marked read
     * first), and the requested app is launched directly unless in single-app mode. The activity
     * finishes in every case.
     */
    private void finishStartup() {
        // natural transitions to apps screen
        if (mFileLaunch) {
            mFileLaunch = false;
            setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent(this, AWContainerApp.Application.getBaseActivityClass());
            if (mLaunchApp != null && mLaunchBundle != null) {
                markAsRead(mLaunchBundle);
                intent.putExtra("launch_app_name", mLaunchApp);
                intent.putExtra("notify_bundle", mLaunchBundle);
            }
            startActivity(intent);
            if (mLaunchApp != null && !mAppConfig.isInSingleAppMode()) {
                launchRequestedApp();
            }
        }
        finish();
    }

    /**
     * Passes the bundle only when one exists, then clears both fields so a second call does
     * nothing.
     */
    public void launchRequestedApp() {
        if (mLaunchApp != null) {
            if (mLaunchBundle != null) {
                markAsRead(mLaunchBundle);
                mLauncher.launchApp(this, mLaunchApp, mLaunchBundle, null);
            } else {
                mLauncher.launchApp(this, mLaunchApp, null, null);
            }
            mLaunchApp = null;
            mLaunchBundle = null;
        }
    }

    /**
     * Rebuilds the notification from the bundle, marks it read, records it as an event and adds
     * its sequence number to the controller's list.
     */
    private void markAsRead(Bundle bundle) {
        NotificationDataModel notification = new NotificationDataModel(bundle);
        notification.read = true;
        mNotificationsController.addEvent(notification, true);
        mNotificationsController.addGCMSeqNoToList(notification.seqNo);
    }

    /**
     * pinRequiresSetup and offlineAvailable differ only in isPinSetup: with offline access
     * permitted, exactly one of them is true; with it not permitted, both are false. Only
     * pinRequiresSetup exempts anonymous logins.
     */
    private boolean pinRequiresSetup() {
        if ("anonymous".equals(mSessionController.getLoginType())) return false;
        return mMdmPolicyDataModel.offlineAccessPermitted && !mPinController.isPinSetup();
    }

    private boolean offlineAvailable() {
        return mMdmPolicyDataModel.offlineAccessPermitted && mPinController.isPinSetup();
    }

    /**
     * Fires the userLogin audit event after successful login
     */
    private void performLoginSuccessAudit() {
        // The manufacturer and model are joined with one space; for example, "Maker" and "M1" give
        // "Maker M1", which is formatted into the audit_user_login string together with the
        // session username.
        String deviceInfo = mDevice.getManufacturer() + " " + mDevice.getModel();
        String auditMessage = String.format(getString(R.string.audit_user_login),
                mSessionController.getUsername(), deviceInfo);
        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogin,
                auditMessage, null, null);
    }
}
