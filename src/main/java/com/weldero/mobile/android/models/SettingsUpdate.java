package com.weldero.mobile.android.models;

import android.content.Intent;

import java.io.Serializable;

/**
 * A settings change asked for by whoever started a screen. It holds no data: only its presence in the
 * intent is read (getSettingsUpdate), and AWActivity forwards it to the settings screen under the same
 * extra.
 */
public class SettingsUpdate implements Serializable {

    public static final String EXTRA_SETTINGS_UPDATE = "settings.update";

    /** The update carried by the intent, or null when it has none. */
    public static SettingsUpdate getSettingsUpdate(Intent intent) {
        Object extra = (intent == null) ? null : intent.getSerializableExtra(EXTRA_SETTINGS_UPDATE);
        return (extra instanceof SettingsUpdate) ? (SettingsUpdate) extra : null;
    }
}
