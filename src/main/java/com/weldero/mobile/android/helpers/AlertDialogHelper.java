package com.weldero.mobile.android.helpers;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Makes the app's alert dialog builders, so every dialog has the same look.
 */
public final class AlertDialogHelper {

    private AlertDialogHelper() {
    }

    /**
     * A builder with the light Material alert theme the app's activities use; the caller sets the
     * title, message and buttons.
     */
    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
