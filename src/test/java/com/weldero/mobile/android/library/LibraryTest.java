/*
 * Drives the app library screen end to end against the local gateway replacement. Each test signs
 * in through the start and sign-in screens and waits for the library screen. It then taps row
 * buttons and checks the row texts, the app folders, the stored preferences, the per-app and
 * master caches, and what the gateway logged (requests and audit events). Row lookups lay the list
 * out again each time so that its children exist. Waits go through idleUntil because installs,
 * cache writes and audits finish on background tasks. Two tests start from an opened zip archive,
 * and one signs out and back in.
 */
package com.weldero.mobile.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.models.AppDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app library as alice uses it after signing in, against the gateway replacement. */
public class LibraryTest extends HostTestBase {
    /**
     * The current library screen, set by signIn or openWithTheApp. The row helpers read from it,
     * so it must be set before they run, and it must be set again after a sign-out.
     */
    private LibraryActivity lib;

    /**
     * useGateway must run before the start screen is built, so that sign-in talks to the local
     * gateway. next then waits for the library screen the sign-in flow starts.
     */
    private void signIn() throws Exception {
        useGateway();
        login(Robolectric.buildActivity(StartupActivity.class).setup().get());
        lib = next(LibraryActivity.class);
    }

    /** Signs in on the login screen the start screen opens; no offline PIN is asked for. */
    private void login(Activity startup) throws Exception {
        // Turns offline access off in the gateway's settings.json so no offline PIN is asked for.
        // The replace only changes the file when this exact text, with one space after the colon,
        // is present; on a later call the value is already false, so nothing changes.
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        signIn(startup, "alice");
    }

    private View row(String name) {
        ListView list = lib.findViewById(R.id.library_list);
        // Measuring and laying the list out at 1000 by 3000 makes the ListView create its child
        // rows; without a layout it has none. Only rows that fit in that height can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by their tag, which the tests expect to be the app name. When no
            // row matches, null comes back, which the cache test uses to see a row vanish.
            if (name.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        }
        return null;
    }

    private String text(String name, int id) {
        return ((TextView) row(name).findViewById(id)).getText().toString();
    }

    private void tap(String name, int id) {
        row(name).findViewById(id).performClick();
    }

    private AppDataModel app(String name) {
        // Reads the shared static apps map, so the value is null for a name that neither the
        // gateway list nor the cache holds.
        return AWContainerApp.mAppsListData.get(name);
    }

    private void install(String name) {
        // The row's install button also serves for updates. The wait ends when the in-progress
        // flag clears, whether the install succeeded or failed.
        tap(name, R.id.library_row_install);
        idleUntil("install of " + name, () -> !app(name).installInProgress);
    }

    private File contents(String name) {
        return new File(AWContainerApp.mFileManager.getAppContentsFolderPath(name));
    }

    private String cache(String name) {
        // A missing or unreadable cache file gives an empty string, so polling conditions built on
        // contains stay false instead of throwing.
        try {
            return Files.readString(new File(AWContainerApp.mFileManager.getAppCacheFilePath(name)).toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private ViewGroup switcher() {
        return lib.findViewById(R.id.app_switcher_list);
    }

    private void assertDialog(int message) {
        assertEquals(lib.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void browseShowsGatewayAppsMergedWithTheCacheAndOfflineTheCache() throws Exception {
        // app() creates the application first so its files folder exists. Seeds the master cache
        // with jobsheet at 1.0.0, installed. The gateway offers 2.0.1, so the merged row reads
        // "Update available 2.0.1". weldlog comes from the gateway alone.
        Files.writeString(app().getFilesDir().toPath().resolve("apps_cache.json"),
                "[{\"name\":\"jobsheet\",\"displayName\":\"Job Sheet\",\"version\":\"1.0.0\",\"installStatus\":\"installed\"}]");
        signIn();
        assertEquals("Update available 2.0.1", text("jobsheet", R.id.library_row_status));
        assertEquals("Weld Log", text("weldlog", R.id.library_row_name));
        assertEquals("Not installed 1.2.0", text("weldlog", R.id.library_row_status));
        // With the gateway stopped, the list request still reports onLoaded, not onError. The list
        // falls back to the cache: weldlog, which only the gateway knew, disappears, and jobsheet
        // shows its cached 1.0.0 as installed.
        gateway.stop();
        StringBuilder reported = new StringBuilder();
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            public void onLoaded() { reported.append("loaded "); }
            public void onError() { reported.append("error "); }
        });
        idleUntil("the cached list", () -> row("weldlog") == null);
        assertEquals("loaded ", reported.toString());
        assertEquals("Installed 1.0.0", text("jobsheet", R.id.library_row_status));
    }

    @Test
    public void installThenUpdateFromTheRow() throws Exception {
        signIn();
        install("jobsheet");
        // The unpacked archive must hold the page, the Cordova scripts and the plugins folder that
        // the app view loads.
        for (String file : new String[]{"index.html", "cordova.js", "appworks.js", "plugins"}) {
            assertTrue(file, new File(contents("jobsheet"), file).exists());
        }
        assertEquals("Installed 2.0.1", text("jobsheet", R.id.library_row_status));
        // Finds the archive download in the gateway's request log. It must carry the session's
        // otag token and client id as headers.
        JSONObject headers = gateway.requests().stream()
                .filter(r -> r.optString("path").equals("/jobsheet/mobile.zip")).findFirst().get().getJSONObject("headers");
        assertEquals(AWContainerApp.mSessionController.getOtagToken(), headers.getString("otagtoken"));
        assertEquals(AWContainerApp.mSessionController.getClientId(), headers.getString("clientid"));
        assertTrue(cache("jobsheet").contains("\"version\":\"2.0.1\""));
        // installedApps is a list where each name ends in a semicolon, so after one install it is
        // exactly "jobsheet;".
        assertEquals("jobsheet;", AWContainerApp.mPrefsController.getPrefString("installedApps", null));
        idleUntil("master cache and audit", () -> String.valueOf(AWContainerApp.mFileManager.getAppsCacheFileContents()).contains("jobsheet") && audit("InstallApp") != null);

        Path descriptor = dataDir.resolve("apps/jobsheet/app.json");
        // Raises the served version from 2.0.1 to 2.1.0. A fresh list request, with a null
        // callback, then marks the app updatable and relabels its button Update. The second
        // install must send an UpgradeApp audit.
        Files.writeString(descriptor, Files.readString(descriptor).replace("2.0.1", "2.1.0"));
        AWContainerApp.mAppListController.requestGatewayAppList(null);
        idleUntil("an update", () -> "updatable".equals(app("jobsheet").installStatus));
        assertEquals("Update", text("jobsheet", R.id.library_row_install));
        install("jobsheet");
        assertEquals("Installed 2.1.0", text("jobsheet", R.id.library_row_status));
        idleUntil("upgrade audit", () -> audit("UpgradeApp") != null);
    }

    @Test
    public void aDamagedOrFailedDownloadInstallsNothing() throws Exception {
        signIn();
        // Changing a served file after sign-in makes the download fail its checksum. The checksum
        // dialog shows, no contents folder is made, and the row stays at "Not installed 2.0.1".
        Files.writeString(dataDir.resolve("apps/jobsheet/index.html"), "changed");
        install("jobsheet");
        assertDialog(R.string.app_error_download_checksum);
        assertFalse(contents("jobsheet").exists());
        assertEquals("Not installed 2.0.1", text("jobsheet", R.id.library_row_status));
        // A one-element array lets the lambda set the flag. The direct install must report failure
        // through its callback, clear the in-progress flag and leave no downloaded archive.
        boolean[] failed = {false};
        AppInstallController single = new AppInstallController(lib, "jobsheet");
        single.setCompleteCallback(success -> failed[0] = !success);
        single.startInstall();
        idleUntil("the failed install", () -> failed[0]);
        assertFalse(app("jobsheet").installInProgress);
        assertFalse(AWContainerApp.mFileManager.getAppDownloadFile("jobsheet").exists());

        // With the app's folder moved away the download itself fails, so the download-failure
        // dialog shows instead of the checksum one.
        Files.move(dataDir.resolve("apps/weldlog"), dataDir.resolve("gone"));
        install("weldlog");
        assertDialog(R.string.app_error_download_fail);
        assertEquals("Not installed 1.2.0", text("weldlog", R.id.library_row_status));
    }

    @Test
    public void deleteFromTheRow() throws Exception {
        signIn();
        install("jobsheet");
        // Favouriting first puts the app in the master cache. The closing check that the cache
        // becomes "[]" then shows that delete removed the entry.
        tap("jobsheet", R.id.library_row_favourite);
        idleUntil("master cache", () -> String.valueOf(AWContainerApp.mFileManager.getAppsCacheFileContents()).contains("\"isFavourite\":true"));
        tap("jobsheet", R.id.library_row_delete);
        idleUntil("uninstall audit", () -> audit("UninstallApp") != null);
        // The parent of the contents folder is the app's whole folder, which delete must remove.
        // installedApps must end as an empty string, not null.
        assertFalse(contents("jobsheet").getParentFile().exists());
        assertEquals("Not installed 2.0.1", text("jobsheet", R.id.library_row_status));
        assertEquals(0, switcher().getChildCount());
        assertEquals("", AWContainerApp.mPrefsController.getPrefString("installedApps", null));
        idleUntil("master cache", () -> "[]".equals(AWContainerApp.mFileManager.getAppsCacheFileContents()));
    }

    @Test
    public void favouriteShowsInTheSwitcherUntilRemoved() throws Exception {
        signIn();
        install("jobsheet");
        // The switcher row appears at once, on the main thread, but the cache write comes later,
        // hence the wait. A second tap removes the row and writes false.
        tap("jobsheet", R.id.library_row_favourite);
        assertEquals("Job Sheet", ((TextView) switcher().getChildAt(0)).getText().toString());
        idleUntil("favourite kept", () -> cache("jobsheet").contains("\"isFavourite\":true"));
        tap("jobsheet", R.id.library_row_favourite);
        assertEquals(0, switcher().getChildCount());
        idleUntil("favourite dropped", () -> cache("jobsheet").contains("\"isFavourite\":false"));
    }

    @Test
    public void launchOpensTheAppInCordovaWithItsNotification() throws Exception {
        signIn();
        install("jobsheet");
        // The open button must start AppViewActivity with the notification plugin loaded. Its web
        // view, the container's first child, must load the installed index.html as a file URI.
        tap("jobsheet", R.id.library_row_open);
        AppViewActivity view = next(AppViewActivity.class);
        assertNotNull(view.getPluginManager().getPlugin("AWNotificationManager"));
        WebView web = (WebView) ((ViewGroup) view.findViewById(R.id.app_view_webview_container)).getChildAt(0);
        idleUntil("index.html", () -> Uri.fromFile(new File(contents("jobsheet"), "index.html")).toString().equals(shadowOf(web).getLastLoadedUrl()));
        // Launching again with a notification bundle starts a new app view whose opening
        // notification carries the bundle's message.
        Bundle notification = new Bundle();
        notification.putString("seqNo", "7");
        notification.putString("message", "{\"job\":1}");
        AWContainerApp.mLauncher.launchApp(lib, "jobsheet", notification, null);
        assertEquals("{\"job\":1}", next(AppViewActivity.class).getOpeningNotification().message);
    }

    @Test
    public void liveComponentsInstallAfterSignIn() throws Exception {
        signIn();
        // Live components install after sign-in with no tap. The wait needs both the component's
        // stylesheet and its entry in the components cache.
        idleUntil("uikit installed", () -> new File(AWContainerApp.mFileManager.getComponentContentsFolderPath("uikit"), "kit.css").isFile()
                && String.valueOf(AWContainerApp.mFileManager.getComponentsCacheFileContents()).contains("uikit"));
        assertEquals("installed", AWContainerApp.mComponentsListData.get("uikit").installStatus);
    }

    @Test
    public void anAppThatIsAlsoALiveComponentInstallsOnceAndKeepsItsData() throws Exception {
        Path descriptor = dataDir.resolve("apps/uikit/app.json");
        // Marking the uikit descriptor as both app and component makes it install as an app, so it
        // shows up in the apps cache.
        Files.writeString(descriptor, Files.readString(descriptor).replace("\"component\"", "\"app,component\""));
        signIn();
        idleUntil("uikit installed", () -> String.valueOf(AWContainerApp.mFileManager.getAppsCacheFileContents()).contains("uikit"));
        // A file in the app's data folder must survive sign-out and a second sign-in. The gateway
        // must have served the archive only once, so neither sign-in nor the component path
        // installs it again.
        File kept = AWContainerApp.mFileManager.getAppDataFile("uikit", "kept.txt");
        Files.writeString(kept.toPath(), "kept");
        lib.findViewById(R.id.nav_sign_out).performClick();
        login(next(StartupActivity.class));
        lib = next(LibraryActivity.class);
        assertFalse(app("uikit").installInProgress);
        assertEquals(1, gateway.requests().stream().filter(r -> r.optString("path").equals("/uikit/mobile.zip")).count());
        assertTrue(kept.isFile());
    }

    /** An archive with the app's index.html, as notes.zip, cut to its first bytes when given. */
    private File archive(int cut) throws Exception {
        // Written to the app's cache folder with a single index.html entry.
        File zip = new File(app().getCacheDir(), "notes.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>notes</p>".getBytes());
        }
        // A cut of 0 keeps the whole archive. A positive cut keeps only that many leading bytes,
        // which drops the archive's end, where ZipOutputStream writes its central directory on
        // close.
        if (cut > 0) Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), cut));
        return zip;
    }

    @Test
    public void anArchiveOpenedWithTheAppInstallsAfterSignIn() throws Exception {
        openWithTheApp(archive(0));
        // An archive installed this way has no version, so the status reads just "Installed".
        assertEquals("Installed", text("notes", R.id.library_row_status));
        assertTrue(new File(contents("notes"), "index.html").isFile());
    }

    @Test
    public void aDamagedArchiveOpenedWithTheAppInstallsNothing() throws Exception {
        openWithTheApp(archive(45));
        assertFalse(contents("notes").exists());
        assertNotEquals("Installed", text("notes", R.id.library_row_status));
    }

    /** Opens the archive as a file manager would, signs in on the start screen it leads to, then the library shows. */
    private void openWithTheApp(File zip) throws Exception {
        useGateway();
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        // Resolves the screen that handles an ACTION_VIEW intent for application/zip from the
        // manifest, rather than naming a class. That screen is expected to start the start screen.
        String receiver = app().getPackageManager().resolveActivity(open, 0).activityInfo.name;
        Activity opened = Robolectric.buildActivity(Class.forName(receiver).asSubclass(Activity.class), open).setup().get();
        StartupActivity startup = next(StartupActivity.class);
        login(startup);
        idleUntil("startup result", startup::isFinishing);
        // Once sign-in finishes the start screen, its result code goes back to the opening screen
        // with no data, and the library must then start.
        shadowOf(opened).receiveResult(startup.getIntent(), shadowOf(startup).getResultCode(), null);
        lib = next(LibraryActivity.class);
    }
}
