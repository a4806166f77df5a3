/*
 * Sets up the installed app's page as the caller of Cordova plugins. openApp writes a bare
 * index.html into the weldlog app folder and starts AppViewActivity on it. attach points the
 * plugin manager and the queue of messages to the page at a given screen, call runs a plugin
 * action as the page would, and await polls that queue until an expected encoded answer appears.
 * Answers pile up in one buffer from the last attach, so await matches anything sent since then,
 * in any order.
 */
package com.weldero.mobile.android.plugins;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** The installed app weldlog's page in AppViewActivity, calling its plugins as cordova.js would. */
public abstract class AppPageTestBase extends HostTestBase {
    protected AppViewActivity view;
    protected File index;
    private PluginManager plugins;
    private NativeToJsMessageQueue toPage;
    /**
     * Encoded answers gathered since the last attach; attach clears it, so awaits only see text
     * popped from the newly attached screen's queue.
     */
    private final StringBuilder answers = new StringBuilder();

    protected void openApp() throws Exception {
        useGateway();
        AWContainerApp.mFileManager.createFoldersForApp("weldlog", "app");
        index = new File(AWContainerApp.mFileManager.getAppContentsFolderPath("weldlog"), "index.html");
        Files.write(index.toPath(), "<html/>".getBytes());
        view = attach(Robolectric.buildActivity(AppViewActivity.class, new Intent().putExtra("appName", "weldlog")).setup().get());
    }

    /** From now on the calls and answers are those of the page in this screen. */
    protected <T extends Activity> T attach(T page) {
        plugins = plugins(page);
        toPage = toPage(plugins, "AWPages");
        answers.setLength(0);
        return page;
    }

    /** Opens a modal page of the app through AWPages and attaches to it. */
    protected ModalAppWebviewActivity modal(String path, String title, String closeTitle) {
        // In Cordova's encoding, S01 m0 is a success for callback m0 with keepCallback off and
        // status OK; F09 is a failure with status ERROR.
        call("AWPages", "openModalAppWebView", "m0", "[\"" + path + "\",\"" + title + "\",\"" + closeTitle + "\"]");
        await("S01 m0");
        return attach(next(ModalAppWebviewActivity.class));
    }

    protected void call(String plugin, String action, String id, String args) {
        plugins.exec(plugin, action, id, args);
    }

    protected void await(String answer) {
        idleUntil(answer, () -> {
            // Each poll pops whatever is queued for the page, and null means nothing new. Escaped
            // slashes are turned back so expected paths and URLs can be written plainly.
            String sent = toPage.popAndEncode(false);
            return answers.append(sent == null ? "" : sent.replace("\\/", "/")).indexOf(answer) >= 0;
        });
    }
}
