package com.weldero.mobile.android.session;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.StartupActivity;

import org.robolectric.Robolectric;



/** Starts the app and signs in through its screens, as a user would; not a test. */
abstract class SignInBase extends HostTestBase {
    StartupActivity startup;

    void start() {
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    void signIn(String user) {
        useGateway();
        start();
        signIn(startup, user);
    }

    /** Hands a finished screen's result to the start screen, as the system would. */
    void back(Activity done) {
        returnTo(startup, done);
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static View focus(Activity a) {
        return a.getWindow().getDecorView().findFocus();
    }

    /** Taps the first box and types, each digit into the box that has the focus then. */
    static void type(Activity a, int firstBox, String digits) {
        a.findViewById(firstBox).requestFocus();
        for (char digit : digits.toCharArray()) {
            ((EditText) focus(a)).setText(String.valueOf(digit));
        }
    }
}
