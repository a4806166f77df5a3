/*
 * Base activity that locks orientation on create and forwards any settings update found in the
 * launching intent. It builds the shared frame with a side navigation menu and a top app switcher,
 * and shows an offline banner. Between onResume and onPause it listens for local connection-status
 * broadcasts. On each such broadcast and on each resume it asks the session controller to test the
 * connection, unless a test is already running, and then animates the offline banner open or
 * closed. onActivityResult handles the authentication-refresh result first and then hands every
 * result to the subclass's activityResult. The controller fields stay null until a subclass calls
 * addLayoutWithAccessories, and appLaunched does nothing before that.
 */
package com.weldero.mobile.android.activities;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.SettingsUpdate;
import com.weldero.mobile.android.viewControllers.LauncherViewController;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.viewControllers.NavMenuViewController;

/**
 * Extends the idle-logout activity, so every subclass also gets its logout timer and warning
 * dialog.
 */
public abstract class AWActivity extends AutoLogoutActivity {

    /**
     * Set only by addLayoutWithAccessories; it stays null for subclasses that never call it.
     */
    public LayoutController mLayoutController = null;
    public NavMenuViewController mNavController = null;
    public LauncherViewController mLaunchViewController = null;
    private BroadcastReceiver mNetStatReceiver = null;
    /**
     * Blocks overlapping connection tests. It is set before a test starts and cleared in the
     * test's callback, so a broadcast that arrives mid-test is dropped.
     */
    private boolean testConnectionInProgress = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isTablet resource boolean chooses which of the two config rotation flags applies.
        boolean isTablet = (getResources().getBoolean(R.bool.isTablet));
        // check against the app config allow rotation value
        if (isTablet) {
            // When rotation is allowed, the orientation is left as declared; otherwise it is
            // forced to portrait.
            if (!AWContainerApp.appConfig.getAllowRotationTablet()) {
                // lock it to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else
        {
            if (!AWContainerApp.appConfig.getAllowRotationPhone()) {
                // lock it to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // If the intent carries a settings update, open the settings activity
        SettingsUpdate settingsUpdate = SettingsUpdate.getSettingsUpdate(getIntent());
        // The settings activity is started on top, and this activity still finishes its own
        // creation.
        if (settingsUpdate != null) {
            Intent launchSetIntent = new Intent(this, SettingsActivity.class);
            launchSetIntent.putExtra("settings.update", settingsUpdate);
            startActivity(launchSetIntent);
        }
    }

    protected void addLayoutWithAccessories(Integer contentLayoutResId, Integer headerLayoutResId) {
        addLayoutWithAccessories(R.layout.main_frame, contentLayoutResId, headerLayoutResId);
    }

    /**
     * The order matters: the side and top layouts must be loaded before the navigation and
     * launcher controllers are created, because they bind to getSideView and getTopView. A null
     * content or header id leaves that region empty.
     */
    protected void addLayoutWithAccessories(int mainLayoutResId, Integer contentLayoutResId, Integer headerLayoutResId) {
        // set container main layout as the parent
        mLayoutController = new LayoutController(this, mainLayoutResId);
        // set side view as navigation menu
        mLayoutController.loadSideLayout(R.layout.side_menu);
        // set top view as launcher menu
        mLayoutController.loadTopLayout(R.layout.app_switcher);
        // set the content view
        if (contentLayoutResId != null) {
            mLayoutController.loadContentLayout(contentLayoutResId);
        }
        if (headerLayoutResId != null) {
            mLayoutController.loadHeaderLayout(headerLayoutResId);
        }
        // set & bind navigation menu view controller to the side view
        mNavController = new NavMenuViewController(this, (ViewGroup) mLayoutController.getSideView());
        // set & bind the launcher view controller to top view
        mLaunchViewController = new LauncherViewController(this, (ViewGroup) mLayoutController.getTopView(), AWContainerApp.mLauncher);
    }

    public SessionController getSessionController() {
        return AWContainerApp.mSessionController;
    }

    /**
     * Does nothing if the current layout has no offline_indicator view. The banner height goes to
     * 96 when offline and 0 when online, set in layout pixels. For example, going offline with the
     * animation runs the height 0→96 over 200 ms.
     */
    public void indicateOffline(boolean offline, boolean animated) {
        View view = getOfflineIndicatorView();
        if (view != null) {
            final int offlineHeight = 96;
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            int newHeight = offline ? offlineHeight : 0;
            if (animated) {
                // The animation starts from the measured height, so it begins at the size
                // currently laid out and not at a fixed end.
                ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), newHeight);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        params.height = (Integer) valueAnimator.getAnimatedValue();
                        view.setLayoutParams(params);
                    }
                });
                animator.setDuration(200);
                animator.start();
            } else {
                params.height = newHeight;
                view.setLayoutParams(params);
            }
        }
    }

    public View getOfflineIndicatorView() {
        return findViewById(R.id.offline_indicator);
    }

    /**
     * Empty hook for subclasses; it is called on every onRestart.
     */
    protected void bindViewsToAppControllers() {

    }

    /**
     * Empty hook for subclasses; it is called on every onStop.
     */
    protected void releaseViewsFromAppControllers() {

    }

    /**
     * Collapses the top app switcher and, only after the transition finishes, launches
     * optionalActionClass if one is given. Without a layout controller nothing is launched.
     */
    public void appLaunched(final String optionalActionClass) {
        if (mLayoutController != null) {
            final AWActivity that = this;
            mLayoutController.hideTopView(new LayoutController.LayoutTransitionCallback() {
                @Override
                public void onTransitionComplete() {
                    if (optionalActionClass != null) {
                        AWContainerApp.mLauncher.launchApp(that, optionalActionClass, null, null);
                    }

                }
            });
        }
    }

    public void postErrorDialog(int nMsgId, Integer hNegativeButtonTextId, Integer nTitleId)
    {
        // A null button or title id falls back to the default dismiss and error-title strings; the
        // message id has no fallback.
        int negativeBtnTxtId = (hNegativeButtonTextId!=null ? hNegativeButtonTextId : R.string.error_dialog_dismiss);
        int titleId= nTitleId!=null?nTitleId:R.string.error_dialog_title;
        Resources res = getResources();
        postErrorDialog(res.getString(nMsgId), res.getString(negativeBtnTxtId), res.getString(titleId));
    }


    @Override
    public void onStop() {
        super.onStop();
        releaseViewsFromAppControllers(); // Make sure no app controllers are bound to a side menu view
    }

    @Override
    public void onRestart() {
        super.onRestart();
        bindViewsToAppControllers();  // Rebind app controllers to interface views
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is added on each resume and removed on each pause, so it only reacts while
        // in the foreground. The direct test picks up changes missed while paused.
        registerNetStatusReceiver();
        testConnectionChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterNetStatusReceiver();
    }

    /**
     * The only button is a negative button with a null listener, so tapping it just dismisses the
     * dialog.
     */
    public void postErrorDialog(String msg, String negativeButtonText, String title)
    {
        AlertDialog.Builder b = AlertDialogHelper.create(this);
        b.setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(negativeButtonText, null)
                .show();
    }

    /**
     * A new receiver is created on every registration and stored so that
     * unregisterNetStatusReceiver can remove that same instance.
     */
    private void registerNetStatusReceiver() {
        final LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getApplicationContext());
        mNetStatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                testConnectionChange();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.sessioncontroller.connectstatus");
        bcm.registerReceiver(mNetStatReceiver, intentFilter);
    }

    private void unregisterNetStatusReceiver() {
        if (mNetStatReceiver != null) {
            LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getApplicationContext());
            bcm.unregisterReceiver(mNetStatReceiver);
        }
        mNetStatReceiver = null;
    }

    private void testConnectionChange() {
        // Uses exact class comparison, so only the login and OTDS web view activities themselves
        // skip the test; their subclasses do not.
        if (getClass() != OtdsWebViewActivity.class && getClass() != LoginActivity.class) {
            if (!testConnectionInProgress) {
                testConnectionInProgress = true;
                final AWActivity that = this;
                // The callback refreshes the banner from isWorkingOffline and then clears the
                // flag. If the callback never runs, the flag stays true and later tests are
                // skipped.
                getSessionController().testConnectionChange(this, () -> {
                    that.indicateOffline(getSessionController().isWorkingOffline(), true);
                    that.testConnectionInProgress = false;
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2) // Authentication refresh request code
        {
            // On RESULT_OK the pending operation is replayed through the auth refresh callback
            // with the current session state; any other result code skips the replay.
            if(resultCode==RESULT_OK) {
                // Authentication was refreshed - re-attempt the operation
                getSessionController().getAuthRefreshCallback().onRefresh(getSessionController().getSessionState());
            }
        }
        // Every result reaches the subclass, including request code 2 after it has been handled
        // above.
        activityResult(requestCode, resultCode, data);
    }

    public abstract void activityResult(int requestCode, int resultCode, Intent data);

    public void clearTrayNotifications() {
        NotificationManager notificationManager =  (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels all notifications this app has posted.
        notificationManager.cancelAll();
    }

}
