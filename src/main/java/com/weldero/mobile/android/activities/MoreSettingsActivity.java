package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

/**
 * The more settings activity that uses a fragment to display the list of more application specific settings.
 *
 */
public class MoreSettingsActivity extends PreferenceActivity {
    /**
     * Allows the application to initialize itself.
     *
     * Called when the activity is first created.
     * @param   savedInstanceState  Reference to a Bundle object that contains the activity's previous state, if so that state.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.MoreSettingsStyle);
        // The fragment replaces the root content view, so the list built from the preferences
        // resource fills the whole screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MoreSettingsFragment()).commit();
    }

    /**
     * Called when the activity is no longer visible to the user.
     * Applies the debug settings before the activity stops.
     */
    @Override
    protected void onStop() {
        // Settings may have been changed on this screen, so the debug option is applied from the
        // app configuration each time the screen stops, before the superclass stops.
        DebugLog.enableDebug(this, AWContainerApp.appConfig);
        super.onStop();
    }

    /**
     * Start, pause and user interaction are forwarded to the shared auto-logout instance so it
     * also tracks use of this screen.
     */
    @Override
    protected void onStart () { super.onStart(); AutoLogoutActivity.sharedInstance.onStart();  }
    @Override
    protected void onPause () { super.onPause(); AutoLogoutActivity.sharedInstance.onPause();  }
    @Override
    public void onUserInteraction () { super.onUserInteraction(); AutoLogoutActivity.sharedInstance.onUserInteraction();}
    /**
     * The nested MoreSettingsFragment class is a preference fragment that sets the preference resource to the preferences.
     */
    public static class MoreSettingsFragment extends PreferenceFragment {
        /**
         * Creates the settings fragment and adds the settings from the resource.
         * @param savedInstanceState Reference to the previously saved state.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
