package com.weldero.mobile.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

/** AWSecureStorage called as cordova.js would; answers read from the queue to the page. */
public class SecureStorageTest extends HostTestBase {
    private PluginManager plugins;
    private NativeToJsMessageQueue toPage;
    private final StringBuilder answers = new StringBuilder();

    private void open(Class<? extends Activity> host, Intent intent) throws Exception {
        useGateway();
        AWContainerApp.mFileManager.createFoldersForApp("weldlog", "app");
        Files.write(Paths.get(AWContainerApp.mFileManager.getAppContentsFolderPath("weldlog"), "index.html"), "<html/>".getBytes());
        Activity activity = Robolectric.buildActivity(host, intent.putExtra("appName", "weldlog")).setup().get();
        plugins = plugins(activity);
        toPage = toPage(plugins, "AWSecureStorage");
    }

    private void call(String action, String id, String args) {
        plugins.exec("AWSecureStorage", action, id, args);
    }

    private void await(String answer) {
        idleUntil(answer, () -> {
            String sent = toPage.popAndEncode(false);
            return answers.append(sent == null ? "" : sent.replace("\\/", "/")).indexOf(answer) >= 0;
        });
    }

    @Test
    public void storesRetrievesAndRemovesAFile() throws Exception {
        open(AppViewActivity.class, new Intent());
        call("store", "c1", "[\"" + gateway.url() + "/v3/admin/version\",\"/docs/v.json\",false,\"t1\"]");
        await("S01 c1 {\"isFile\":true");
        File stored = AWContainerApp.mFileManager.getAppDataFile("weldlog", "docs/v.json");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("\"version\""));
        call("retrieve", "c2", "[\"docs/v.json\"]");
        call("fileExistsAtPath", "c3", "[\"docs/v.json\"]");
        await("c2 {\"path\":\"/docs/v.json\",\"nativeURL\":\"" + Uri.fromFile(stored) + "\"}");
        await("S01 c3 t");
        call("removeFile", "c4", "[\"docs/v.json\"]");
        await("S01 c4 ");
        assertFalse(stored.exists());
        call("fileExistsAtPath", "c5", "[\"docs/v.json\"]");
        await("S01 c5 f");
    }

    @Test
    public void refusesMissingFilesAndParentPathsInModalPage() throws Exception {
        open(ModalAppWebviewActivity.class, new Intent().putExtra("url", "index.html").putExtra("type", "app"));
        call("retrieve", "c1", "[\"none.txt\"]");
        await("F09 c1 sFile does not exist.");
        call("store", "c2", "[\"" + gateway.url() + "\",\"a/%2e%2e/%2e%2e/x\",false,\"t2\"]");
        await("F09 c2 sInvalid file path.");
        call("removeFile", "c3", "[\"../../apps/weldlog/contents/index.html\"]");
        await("F09 c3 sInvalid file path.");
    }
}
