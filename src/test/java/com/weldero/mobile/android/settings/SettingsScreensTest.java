/*
 * Drives the settings screens through their UI against the stub gateway: server address checks, a
 * server change with its wipe confirmation, the settings rows before and after sign-in, the start
 * page choice, app info and the debug log switch. save types an address and taps Save after
 * clearing the shadow dialogs, so answer waits for the dialog that tap raises. changeServer chains
 * settings row 0, the server screen, the wipe screen and its result handed back to the server
 * screen. Outcomes are read from preferences, files on disk and the audits the gateway recorded.
 */
package com.weldero.mobile.android.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.*;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.stubs.gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static android.app.Activity.RESULT_OK;
import static com.weldero.mobile.android.AWContainerApp.mPrefsController;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The server screen, the settings list, start page, app info and more settings. */
public class SettingsScreensTest extends ScreenTestBase {
    static final int LIST = R.id.settings_list_view;
    ServerActivity server;

    private void save(String address) {
        type(server, R.id.server_edit_text, address);
        // Without this reset, dialog() could still return an earlier answer and answer would read
        // its title before the new one appears.
        ShadowDialog.reset();
        server.findViewById(R.id.server_save_button).performClick();
    }

    private String answer() {
        idleUntil("an answer", () -> dialog() != null);
        // String.valueOf turns a null title into text instead of throwing.
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    @Test
    public void serverScreenRejectsBadAddressAndNonGateway() {
        app();
        server = show(ServerActivity.class);
        // An address with a space and no scheme gets the protocol error, while a reachable URL
        // that is not a gateway gets not found.
        save("gateway here");
        assertEquals(server.getString(R.string.http_protocol_error_title), answer());
        save(gateway.url() + "/none");
        assertEquals(server.getString(R.string.settings_server_not_found_title), answer());
        // Neither rejected address was stored.
        assertFalse(mPrefsController.hasPref("ServerAddress"));
    }

    private void changeServer(SettingsActivity settings, String address, int button) {
        // Row 0 of the settings list starts the server screen; the started intent builds it.
        server = Robolectric.buildActivity(ServerActivity.class, open(settings, LIST, 0, ServerActivity.class)).setup().get();
        save(address);
        WipeActivity wipe = next(WipeActivity.class);
        assertEquals("newserver", wipe.getIntent().getStringExtra("wipeTrigger"));
        // Either button ends the wipe screen, and its result code is then handed to the server
        // screen as the system would.
        dialog().getButton(button).performClick();
        idleUntil("wiped", wipe::isFinishing);
        shadowOf(server).receiveResult(wipe.getIntent(), shadowOf(wipe).getResultCode(), null);
    }

    @Test
    public void serverChangeKeepsOnCancelAndWipesOnConfirm() throws Exception {
        useGateway();
        // A second gateway on a free port (0) sharing the data directory is the new server;
        // finally stops it whatever the outcome.
        GatewayServer other = new GatewayServer(dataDir);
        other.start(0);
        try {
            // A stored preference and a one-byte download file are the user data a confirmed wipe
            // must remove and a cancelled one must keep.
            mPrefsController.setPrefString("firstName", "Alice");
            File data = FileManager.getInstance().getAppDownloadFile("weldlog");
            Files.write(data.toPath(), new byte[]{1});
            SettingsActivity settings = show(SettingsActivity.class);

            // Cancel keeps the old address and the file, and leaves the address field and Save
            // enabled, so the screen still checks a new address.
            changeServer(settings, other.url(), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(gateway.url(), mPrefsController.getPrefString("ServerAddress", null));
            assertTrue(data.exists());
            assertTrue(server.findViewById(R.id.server_edit_text).isEnabled() && server.findViewById(R.id.server_save_button).isEnabled());
            save(gateway.url() + "/none");
            assertEquals(server.getString(R.string.settings_server_not_found_title), answer());

            // Confirm: the server screen ends with RESULT_OK, settings passes it on with
            // RESULT_OK, the address switches and the preference and file are gone.
            changeServer(settings, other.url(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(RESULT_OK, shadowOf(server).getResultCode());
            shadowOf(settings).receiveResult(server.getIntent(), RESULT_OK, null);
            assertEquals(RESULT_OK, shadowOf(settings).getResultCode());
            assertEquals(other.url(), mPrefsController.getPrefString("ServerAddress", null));
            assertFalse(mPrefsController.hasPref("firstName"));
            assertFalse(data.exists());
        } finally {
            other.stop();
        }
    }

    @Test
    public void settingsRowsFollowSessionAndOpenTheirScreens() {
        useGateway();
        SettingsActivity settings = show(SettingsActivity.class);
        String row = "Server " + gateway.url();
        // Signed out there are four rows; Offline PIN is added second once signed in, moving the
        // others down by one.
        assertEquals(asList(row, "Start page", "App info", "More settings"), rows(settings, LIST));
        signIn(show(StartupActivity.class), "alice");
        // Signing in leads on to PIN setup.
        next(PinSetupActivity.class);

        settings = show(SettingsActivity.class);
        assertEquals(asList(row, "Offline PIN", "Start page", "App info", "More settings"), rows(settings, LIST));
        Class<?>[] screens = {ServerActivity.class, PinSetupActivity.class, StartPageActivity.class, AppInfoActivity.class, MoreSettingsActivity.class};
        // Taps each row by its position and checks the screen it starts; position 1 opens PIN
        // setup.
        for (int i = 0; i < screens.length; i++) {
            open(settings, LIST, i, screens[i]);
        }
        server = show(ServerActivity.class);
        // Signed in, the address field has no key listener and Save is gone, so the server cannot
        // be changed.
        assertNull(((EditText) server.findViewById(R.id.server_edit_text)).getKeyListener());
        assertEquals(View.GONE, server.findViewById(R.id.server_save_button).getVisibility());
    }

    @Test
    public void startPageChoiceIsStoredAuditedAndOpensAfterSignIn() throws Exception {
        useGateway();
        settings("\"offlineAccessPermitted\": true", "\"offlineAccessPermitted\": false");
        StartPageActivity page = show(StartPageActivity.class);
        // "*" marks the checked row: Library before the tap, Activity after tapping position 1.
        assertEquals(asList("Library*", "Activity"), rows(page, R.id.startpage_list_view));
        ((ListView) page.findViewById(R.id.startpage_list_view)).performItemClick(null, 1, 1);
        assertEquals(asList("Library", "Activity*"), rows(page, R.id.startpage_list_view));
        assertEquals("activity", mPrefsController.getPrefString("startScreen", null));
        // The audit details name the old and new choice, from library to activity.
        idleUntil("audit", () -> audited("SettingUpdate", "from library to activity"));

        signIn(show(StartupActivity.class), "alice");
        // After sign-in the stored choice opens NotificationsActivity.
        next(NotificationsActivity.class);
    }

    @Test
    public void appInfoListsLauncherAndAppsAndOpensPrivacyPolicy() throws Exception {
        app();
        // Three apps: installed, updatable with a version, and installable without one.
        for (String app : new String[]{"{name:a,displayName:A,version:1.2,installStatus:installed}",
                "{name:b,displayName:B,version:2.0,installStatus:updatable}", "{name:c,displayName:C,installStatus:installable}"}) {
            AppDataModel model = new AppDataModel(new JSONObject(app));
            AWContainerApp.mAppsListData.put(model.name, model);
        }
        AppInfoActivity info = show(AppInfoActivity.class);
        // The launcher row comes first, the installable app is not listed, and the privacy policy
        // is last at position 3.
        assertEquals(asList("Weldero 1.0", "A 1.2", "B 2.0", "Privacy policy"), rows(info, R.id.settings_app_info_list_view));
        Intent policy = open(info, R.id.settings_app_info_list_view, 3, ModalExternalWebviewActivity.class);
        assertEquals(info.getString(R.string.general_build_properties_privacy_policy_url), policy.getStringExtra("url"));
    }

    @Test
    public void debugSwitchTurnsLogsOnAndOffAndIsAudited() {
        useGateway();
        SettingsActivity settings = show(SettingsActivity.class);
        for (boolean on : new boolean[]{true, false}) {
            // Signed out, row 3 is More settings; each pass opens a fresh screen and taps the
            // switch once, first turning logs on, then off.
            var more = Robolectric.buildActivity(MoreSettingsActivity.class, open(settings, LIST, 3, MoreSettingsActivity.class)).setup();
            // The switch is item 0 of the preference fragment's list inside the content view.
            ListView prefs = more.get().getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
            idleUntil("switch shown", () -> prefs.getAdapter() != null);
            prefs.performItemClick(null, 0, 0);
            more.pause().stop();
            // Captured logs are cleared first, so the probe shows up only when DebugLog is
            // writing.
            ShadowLog.clear();
            DebugLog.d("probe", "on");
            assertEquals(on, !ShadowLog.getLogsForTag("probe").isEmpty());
            // The audit details give the old and new value, "from false to true" and then "from
            // true to false".
            idleUntil("audit", () -> audited("SettingUpdate", "from " + !on + " to " + on));
        }
    }
}
