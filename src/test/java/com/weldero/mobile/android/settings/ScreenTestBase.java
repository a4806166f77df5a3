/*
 * Helpers shared by the settings and startup tests for acting like a user: open screens, type into
 * fields, read a list as text, tap rows and check the started screen, and search the audits the
 * stub gateway recorded. rows renders each row afresh from the adapter and flattens its visible
 * texts depth-first through texts.
 */
package com.weldero.mobile.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.activities.*;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What a new process has, and a user's taps and looks. */
abstract class ScreenTestBase extends HostTestBase {
    static <T extends Activity> T show(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Each row of a list as shown: its visible texts, "*" after a checked one. */
    static List<String> rows(Activity screen, int list) {
        ListView view = screen.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row view; trim drops the space
            // texts puts before the first text.
            rows.add(texts(view.getAdapter().getView(i, null, view)).trim());
        }
        return rows;
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each text is preceded by a space, so a row with labels "Server" and an address reads
        // "Server <address>" after trim; a checked Checkable text gets "*".
        if (v instanceof TextView) return " " + ((TextView) v).getText() + (v instanceof Checkable && ((Checkable) v).isChecked() ? "*" : "");
        String s = "";
        // The pattern variable g binds only for a ViewGroup; any other view leaves the loop unrun
        // and contributes "".
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) s += texts(g.getChildAt(i));
        return s;
    }

    /** Taps a row and returns the screen it starts. */
    Intent open(Activity screen, int list, int position, Class<?> expected) {
        ((ListView) screen.findViewById(list)).performItemClick(null, position, position);
        // Consumes the started intent, so a later check sees only what starts after this tap.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    boolean audited(String type, String details) {
        // optString yields "" for a missing field, so such audits never match the type.
        return gateway.audits().stream().anyMatch(a -> a.optString("eventType").equals(type) && a.optString("details").contains(details));
    }
}
