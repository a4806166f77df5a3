package com.weldero.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;

import com.weldero.stubs.gateway.GatewayServer;
import com.weldero.stubs.keystore.AndroidKeyStoreProvider;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for each test, as a phone and its network would play it: the gateway replacement
 * from stubs/ runs on 127.0.0.1 over a copy of its data folder, the device key store stand-in is
 * installed and location is granted before AWContainerApp is created (lazily, by app()).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = HostTestBase.CountedAsyncTask.class)
public abstract class HostTestBase {
    /** Singletons that keep state in a static field; a test starts as a new process would. */
    private static final String[] SINGLETONS = {
            "appControllers.AppListController", "appControllers.FileManager", "appControllers.AuditRequestController",
            "appControllers.SessionController", "appControllers.PrefsController", "appControllers.LauncherController",
            "appControllers.ComponentManager", "appControllers.LocationController"};

    protected GatewayServer gateway;
    protected Path dataDir;

    @Before
    public void startHost() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.weldero.mobile.android." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A new process has no receiver left registered by the previous test's application.
        AWContainerApp.mNetworkStatusReceiver = null;
        AndroidKeyStoreProvider.install();
        dataDir = Files.createTempDirectory("gateway-data");
        copy(Paths.get("stubs/gateway-data"), dataDir);
        gateway = new GatewayServer(dataDir);
        gateway.start(0);
    }

    @After
    public void stopHost() {
        // The test's background requests end with it, as they would with the process: every task
        // handed to an executor has run, and the main looper holds no result that starts another.
        idleUntil("background work", () -> CountedAsyncTask.RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        gateway.stop();
    }

    /** Robolectric's AsyncTask, counting each task from its hand-over to an executor until it has run. */
    @Implements(AsyncTask.class)
    public static class CountedAsyncTask<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
        static final AtomicInteger RUNNING = new AtomicInteger();

        @Implementation
        @Override
        protected AsyncTask<P, Q, R> executeOnExecutor(Executor exec, P... params) {
            return super.executeOnExecutor(task -> {
                RUNNING.incrementAndGet();
                exec.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        RUNNING.decrementAndGet();
                    }
                });
            }, params);
        }
    }

    /** Creates AWContainerApp (once) with location granted, as a device that already asked. */
    protected AWContainerApp app() {
        AWContainerApp app = (AWContainerApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** Saves the gateway replacement as the app's server, as the server screen does. */
    protected void useGateway() {
        app();
        AWContainerApp.mPrefsController.setPrefString("ServerAddress", gateway.url());
    }

    /** Changes the gateway replacement's settings.json, as its administrator would. */
    protected void settings(String from, String to) throws IOException {
        Path file = dataDir.resolve("settings.json");
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    /** Types the user's name and password (name-pass) on the sign-in screen and waits until it closes. */
    protected LoginActivity login(LoginActivity login, String user) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(user + "-pass");
        login.findViewById(R.id.login_sign_in_button).performClick();
        idleUntil("sign-in", login::isFinishing);
        return login;
    }

    /** Signs the user in on the sign-in screen the start screen opened, and hands the result back. */
    protected void signIn(Activity startup, String user) {
        returnTo(startup, login(next(LoginActivity.class), user));
    }

    /** The browser's part: fetches the login page the WebView loads, posts the form, gives the redirect to the WebView. */
    protected void signInOnPage(OtdsWebViewActivity web, String user, String password) throws Exception {
        WebView view = web.findViewById(R.id.otds_webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password;
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(new String(page.getInputStream().readAllBytes()));
        while (hidden.find()) {
            form += "&" + hidden.group(1) + "=" + URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8");
        }
        HttpURLConnection post = (HttpURLConnection) new URL(gateway.url() + "/otdsws/login").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, post.getHeaderField("Location")));
    }

    /** Hands the result of a finished screen back to the screen that started it, as the system would. */
    protected void returnTo(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The first audit event of the type the gateway received, else null. */
    protected JSONObject audit(String type) {
        return gateway.audits().stream().filter(a -> type.equals(a.optString("eventType"))).findFirst().orElse(null);
    }

    /** The dialog shown last, else null. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The device's connectivity, which a test may take away and give back. */
    protected ConnectivityManager network() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The plugins of a screen that hosts an app's Cordova web view. */
    protected static PluginManager plugins(Activity host) {
        return ReflectionHelpers.callInstanceMethod(host, "getPluginManager");
    }

    /** The plugin's answers to its page, kept until read as the page's cordova.js would pop them. */
    protected static NativeToJsMessageQueue toPage(PluginManager plugins, String plugin) {
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(plugins.getPlugin(plugin).webView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0);
        return queue;
    }

    /** Runs the main looper (and its clock) until the condition holds; background requests run meanwhile. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for the next activity the app starts and brings it up, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        idleUntil("a started " + expected.getSimpleName(), () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue("started " + started[0].getComponent(), started[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
