/*
 * Tests push tokens and messages, the notification poll and list, and the AWNotificationManager
 * plugin after signing in to the local gateway. A push service built by Robolectric gets tokens
 * and messages directly. The poll is driven by moving the main looper's clock 61 seconds ahead and
 * counting gateway requests whose path ends in /notifications. Plugin actions run through the
 * screen's plugin manager, and their answers are read from the queue meant for the page. The setup
 * turns off the offline PIN, points the app at the gateway and creates the service. The teardown
 * destroys the service before HostTestBase stops the gateway.
 */
package com.weldero.mobile.android.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.*;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.fcm.AWMessagingService;
import com.weldero.mobile.android.models.DeviceDataModel;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push token and messages, the notification poll and list, the AWNotificationManager plugin, the admin wipe. */
public class NotificationsTest extends HostTestBase {
    /**
     * The push service under test, created for each test; its token and message handlers are
     * called directly.
     */
    private ServiceController<AWMessagingService> push;

    @Before
    public void noPinAndPushService() throws Exception {
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        useGateway();
        push = Robolectric.buildService(AWMessagingService.class).create();
    }

    @After
    public void stopPushService() {
        push.destroy();
    }

    private <T extends Activity> T signIn(Intent start, Class<T> home) {
        // The start screen is built with the given intent, so a tapped notification's intent can
        // be replayed through sign-in.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, start).setup().get();
        signIn(startup, "alice");
        return next(home);
    }

    private void install(Activity screen) {
        // Installs weldlog through the controller instead of a library row, so it works from any
        // screen. The cast fails for a screen that is not an AWActivity.
        new AppInstallController((AWActivity) screen, "weldlog").startInstall();
        idleUntil("install", () -> AWContainerApp.isInstalled("weldlog"));
    }

    private void push(long seqNo, String appName) {
        // The message data holds the seqNo, a title of "T" plus the number, the target app and a
        // JSON body; for seqNo 5 the body is {"m":5}. The idle runs what the handler posted to the
        // main thread.
        push.get().onMessageReceived(new RemoteMessage(Map.of("seqNo", "" + seqNo, "title", "T" + seqNo, "appName", appName, "message", "{\"m\":" + seqNo + "}")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long notificationRequests() {
        return gateway.requests().stream().filter(r -> r.optString("path").endsWith("/notifications")).count();
    }

    private void poll() {
        // Moves the clock 61 seconds ahead, then requires at least one new notifications request,
        // which can arrive from a background task.
        long before = notificationRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idleUntil("poll", () -> notificationRequests() > before);
    }

    private void assertNoPoll() throws InterruptedException {
        long before = notificationRequests();
        // The same 61-second step, then half a second of real time so a background request could
        // reach the gateway. The unchanged count shows that polling has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(500);
        assertEquals(before, notificationRequests());
    }

    /** Runs a plugin action as the page's cordova.js would and returns the results it would read. */
    private String exec(Activity view, String action, String args) {
        PluginManager plugins = plugins(view);
        // toPage sets bridge mode 0 so that answers stay queued until popAndEncode reads them.
        // With a null action no call is made, and the queue returns only what earlier events, such
        // as pushes or new intents, put there. The callback id is the action name, so each answer
        // is prefixed with it.
        NativeToJsMessageQueue results = toPage(plugins, "AWNotificationManager");
        if (action != null) {
            plugins.exec("AWNotificationManager", action, action, args);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(results.popAndEncode(false));
    }

    @Test
    public void pushTokenIsStoredSentAndRefreshed() {
        push.get().onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        // The token is stored under GcmToken at once, before any sign-in, and a new
        // DeviceDataModel picks it up.
        assertEquals("token-1", AWContainerApp.mPrefsController.getPrefString("GcmToken", null));
        assertEquals("token-1", new DeviceDataModel().cloudPushKey); // as the next start builds it
        signIn(new Intent(), LibraryActivity.class);
        idleUntil("client profile", () -> !gateway.clientProfiles().isEmpty());
        assertEquals("token-1", gateway.clientProfiles().get(0).optString("cloudPushKey"));
        // The refresh clears the stored token at once. A different token must then reach the
        // gateway in a second client profile and be stored.
        AWContainerApp.Application.refreshGCMToken();
        assertNull(AWContainerApp.mPrefsController.getPrefString("GcmToken", null));
        idleUntil("new token sent", () -> gateway.clientProfiles().size() > 1);
        String token = gateway.clientProfiles().get(1).optString("cloudPushKey");
        assertNotEquals("token-1", token);
        assertEquals(token, AWContainerApp.mPrefsController.getPrefString("GcmToken", null));
    }

    @Test
    public void pushMessageIsKeptOnceAndItsTapOpensTheAppAfterSignIn() {
        LibraryActivity library = signIn(new Intent(), LibraryActivity.class);
        install(library);
        library.findViewById(R.id.nav_sign_out).performClick();
        // Sign-out starts the start screen. Taking that start here means later next calls see only
        // starts caused by the notification tap.
        shadowOf(app()).getNextStartedActivity();
        push(5, "weldlog");
        // Pushing seqNo 5 twice must leave a single tray notification, the list at two entries,
        // and entry 5 holding the pushed body.
        push(5, "weldlog");
        assertEquals(2, AWContainerApp.mNotificationsData.getNotifications().size());
        assertEquals("{\"m\":5}", AWContainerApp.mNotificationsData.get(5).message);
        NotificationManager tray = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(tray).getAllNotifications().size());
        Intent tap = shadowOf(shadowOf(tray).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The tray notification opens the start screen, so a tap signs in first. Replaying it must
        // open weldlog with seqNo 5 in notify_bundle and mark entry 5 read.
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        AppViewActivity view = signIn(tap, AppViewActivity.class);
        assertEquals("weldlog", view.getAppName());
        assertEquals("5", view.getIntent().getBundleExtra("notify_bundle").getString("seqNo"));
        assertTrue(AWContainerApp.mNotificationsData.get(5).read);
    }

    @Test
    public void polledNotificationsAreListedAndOpenTheirApp() throws Exception {
        // With startScreen set to "activity", sign-in lands on NotificationsActivity, whose list
        // starts with one entry. addNotification returns the new seqNo, which serves as the item
        // id.
        AWContainerApp.mPrefsController.setPrefString("startScreen", "activity");
        NotificationsActivity screen = signIn(new Intent(), NotificationsActivity.class);
        ListView list = screen.findViewById(R.id.notifications_list);
        assertEquals(1, list.getCount());
        long seqNo = gateway.addNotification(new JSONObject().put("title", "Weld 7 checked").put("appName", "weldlog"));
        poll();
        idleUntil("listed", () -> list.getCount() == 2);
        install(screen);
        // Clicks position 0 with the new seqNo as the id. The app view must carry that seqNo, and
        // the entry becomes read; after sign-out no poll may follow.
        list.performItemClick(null, 0, seqNo);
        AppViewActivity view = next(AppViewActivity.class);
        assertEquals("" + seqNo, view.getIntent().getBundleExtra("notify_bundle").getString("seqNo"));
        assertTrue(AWContainerApp.mNotificationsData.get(seqNo).read);
        screen.findViewById(R.id.nav_sign_out).performClick();
        assertNoPoll();
    }

    @Test
    public void appViewPluginHandsNotificationsToTheApp() throws Exception {
        install(signIn(new Intent(), LibraryActivity.class));
        push(5, "weldlog");
        NotificationManager tray = app().getSystemService(NotificationManager.class);
        // Replays the tray tap in a new start screen with no sign-in step. The controller is kept
        // so a later intent can be delivered to the same view.
        Robolectric.buildActivity(StartupActivity.class, shadowOf(shadowOf(tray).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        idleUntil("app opened", () -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<AppViewActivity> controller = Robolectric.buildActivity(AppViewActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        AppViewActivity view = controller.get();
        // With true the opening notification comes back as message, seqno and title. The call with
        // no argument must answer that the app was not opened by a notification.
        assertTrue(exec(view, "getOpeningNotification", "[true]").contains("{\"message\":\"{\\\"m\\\":5}\",\"seqno\":\"5\",\"title\":\"T5\"}"));
        assertTrue(exec(view, "getOpeningNotification", "[]").contains("App was not opened by notification."));
        // Once enabled, a weldlog push reaches the enablePushNotifications callback. A push for
        // uikit, another app, must not reach this view.
        exec(view, "enablePushNotifications", "[true]");
        push(6, "weldlog");
        push(7, "uikit");
        String delivered = exec(view, null, null);
        assertTrue(delivered.contains("enablePushNotifications {\"message\":\"{\\\"m\\\":6}\",\"seqno\":\"6\""));
        assertFalse(delivered.contains("m\\\":7"));
        // After disabling, a push is held, and getPushNotifications returns the held message
        // bodies as an array of strings.
        exec(view, "disablePushNotifications", "[]");
        push(8, "weldlog");
        assertTrue(exec(view, "getPushNotifications", "[]").endsWith("getPushNotifications [\"{\\\"m\\\":8}\"]"));
        exec(view, "openListener", "[]");
        // Launching weldlog with entry 8's bundle starts an intent that newIntent hands to the
        // same view. The openListener callback then gets that body.
        AWContainerApp.mLauncher.launchApp(view, "weldlog", AWContainerApp.mNotificationsData.get(8).toBundle(), null);
        controller.newIntent(shadowOf(view).getNextStartedActivity());
        assertTrue(exec(view, null, null).endsWith("openListener s{\"m\":8}"));
        // removeNotification answers OK and drops entry 8. Topic calls must add and remove the
        // name in FirebaseMessaging's subscribed topics.
        assertTrue(exec(view, "removeNotification", "[\"8\"]").endsWith("removeNotification sOK"));
        assertNull(AWContainerApp.mNotificationsData.get(8));
        exec(view, "registerForTopic", "[\"welds\"]");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("welds"));
        exec(view, "unregisterFromTopic", "[\"welds\"]");
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("welds"));
    }

    @Test
    public void pluginRefusesMissingArgumentsAndModalViews() throws Exception {
        install(signIn(new Intent(), LibraryActivity.class));
        // After sign-in and install the current screen is the library, from which the app view is
        // launched.
        AWContainerApp.mLauncher.launchApp(app().currentActivity, "weldlog", null, null);
        AppViewActivity view = next(AppViewActivity.class);
        // Each action called with an empty argument array must answer with its own
        // missing-argument text.
        assertTrue(exec(view, "removeNotification", "[]").contains("No notification seqNo provided."));
        assertTrue(exec(view, "registerForTopic", "[]").contains("No topic name provided."));
        assertTrue(exec(view, "unregisterFromTopic", "[]").contains("No topic name provided."));
        // A modal web view for the same app also hosts the plugin. All eight actions, even with an
        // argument, must refuse there.
        Intent modal = new Intent().putExtra("url", "index.html").putExtra("appName", "weldlog").putExtra("type", "app");
        ModalAppWebviewActivity page = Robolectric.buildActivity(ModalAppWebviewActivity.class, modal).setup().get();
        for (String action : "enablePushNotifications disablePushNotifications getPushNotifications getOpeningNotification openListener removeNotification registerForTopic unregisterFromTopic".split(" ")) {
            assertTrue(action, exec(page, action, "[\"1\"]").contains(action + " can only be used in main app view"));
        }
    }

    @Test
    public void adminWipeFromTheGatewayWipesConfirmsSignsOffAndIsNoticedOnce() throws Exception {
        signIn(new Intent(), LibraryActivity.class);
        // The next poll delivers the wipe notification, which starts WipeActivity with trigger
        // "admin". Neither dialog button may be visible.
        gateway.addWipeNotification("alice");
        poll();
        WipeActivity wipe = next(WipeActivity.class);
        assertEquals("admin", wipe.getIntent().getStringExtra("wipeTrigger"));
        AlertDialog dialog = dialog();
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        idleUntil("wipe", wipe::isFinishing);
        // After the wipe the gateway holds a confirmation naming the user, the session is invalid
        // and the Username preference is gone. Exactly one start screen starts, polling stops and
        // the wipe-complete notice shows.
        assertEquals("alice", gateway.wipeConfirmations().get(0).optString("userName"));
        assertFalse(AWContainerApp.mSessionController.isSessionValid());
        assertFalse(AWContainerApp.mPrefsController.hasPref("Username"));
        next(StartupActivity.class);
        assertNull(shadowOf(app()).getNextStartedActivity()); // one start: on a device a second would end the first
        assertNoPoll();
        assertEquals(app().getString(R.string.wipe_complete_notice), shadowOf(dialog()).getMessage().toString());
        // Signing in and polling again must start no screen and send no second confirmation, so
        // the wipe is acted on only once.
        useGateway();
        signIn(new Intent(), LibraryActivity.class);
        poll();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, gateway.wipeConfirmations().size());
    }
}
