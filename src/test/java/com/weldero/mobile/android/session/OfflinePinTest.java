/*
 * Covers the offline PIN. A four-digit PIN stored earlier leads, after a security alert, to
 * PinSetupActivity, where a six-digit PIN replaces it. The MDM policy from sign-in is kept for a
 * cold start, a returning user signs in offline with the PIN, offline failures end in the startup
 * error view, and an indicator tracks connectivity. returningUser stores the PIN and the policy
 * state before start, so the app begins at PinSignInActivity.
 */
package com.weldero.mobile.android.session;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.*;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.weldero.mobile.android.AWContainerApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OfflinePinTest extends SignInBase {

    @Test
    public void shortPinIsReplacedThroughPinSetup() throws Exception {
        app();
        // A four-digit PIN is stored before sign-in, and the alert after sign-in leads to setting
        // a new one.
        new PinController().setPin("1234");
        signIn("alice");
        idleUntil("security alert", () -> dialog() != null);
        ok();
        PinSetupActivity setup = next(PinSetupActivity.class);
        View save = setup.findViewById(R.id.pin_setup_save_button);
        TextView fifth = setup.findViewById(R.id.set_pin_5);
        // Typing from the first box fills five boxes. A delete key in the focused box clears the
        // fifth, and save stays disabled until six digits are in.
        type(setup, R.id.set_pin_1, "12345");
        focus(setup).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(fifth.isFocused() && fifth.length() == 0 && !save.isEnabled());
        type(setup, R.id.set_pin_5, "56");
        assertTrue(save.isEnabled());
        TextView show = setup.findViewById(R.id.pin_setup_show_numbers_button);
        // Show numbers removes the masking transformation and switches the button to the hide
        // label.
        show.performClick();
        assertNull(fifth.getTransformationMethod());
        assertEquals(setup.getString(R.string.pin_setup_hide_numbers), show.getText().toString());
        save.performClick();
        assertTrue(setup.isFinishing());
        // The new PIN tests true, and the stored preference does not hold it in plain text.
        assertEquals("true", new PinController().testPin("123456"));
        assertFalse(app().getSharedPreferences("ClientPreferences", 0).getString("encryptedPIN", "").contains("123456"));
        idleUntil("audit", () -> audit("SettingUpdate") != null);
        assertTrue(audit("SettingUpdate").getString("details").endsWith(setup.getString(R.string.audit_changed_pin)));
        back(setup);
        assertEquals(LibraryActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The PIN is bound to this device's key store; one stored before the key store's key was used is read, then stored under it.
        SharedPreferences prefs = app().getSharedPreferences("ClientPreferences", 0);
        prefs.edit().putString("encryptedPIN", "0123456789abcdef95N+CzsQRC3NTYNTNb17ZVQS7L9HsA==").commit();
        assertEquals("true", new PinController().testPin("123456"));
        // Once it has been read, the value is stored again in the new form, so it no longer begins
        // with the old prefix.
        assertFalse(prefs.getString("encryptedPIN", "").startsWith("0123456789abcdef"));
        // With the encryption keys removed and prefs set up again, the stored PIN can no longer be
        // read, and the getter gives null rather than the default none.
        mPrefsController.removeEncryptionKeys();
        mPrefsController.init(app());
        assertNull(mPrefsController.getPrefString("encryptedPIN", "none"));
    }

    @Test
    public void policyFromGatewayIsKeptForColdStart() throws Exception {
        settings("\"passwordExpiry\": 30", "\"passwordExpiry\": 7");
        signIn("bob");
        next(PinSetupActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.settings_list_view);
        // The offline PIN row in settings opens PinSetupActivity as well.
        shadowOf(rows).performItemClick(shadowOf(rows).findIndexOfItemContainingText(settings.getString(R.string.settings_offline_pin)));
        next(PinSetupActivity.class);
        MdmPolicyDataModel policy = MdmPolicyDataModel.getInstance();
        // The policy model is cleared and then read again by init alone, so passwordExpiry 7 and
        // both flags must come from what sign-in stored.
        policy.reset();
        MDMPolicyController.getInstance().init();
        assertTrue(policy.offlineAccessPermitted && policy.canStorePassword && policy.passwordExpiry == 7);
    }

    /** A user who set a PIN online earlier starts the app offline: the policy and the PIN are in prefs. */
    private PinSignInActivity returningUser(String pin, Runnable offline) {
        useGateway();
        // Offline login is allowed, the PIN is stored and the policy controller is set up, all
        // before the network is cut and the app is started.
        mPrefsController.setPrefBoolean("canLoginOffline", true);
        new PinController().setPin(pin);
        MDMPolicyController.getInstance().init();
        offline.run();
        start();
        return next(PinSignInActivity.class);
    }

    @Test
    public void offlineSignInWithPin() {
        PinSignInActivity pin = returningUser("123456", () -> shadowOf(network()).setActiveNetworkInfo(null));
        type(pin, R.id.signin_pin_1, "654321");
        pin.findViewById(R.id.pin_signin_button).performClick();
        // A wrong PIN shows the incorrect-PIN dialog; the right one then signs in offline and
        // finishes the PIN screen.
        assertEquals(pin.getString(R.string.app_error_incorrect_pin), shadowOf(dialog()).getMessage().toString());
        type(pin, R.id.signin_pin_1, "123456");
        pin.findViewById(R.id.pin_signin_button).performClick();
        assertTrue(pin.isFinishing() && mSessionController.isSignedInOffline());
        back(pin);
        next(LibraryActivity.class);
        // The library opens with its app list loaded while offline.
        assertTrue(mAppListController.isListLoaded());
    }

    @Test
    public void offlineErrorPaths() {
        // The stored four-digit PIN differs from the six digits typed, and here the gateway is
        // stopped instead of the network being removed.
        PinSignInActivity pin = returningUser("1234", gateway::stop);
        type(pin, R.id.signin_pin_1, "123456");
        pin.findViewById(R.id.pin_signin_button).performClick();
        // After the dialog, the PIN screen closes and startup shows both retry and settings.
        ok();
        idleUntil("PIN screen closed", pin::isFinishing);
        back(pin);
        View retry = startup.findViewById(R.id.retry_button);
        assertTrue(retry.isShown() && startup.findViewById(R.id.login_settings).isShown());
        // With no stored PIN, retry starts no screen and the error view stays.
        mPrefsController.clearPref("encryptedPIN");
        retry.performClick();
        idleUntil("error view", retry::isShown);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void offlineIndicatorFollowsConnectivity() {
        useGateway();
        View indicator = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.offline_indicator);
        NetworkInfo connected = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Losing the network and broadcasting the change grows the indicator to a height of 96;
        // restoring the network sets it back to 0.
        idleUntil("offline indicator", () -> indicator.getLayoutParams().height == 96);
        assertFalse(mSessionController.isOnline());
        shadowOf(network()).setActiveNetworkInfo(connected);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("indicator hidden", () -> indicator.getLayoutParams().height == 0);
    }
}
