/*
 * Exercises idle auto-logout, its countdown warning, sign-off when the app is swiped from recents,
 * and the audit controller, all against the stub gateway the base class runs. home replaces
 * fragments of the gateway settings before signing in, waits until the auto-logout model holds the
 * new interval, then builds the home screen from the very intent the sign-in started. away pauses
 * and stops a screen, moves the main looper's fake clock forward and resumes it, so the app
 * compares time away with the interval. assertSignedOff consumes the next started activity, so
 * each call expects one new start.
 */
package com.weldero.mobile.android.session;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.*;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.services.OnWipeFromRecentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.content.pm.ServiceInfo.FLAG_STOP_WITH_TASK;
import static com.weldero.mobile.android.AWContainerApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignOffTest extends SignInBase {

    /** Signs in with the given auto-logout settings and brings up the home screen. */
    private ActivityController<LibraryActivity> home(boolean on, int seconds) throws Exception {
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        // The flag follows on and the interval follows seconds; for example, home(true, 120) turns
        // the flag on with a 120-second interval.
        settings("flag\": false", "flag\": " + on);
        settings("interval\": 300", "interval\": " + seconds);
        signIn("alice");
        // Waits for the interval when on and for 0 when off; home(false, 120) therefore waits for
        // 0.
        idleUntil("auto-logout settings", () -> mAutoLogoutModel.getAutoLogoutTime() == (on ? seconds : 0));
        // getNextStartedActivity consumes the intent it returns, so the lambda keeps the one it
        // found in this one-slot array instead of polling again.
        Intent[] home = new Intent[1];
        idleUntil("home screen", () -> (home[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(LibraryActivity.class, home[0]).setup();
    }

    private static void idleFor(int seconds) {
        // Runs the tasks that fall due on the paused main looper within that span; idleFor(0) runs
        // only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void away(ActivityController<?> screen, int seconds) {
        // Pause then stop is the lifecycle of going to the background; restart and resume bring
        // the screen back and let it check the time away.
        screen.pause().stop();
        idleFor(seconds);
        screen.restart().resume();
    }

    private void assertSignedOff() {
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !mSessionController.isSessionValid());
    }

    /**
     * The seconds the warning shows; they are whole, so a tick may show one less. The time away is
     * also measured in whole seconds (android.text.format.Time) while the clock moves a few ms over
     * the lifecycle calls, so a pause late in a second counts one second more away, one less left.
     */
    private static int left(Dialog warning) {
        // Strips every non-digit from the popup text, so text holding "50" yields 50; text with no
        // digit makes parseInt throw.
        return Integer.parseInt(((TextView) warning.findViewById(R.id.session_logout_popup_text)).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void gatewaySettingsDecideTheIdleSignOff() throws Exception {
        // 130 seconds away is more than the 120-second interval, so coming back signs off.
        away(home(true, 120), 130);
        assertSignedOff();
    }

    @Test
    public void flagOffLeavesAutoLogoutOff() throws Exception {
        // With the flag off, 31 minutes away starts no activity and the session stays online.
        away(home(false, 120), 31 * 60);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(mSessionController.isSignedInOnline());
    }

    @Test
    public void idleWarningCountsDownUntilStayOrSignOff() throws Exception {
        LibraryActivity home = home(true, 60).get();
        idleUntil("idle warning", () -> dialog() != null && dialog().isShowing());
        Dialog warning = dialog();
        idleFor(10);
        // Ten seconds after the warning appears about 50 remain; the delta of 1 allows for the
        // whole-second rounding described on left.
        assertEquals(50, left(warning), 1);
        warning.findViewById(R.id.auto_logout_stay_connected_button).performClick();
        assertFalse(warning.isShowing());
        // Stay closes this dialog; the wait holds until a different dialog instance appears, which
        // starts again at the full 60.
        idleUntil("idle warning again", () -> dialog() != warning);
        Dialog again = dialog();
        assertEquals(60, left(again), 1);
        again.findViewById(R.id.auto_logout_button).performClick();
        assertSignedOff();
        // Once signed off, a touch on the old home screen and one more second raise no new
        // warning, so the same dialog stays the latest.
        home.onUserInteraction();
        idleFor(1);
        assertSame(again, dialog());
    }

    @Test
    public void intervalUnderAMinuteWarnsAtOnce() throws Exception {
        // With a 30-second interval there is less than a minute to count down, so the warning must
        // show without further waiting.
        home(true, 30).get().onUserInteraction();
        idleUntil("idle warning", () -> dialog() != null && dialog().isShowing());
    }

    @Test
    public void comingBackLateCountsDownTheRest() throws Exception {
        // 300 seconds minus 250 away leaves 50; left reads 49 because of the whole-second shift,
        // and the delta accepts 48 to 50.
        away(home(true, 300), 250);
        // Runs the tasks posted by resume, which raise the warning.
        idleFor(0);
        Dialog warning = dialog();
        assertEquals(49, left(warning), 1);
        // Fifty more seconds run the countdown out, closing the warning and signing off.
        idleFor(50);
        assertFalse(warning.isShowing());
        assertSignedOff();
    }

    @Test
    public void swipedFromRecentsSignsOff() throws Exception {
        signIn("alice");
        Intent[] started = new Intent[1];
        idleUntil("sign-off service", () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        // The service must lack FLAG_STOP_WITH_TASK; Android stops a service that has it when its
        // task is removed, and then onTaskRemoved is not called.
        assertEquals(0, app().getPackageManager().getServiceInfo(started[0].getComponent(), 0).flags & FLAG_STOP_WITH_TASK);
        // Recreates that service from the intent it was started with and delivers the task removal
        // directly, as the system would.
        Robolectric.buildService(OnWipeFromRecentService.class, started[0]).create().get().onTaskRemoved(null);
        assertFalse(mSessionController.isSessionValid());
        idleUntil("gateway session ended", () -> gateway.sessions().isEmpty());
        assertEquals("alice", audit("UserLogout").getString("username"));
    }

    @Test
    public void auditRefusesEmptyTypeAndOnlyReportsFailedPost() {
        List<String> outcomes = new ArrayList<>();
        // Each outcome is added in arrival order: "recorded" on success, otherwise the error
        // message.
        AuditRequestController.AuditRequestCallback callback = new AuditRequestController.AuditRequestCallback() {
            public void onRequestComplete() {
                outcomes.add("recorded");
            }

            public void onErrorComplete(String errorMessage) {
                outcomes.add(errorMessage);
            }
        };
        useGateway();
        Robolectric.buildActivity(LoginActivity.class).setup();
        mAuditRequestController.requestAuditLog(null, null, "", "details", callback);
        // The empty event type is refused before the call returns, since no idling happens before
        // this check.
        assertEquals(1, outcomes.size());
        // With the gateway down, the next two posts fail; auditEvent passes no callback, so only
        // the second post's failure can become the second outcome.
        gateway.stop();
        mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserLogout, "details", null, null);
        mAuditRequestController.requestAuditLog(null, null, "UserLogin", "details", callback);
        idleUntil("failed post", () -> outcomes.size() == 2);
        assertNotEquals("recorded", outcomes.get(1));
    }
}
