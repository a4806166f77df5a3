/*
 * Runs AWSecureStorage actions from the app page and reads their encoded answers. One test
 * downloads a gateway resource into the app's data folder, reads back its entry, checks that it
 * exists, removes it and checks again. The other runs from a modal page and checks that missing
 * files and paths leaving the data folder are refused.
 */
package com.weldero.mobile.android.plugins;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** AWSecureStorage called as cordova.js would; answers read from the queue to the page. */
public class SecureStorageTest extends AppPageTestBase {
    private void call(String action, String id, String args) {
        call("AWSecureStorage", action, id, args);
    }

    @Test
    public void storesRetrievesAndRemovesAFile() throws Exception {
        openApp();
        // The arguments are the source URL, the target path, a flag and a token; the file lands at
        // docs/v.json in weldlog's data folder.
        call("store", "c1", "[\"" + gateway.url() + "/v3/admin/version\",\"/docs/v.json\",false,\"t1\"]");
        await("S01 c1 {\"isFile\":true");
        File stored = AWContainerApp.mFileManager.getAppDataFile("weldlog", "docs/v.json");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("\"version\""));
        call("retrieve", "c2", "[\"docs/v.json\"]");
        call("fileExistsAtPath", "c3", "[\"docs/v.json\"]");
        // The retrieve answer is matched without its status prefix; its JSON carries the path with
        // a leading slash and the file URI.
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
        openApp();
        modal("index.html", "Log", "Done");
        call("retrieve", "c1", "[\"none.txt\"]");
        await("F09 c1 sFile does not exist.");
        // Percent-encoded dot segments are refused just like plain ../ segments.
        call("store", "c2", "[\"" + gateway.url() + "\",\"a/%2e%2e/%2e%2e/x\",false,\"t2\"]");
        await("F09 c2 sInvalid file path.");
        call("removeFile", "c3", "[\"../../apps/weldlog/contents/index.html\"]");
        await("F09 c3 sInvalid file path.");
        // A lone % that forms no valid escape fails with a different message.
        call("retrieve", "c4", "[\"100%.txt\"]");
        await("F09 c4 sUnable to retrieve file information.");
    }
}
