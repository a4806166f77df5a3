/*
 * Tests what follows sign-in against the stub gateway: the settings, policy, apps and
 * notifications loaded before the library screen, the wipe dialog when a different user signs in,
 * and the concurrent session screen. It also covers expiry, handled by signing in again and
 * repeating the request, and sign-out. The helpers signIn, wipe, concurrentSessions and expire
 * each leave the app at a known screen. startup and seqNo carry the startup screen and the
 * expected notification number from a helper to its test.
 */
package com.weldero.mobile.android.session;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.activities.WipeActivity;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.services.OnWipeFromRecentService;
import com.weldero.stubs.gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Post-sign-in loading, the different-user wipe, concurrent sessions, session expiry and sign-out. */
public class SessionJobsTest extends HostTestBase {

    private StartupActivity startup;
    private long seqNo;

    /** Starts the app and signs in on its sign-in screen (offline PIN not required by the policy). */
    private void signIn(String user) throws Exception {
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        useGateway();
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        signIn(startup, user);
    }

    /**
     * True if any recorded gateway request went to path. A null token matches any request;
     * otherwise the otagtoken header must equal it.
     */
    private boolean requested(String path, String token) {
        return gateway.requests().stream().anyMatch(r -> r.optString("path").equals(path)
                && (token == null || token.equals(r.optJSONObject("headers").optString("otagtoken"))));
    }

    @Test
    public void signInLoadsTheSessionThenShowsTheBaseScreen() throws Exception {
        signIn("alice");
        AWActivity base = next(LibraryActivity.class);
        // Sign-in starts OnWipeFromRecentService and sends a push key in the client profile.
        assertEquals(OnWipeFromRecentService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(gateway.clientProfiles().get(0).has("cloudPushKey"));
        // Each of the four session requests must have been made, with any token.
        for (String path : new String[]{"/v3/admin/settings/otag.session.autologouttime.flag", "/v3/admin/mdmpolicy", "/v3/admin/apps", "/v3/admin/notifications"}) {
            assertTrue(path, requested(path, null));
        }
        assertNotNull(audit("UserLogin"));
        assertNotNull(AWContainerApp.mAppsListData.get("jobsheet"));
        assertNotNull(base.mNavController);
        assertNotNull(base.mLaunchViewController);
        assertEquals(View.VISIBLE, base.findViewById(R.id.nav_sign_out).getVisibility());
    }

    /** Bob signs in where alice (start page: activity) was the last user: the wipe dialog asks first. */
    private void wipe(int button) throws Exception {
        app();
        // The stored start page and last username belong to an earlier user, so signing in as
        // another user opens WipeActivity.
        new StartPageController().setStartScreen(StartPageController.StartScreenOptions.ACTIVITY);
        AWContainerApp.mSessionController.setUsername("alice");
        signIn("bob");
        WipeActivity wipe = next(WipeActivity.class);
        // The positive button confirms the wipe and the negative cancels it; either way the wipe
        // screen finishes and its result goes back to startup.
        dialog().getButton(button).performClick();
        idleUntil("the wipe screen to close", wipe::isFinishing);
        returnTo(startup, wipe);
    }

    @Test
    public void confirmedWipeKeepsTheNewUsersSession() throws Exception {
        wipe(AlertDialog.BUTTON_POSITIVE);
        next(LibraryActivity.class); // alice's start page went with the wipe
        assertNotNull(audit("UserChange"));
        assertEquals("bob", AWContainerApp.mSessionController.getUsername());
        // The first session the gateway records belongs to the new user.
        assertEquals("bob", gateway.sessions().get(0).optString("userName"));
    }

    @Test
    public void cancelledWipeSignsInAgain() throws Exception {
        wipe(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling returns to the sign-in screen with the old username kept and no valid
        // session.
        next(LoginActivity.class);
        assertEquals("alice", AWContainerApp.mSessionController.getUsername());
        assertFalse(AWContainerApp.mSessionController.isSessionValid());
        assertNull(audit("UserChange"));
    }

    @Test
    public void failedProfileRequestShowsTheErrorViewAndRetrySignsInAgain() throws Exception {
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        useGateway();
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        LoginActivity login = login(next(LoginActivity.class), "alice");
        // The port is kept so the gateway can come back at the same address for the retry.
        int port = gateway.port();
        gateway.stop(); // the gateway is gone for the profile request
        returnTo(startup, login);
        idleUntil("the error view", () -> startup.findViewById(R.id.retry_button).isShown());
        gateway.start(port);
        startup.findViewById(R.id.retry_button).performClick();
        next(LoginActivity.class);
    }

    /** Alice is signed in on two other devices already, one more than the gateway allows. */
    private ConcurrentSessionActivity concurrentSessions() throws Exception {
        // Two existing sessions for the user; once the list has loaded, the description shows the
        // count 2.
        gateway.createSession("alice", UUID.randomUUID().toString(), "Tablet A");
        gateway.createSession("alice", UUID.randomUUID().toString(), "Phone B");
        signIn("alice");
        ConcurrentSessionActivity screen = next(ConcurrentSessionActivity.class);
        TextView description = screen.findViewById(R.id.concurrent_sessions_description);
        idleUntil("the session list", () -> description.getText().toString().contains("2"));
        RecyclerView list = screen.findViewById(R.id.active_session_list);
        // Measured and laid out by hand so the RecyclerView creates child views to inspect.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Tablet A", ((TextView) list.getChildAt(0).findViewById(R.id.device_name_label)).getText().toString());
        assertFalse(screen.continueButton.isEnabled());
        return screen;
    }

    @Test
    public void endingAnotherSessionLetsTheUserContinue() throws Exception {
        ConcurrentSessionActivity screen = concurrentSessions();
        View card = ((RecyclerView) screen.findViewById(R.id.active_session_list)).getChildAt(0);
        // Ending one of the two older sessions enables continue and shows a success message on its
        // card.
        card.findViewById(R.id.terminate_session_button).performClick();
        idleUntil("the session to end", screen.continueButton::isEnabled);
        assertEquals(View.VISIBLE, card.findViewById(R.id.sucess_message_container).getVisibility());
        idleUntil("the audit", () -> audit("UserConcurrentSessionTerminated") != null);
        // Two sessions remain: the older one still open and the new device's.
        assertEquals(2, gateway.sessions().size());
        RecyclerView list = screen.findViewById(R.id.active_session_list);
        // Rebinding the card to row 1 resets its success state, so a reused card shows the
        // terminate button again.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 1); // the card reused for the next row
        assertEquals(View.VISIBLE, card.findViewById(R.id.terminate_session_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sucess_message_container).getVisibility());
        screen.continueButton.performClick();
        next(LibraryActivity.class);
    }

    @Test
    public void failedEndShowsTheErrorAndCloseSignsOff() throws Exception {
        ConcurrentSessionActivity screen = concurrentSessions();
        View card = ((RecyclerView) screen.findViewById(R.id.active_session_list)).getChildAt(0);
        int port = gateway.port();
        // With the gateway down, the end request fails; the card shows the not-found message and
        // keeps its button, and continue stays disabled.
        gateway.stop();
        card.findViewById(R.id.terminate_session_button).performClick();
        idleUntil("the error", () -> card.findViewById(R.id.failure_message_container).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.concurrent_session_server_not_found), ((TextView) card.findViewById(R.id.failure_message_label)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.terminate_session_button).getVisibility());
        assertFalse(screen.continueButton.isEnabled());
        gateway.start(port);
        // Close leads back to startup, and with the gateway running again, the new session is
        // ended, leaving two.
        screen.closeButton.performClick();
        next(StartupActivity.class);
        idleUntil("the session to end", () -> gateway.sessions().size() == 2);
    }

    /** The gateway restarts, so it knows no session; the notification poll's 401 opens the sign-in screen for request 2. */
    private Intent expire(AWActivity base) throws Exception {
        shadowOf(base).clearNextStartedActivities(); // the wait below takes the latest start first
        int port = gateway.port();
        gateway.stop();
        // The new server uses the same data folder and port, so the app's gateway address stays
        // valid.
        gateway = new GatewayServer(dataDir);
        gateway.start(port);
        // seqNo is the number of the notification that the repeated request must bring back.
        seqNo = gateway.addNotification(new JSONObject().put("title", "after the expiry"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the notification poll
        IntentForResult[] started = new IntentForResult[1];
        // Keeps the started intent whose request code is 2 and skips other starts.
        idleUntil("the sign-in screen", () -> (started[0] = shadowOf(base).getNextStartedActivityForResult()) != null && started[0].requestCode == 2);
        return started[0].intent;
    }

    /** The request is repeated once, with the new session, its answer taken, and the sign-in screen not opened again. */
    private void repeated(AWActivity base) {
        idleUntil("the new session", () -> !gateway.sessions().isEmpty());
        // The repeated notification request must carry the new session's token.
        String token = gateway.sessions().get(0).optString("otagtoken");
        idleUntil("the request's answer", () -> AWContainerApp.mNotificationsData.getLastSeqNo() == seqNo);
        assertTrue(requested("/v3/admin/notifications", token));
        assertNull(shadowOf(base).getNextStartedActivityForResult());
    }

    @Test
    public void expiredSessionSignsInAgainAndRepeatsTheRequest() throws Exception {
        signIn("alice");
        AWActivity base = next(LibraryActivity.class);
        // The sign-in screen is built from the intent that expire returned, signed in, and its
        // result returned to the base screen.
        returnTo(base, login(Robolectric.buildActivity(LoginActivity.class, expire(base)).setup().get(), "alice"));
        repeated(base);
    }

    @Test
    public void expiredWebSessionTurnsTheNewTicketIntoASessionFirst() throws Exception {
        // With the otds settings, startup opens OtdsWebViewActivity instead of LoginActivity, both
        // for the first sign-in and for the one after expiry.
        settings("\"normal\"", "\"otds\"");
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        useGateway();
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OtdsWebViewActivity web = next(OtdsWebViewActivity.class);
        signInOnPage(web, "alice", "alice-pass");
        returnTo(startup, web);
        AWActivity base = next(LibraryActivity.class);
        web = Robolectric.buildActivity(OtdsWebViewActivity.class, expire(base)).setup().get();
        signInOnPage(web, "alice", "alice-pass");
        returnTo(base, web);
        repeated(base);
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        signIn("alice");
        // Sign-out returns to startup and then to the login screen, and the gateway's session list
        // empties.
        next(LibraryActivity.class).findViewById(R.id.nav_sign_out).performClick();
        next(StartupActivity.class);
        next(LoginActivity.class);
        idleUntil("the session to end", () -> gateway.sessions().isEmpty());
        assertNotNull(audit("UserLogout"));
    }
}
