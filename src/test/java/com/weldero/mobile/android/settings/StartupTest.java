/*
 * Follows first launches of StartupActivity through the screens a user meets: a location
 * permission request, then server entry, then sign-in; managed server and user restrictions with a
 * wipe notice; and an offline error view after the session is lost while loading. Each test taps
 * through the UI, hands finished screens' results back with receiveResult as the system would, and
 * checks which screen starts next.
 */
package com.weldero.mobile.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.*;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.*;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.services.OnWipeFromRecentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import static android.app.Activity.RESULT_OK;
import static com.weldero.mobile.android.AWContainerApp.mPrefsController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** First start: splash, location, then the session check's routes. */
public class StartupTest extends ScreenTestBase {

    @Test
    public void firstStartAsksLocationThenServerThenSignIn() {
        AWContainerApp app = app();
        // Location permissions start denied with GPS on, so the start screen has to ask for them.
        shadowOf(app).denyPermissions(LocationController.PERMISSIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartupActivity start = show(StartupActivity.class);
        assertNull(start.findViewById(R.id.start_screen));
        idleUntil("location asked", () -> shadowOf(start).getLastRequestedPermission() != null);
        // Consumes the permission dialog's start so the next start checked is the server screen.
        shadowOf(app).getNextStartedActivity(); // the permission dialog
        shadowOf(app).grantPermissions(LocationController.PERMISSIONS);
        // An int[2] of zeros means both results are PERMISSION_GRANTED, whose value is 0.
        start.onRequestPermissionsResult(100, LocationController.PERMISSIONS, new int[2]);
        // Once granted, the app has registered for location updates.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        ServerActivity server = next(ServerActivity.class);
        type(server, R.id.server_edit_text, gateway.url());
        server.findViewById(R.id.server_save_button).performClick();
        // Saving a reachable gateway finishes the server screen with RESULT_OK, stores the address
        // and records a ServerChange audit naming it.
        idleUntil("server saved", server::isFinishing);
        assertEquals(RESULT_OK, shadowOf(server).getResultCode());
        assertEquals(gateway.url(), mPrefsController.getPrefString("ServerAddress", null));
        idleUntil("audit", () -> audited("ServerChange", gateway.url()));
        shadowOf(start).receiveResult(server.getIntent(), RESULT_OK, null);
        next(LoginActivity.class);
    }

    @Test
    public void managedServerAndUserWithWipeNoticeGoToSignIn() {
        // The managed restrictions are set before app() is called, and the wipe flag right after
        // it.
        Bundle managed = new Bundle();
        managed.putString("ServerAddress", gateway.url());
        managed.putString("Username", "bob");
        new ShadowRestrictionsManager().setApplicationRestrictions(managed);
        app();
        mPrefsController.setPrefBoolean("didRemoteWipe", true);
        show(StartupActivity.class);
        idleUntil("wipe notice", () -> dialog() != null);
        AlertDialog notice = dialog();
        assertEquals(app().getString(R.string.wipe_complete_notice), shadowOf(notice).getMessage().toString());
        // Confirming the notice clears the wipe flag and continues to sign-in with the managed
        // user name filled in.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(mPrefsController.getPrefBoolean("didRemoteWipe", false));
        LoginActivity login = next(LoginActivity.class);
        assertEquals("bob", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
    }

    /** Slip S2: the start screen inflated again (signed out while loading) must work offline. */
    @Test
    public void signedOutWhileLoadingThenOfflineShowsWorkingErrorView() {
        useGateway();
        StartupActivity start = show(StartupActivity.class);
        signIn(start, "alice");
        ConnectivityManager cm = network();
        // Keeps the current network so it can be restored, then removes it so the app finds itself
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // swiped from recents once the post-sign-in requests are sent (one main-thread task at a time)
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-thread tasks one at a time until a service start is seen, without consuming
        // it, within 15 seconds of wall time; when the looper is idle, yielding lets background
        // threads post their replies.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(app()).peekNextStartedService() == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.yield(); else looper.runOneTask();
        }
        // Removing the task here signs off while the post-sign-in loading is still under way.
        Robolectric.buildService(OnWipeFromRecentService.class).create().get().onTaskRemoved(null);

        idleUntil("error view", () -> start.findViewById(R.id.retry_button).isShown());
        start.findViewById(R.id.login_settings).performClick();
        next(SettingsActivity.class);
        // With the network back and the connectivity broadcast sent, retry reaches the sign-in
        // screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        start.findViewById(R.id.retry_button).performClick();
        next(LoginActivity.class);
    }
}
