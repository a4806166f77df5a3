/*
 * Wraps android.util.Log so messages are written only when both a user preference and the app
 * configuration allow debug logging. enableDebug loads the two flags; before it runs, and whenever
 * either flag is false, every logging method drops its message. When the stored preference differs
 * from the current flag, enableDebug records an audit event with the old and new values before
 * updating.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldero.mobile.android.appControllers.AuditRequestController;

public class DebugLog {

    /**
     * Mirrors the "debugLogging" preference, while allowLogs comes from the app configuration;
     * both start false.
     */
    private static boolean debugMode = false;
    private static boolean allowLogs = false;

    public static void enableDebug(Context context, AppConfig config) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The comparison uses the old value before it is overwritten below; on the first call
        // debugMode is still false, so a stored true is audited, which needs the audit controller
        // and Application already set.
        if (debugMode != sharedPreferences.getBoolean("debugLogging", false)) {
            AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate, String.format(
                    AWContainerApp.Application.getApplicationContext().getString(R.string.audit_changed_debug_mode),
                    String.valueOf(debugMode),
                    String.valueOf(sharedPreferences.getBoolean("debugLogging", false))), null, null);
        }

        debugMode = sharedPreferences.getBoolean("debugLogging", false);
        allowLogs = config.getAllowDebugLogs();
    }

    /**
     * Every logging method applies the same two-flag gate before passing its arguments to Log.
     */
    public static void d(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debugMode && allowLogs) {
            Log.d(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (debugMode && allowLogs) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (debugMode && allowLogs) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (debugMode && allowLogs) {
            Log.i(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (debugMode && allowLogs) {
            Log.v(tag, msg, tr);
        }
    }

}
