/*
 * Covers each sign-in route against the stub gateway: the login type taken from the gateway's
 * login URL reply, password sign-in after a refusal, web sign-in by ticket and by OAuth2, silent
 * sign-in from a stored refresh token and its fallback to the page, and anonymous access.
 * loginType asks OtdsController for the login URL and waits for either callback before reading the
 * type the session controller stored. Audits and requests recorded by the gateway are the evidence
 * for most outcomes, and finished hands a sign-in screen's result back to the start screen so the
 * flow goes on.
 */
package com.weldero.mobile.android.signin;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.SessionController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in as a new user meets it: login type, password, web (ticket and OAuth2), silent and anonymous. */
public class SignInTest extends HostTestBase {
    private SessionController session() {
        return AWContainerApp.mSessionController;
    }

    private String loginType() {
        // A one-slot array lets the callbacks set a flag the waiting lambda can read.
        boolean[] done = {false};
        new OtdsController().getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
            public void onRequestComplete() { done[0] = true; }
            public void onRequestError() { done[0] = true; }
        });
        idleUntil("the login type", () -> done[0]);
        return session().getLoginType();
    }

    private long audits(String event, String user) {
        // Counts audits matching both event type and session user; after a first sign-in the count
        // is 1 and after a silent one 2.
        return gateway.audits().stream().filter(a -> event.equals(a.optString("eventType")) && user.equals(a.optString("sessionUser"))).count();
    }

    /** Hands a finished sign-in screen's result to StartupActivity, as the system does. */
    private void finished(Activity startup, Activity screen) {
        // Waits until the screen is finishing, so its result is set before it is handed back.
        idleUntil("the screen to finish", screen::isFinishing);
        returnTo(startup, screen);
    }

    @Test
    public void loginTypeFollowsTheGatewayLoginUrl() throws Exception {
        useGateway();
        assertEquals("normal", loginType());
        settings("\"normal\"", "\"otds\"");
        // Each settings change alters the login type; turning on anonymous support alone leaves
        // oauth2, and only the anonymous app configuration gives anonymous.
        assertEquals("otds", loginType());
        settings("\"otds\"", "\"oauth2\"");
        assertEquals("oauth2", loginType());
        settings("\"supportsAnonymousAccess\": false", "\"supportsAnonymousAccess\": true");
        assertEquals("oauth2", loginType());
        configureAnonymous();
        assertEquals("anonymous", loginType());
    }

    @Test
    public void unreachableLoginPageOrNoAnswerMeansOffline() throws Exception {
        // A loopback server on a free port answers every path with a login URL pointing at a path
        // the gateway does not serve.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            byte[] body = ("{\"loginUrl\":\"" + gateway.url() + "/otdsws/gone\"}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        useGateway();
        // With the address pointing at that server, an unreachable login page yields offline.
        AWContainerApp.mPrefsController.setPrefString("ServerAddress", "http://127.0.0.1:" + other.getAddress().getPort());
        assertEquals("offline", loginType());
        other.stop(0);
        // Presetting normal shows that offline is worked out again when the stopped server gives
        // no answer.
        session().setLoginType("normal");
        assertEquals("offline", loginType());
    }

    @Test
    public void passwordSignInShowsRefusalThenSignsIn() throws Exception {
        useGateway();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // With the default normal type, startup opens the password screen.
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_sign_in_button).performClick();
        idleUntil("the LoginFailure audit", () -> audit("LoginFailure") != null);
        assertEquals("Invalid username or password", ((TextView) login.findViewById(R.id.login_error_text)).getText().toString());
        // A wrong password records LoginFailure, shows the error text and keeps the screen open.
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.login_password)).setText("alice-pass");
        login.findViewById(R.id.login_sign_in_button).performClick();
        finished(startup, login);
        idleUntil("alice's UserLogin audit", () -> audits("UserLogin", "alice") == 1);
        assertEquals("alice", session().getUsername());
        for (JSONObject event : new JSONObject[]{audit("LoginFailure"), audit("UserLogin")}) {
            // Both audits carry the package name, version 1.0 and the session's client id, and
            // their details include the user name.
            assertEquals(app().getPackageName() + " 1.0 " + session().getClientId(),
                    event.getString("appName") + " " + event.getString("version") + " " + event.getString("clientID"));
            assertTrue(event.getString("details").contains("alice"));
        }
        assertEquals("alice", audit("UserLogin").getString("username"));
    }

    @Test
    public void webSignInWithTicket() throws Exception {
        settings("\"normal\"", "\"otds\"");
        useGateway();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OtdsWebViewActivity web = next(OtdsWebViewActivity.class);
        signInOnPage(web, "bob", "bob-pass");
        assertTrue(session().getOtdsTicket().length() > 0);
        finished(startup, web);
        idleUntil("bob's UserLogin audit", () -> audits("UserLogin", "bob") == 1);
    }

    @Test
    public void refusedTicketShowsTheErrorViewAndRetryOpensThePage() throws Exception {
        settings("\"normal\"", "\"otds\"");
        useGateway();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OtdsWebViewActivity web = next(OtdsWebViewActivity.class);
        signInOnPage(web, "bob", "bob-pass");
        // Replacing the ticket before the result is handed back makes the start screen's check
        // fail and show the error view; retry reopens the web page.
        session().setOtdsTicket("refused");
        finished(startup, web);
        idleUntil("the error view", () -> startup.findViewById(R.id.retry_button).isShown());
        startup.findViewById(R.id.retry_button).performClick();
        next(OtdsWebViewActivity.class);
    }

    @Test
    public void oauth2SignInThenSilentSignInAfterRestart() throws Exception {
        settings("\"normal\"", "\"oauth2\"");
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        Path users = dataDir.resolve("users.json");
        String bob = "bob+weld@example.com";
        // The test user's name is changed in the gateway's users file to one holding "+" and "@",
        // and audits are then matched against that exact name.
        Files.writeString(users, Files.readString(users).replace("\"bob\"", "\"" + bob + "\""));
        useGateway();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OtdsWebViewActivity web = next(OtdsWebViewActivity.class);
        signInOnPage(web, bob, "bob-pass");
        finished(startup, web);
        next(LibraryActivity.class); // the loading, policy included, is done
        assertEquals(1, audits("UserLogin", bob));
        assertEquals("Bearer", session().getTokenType());
        // The session holds a Bearer token, an expiry still ahead and a non-empty refresh token;
        // the profile request sent the access token as its authorization header.
        assertTrue(session().getSessionExpiry() > System.currentTimeMillis() && session().getRefreshToken().length() > 0);
        JSONObject profile = gateway.requests().stream().filter(r -> r.optString("path").equals("/v3/admin/auth")).findFirst().get();
        assertEquals("Bearer " + session().getAccessToken(), profile.getJSONObject("headers").getString("authorization"));

        session().doLogoff(false); // the app swiped away: the stored refresh token stays
        Robolectric.buildActivity(StartupActivity.class).setup();
        // A new start screen signs in again without the page, adding a second UserLogin; the loop
        // then drains every started activity and none may be the web page.
        idleUntil("a silent UserLogin", () -> audits("UserLogin", bob) == 2);
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(OtdsWebViewActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void silentSignInFallsBackToThePage() throws Exception {
        settings("\"normal\"", "\"oauth2\"");
        useGateway();
        session().setUsername("bob");
        // For both settings of canStorePassword, a refused refresh token ends on the web page; the
        // count below shows that only one of the two passes called the token endpoint.
        for (boolean canStore : new boolean[] {false, true}) {
            AWContainerApp.mMdmPolicyDataModel.canStorePassword = canStore;
            session().setRefreshToken("refused");
            Robolectric.buildActivity(StartupActivity.class).setup();
            next(OtdsWebViewActivity.class);
        }
        assertEquals(1, gateway.requests().stream().filter(r -> r.optString("path").endsWith("/oauth2/token")).count());
    }

    @Test
    public void anonymousAccessGoesStraightToTheBaseScreen() throws Exception {
        settings("\"normal\"", "\"otds\"");
        settings("\"supportsAnonymousAccess\": false", "\"supportsAnonymousAccess\": true");
        useGateway();
        configureAnonymous();
        Robolectric.buildActivity(StartupActivity.class).setup();
        next(LibraryActivity.class);
        // Anonymous access opens LibraryActivity directly and records one UserLogin under the
        // anonymous user.
        assertEquals(1, audits("UserLogin", "anonymous"));
    }

    /** A build configured for anonymous use (res/values/config.xml config_is_anonymous_user). */
    private void configureAnonymous() throws Exception {
        // Reflection sets the private mIsAnonymousUser field on the shared appConfig instance to
        // true.
        Field anonymous = AppConfig.class.getDeclaredField("mIsAnonymousUser");
        anonymous.setAccessible(true);
        anonymous.set(AWContainerApp.appConfig, true);
    }
}
