/*
 * Reads a wipe trigger from the launching intent's extras, shows a dialog chosen by that trigger,
 * and runs the wipe through a WipeController. An "admin" trigger starts the wipe at once and
 * offers no buttons, while "newserver" and "newuser" wait for the positive button, and "newuser"
 * first sends a user-change audit. The completion callback dismisses the dialog, may restart the
 * app at StartupActivity, and finishes with RESULT_OK, adding a "didSignoff" extra when it signed
 * off. Cancelling finishes with RESULT_CANCELED. The listeners and callbacks share mDialog and
 * mWipeController.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.WipeController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import org.apache.cordova.device.Device;

/**
 * The Wipe activity shows the wipe dialog for the trigger passed in the intent extras and runs the wipe.
 *
 * An admin wipe starts at once and shows no buttons. A wipe for a new server or a new user waits until the
 * user confirms it with the positive button of the dialog.
 *
 * After an admin wipe, or a new server wipe of a signed-in user, the application is signed off.
 */
public class WipeActivity extends Activity {

    /**
     * Shared by every listener and the completion callback, which dismiss it; it is set once
     * showWipeDialog has built it.
     */
    private AlertDialog mDialog = null;
    /**
     * Stays null until beginDeviceWipe creates it; being non-null is what keeps a second wipe from
     * starting.
     */
    private WipeController mWipeController = null;
    private Bundle mWipeParams;
    private String mWipeTrigger;
    private Device mDevice = new Device();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWipeParams = getIntent().getExtras();
        mWipeTrigger = mWipeParams.getString("wipeTrigger", null);

        // With no trigger, no dialog is shown and no wipe begins.
        if (mWipeTrigger != null) {
            showWipeDialog();

            // For an admin wipe the dialog is shown first, with no buttons, and the wipe begins
            // right away without confirmation.
            if ("admin".equals(mWipeTrigger)) {
                beginDeviceWipe();
            }
        }
    }

    private void showWipeDialog() {
        boolean hidePositiveButton = false;
        int dialogTitle = -1;

        // The trigger picks the title and whether buttons appear; a trigger other than the three
        // known ones also gets no buttons.
        if ("admin".equals(mWipeTrigger)) {
            dialogTitle = R.string.wipe_mdm_title;
            hidePositiveButton = true;
        } else if ("newserver".equals(mWipeTrigger)) {
            dialogTitle = R.string.wipe_server_title;
        } else if ("newuser".equals(mWipeTrigger)) {
            dialogTitle = R.string.wipe_username_title;
        } else {
            hidePositiveButton = true;
        }

        AlertDialog.Builder builder = AlertDialogHelper.create(this);
        builder.setIcon(R.mipmap.ic_launcher);

        if ("newuser".equals(mWipeTrigger)) {
            builder.setTitle(dialogTitle)
                    .setMessage(R.string.wipe_dialog_body_user);
        }else {
            builder.setTitle(dialogTitle)
                    .setMessage(R.string.wipe_dialog_body);
        }

        // Buttons are added only for newserver and newuser. The positive button gets a null
        // listener here so that it exists; its real handler is attached in onShow.
        if (!hidePositiveButton) {
            builder.setNegativeButton(R.string.settings_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            WipeActivity.this.setResult(Activity.RESULT_CANCELED);
                            mDialog.dismiss();
                            WipeActivity.this.finish();
                        }
                    });

            builder.setPositiveButton(R.string.wipe_dialog_confirm, null);
        }

        mDialog = builder.create();

        // Setting the click handler on the shown button instead of through the builder keeps the
        // dialog open after the tap, since a builder listener would dismiss it; the button can be
        // fetched only once the dialog is shown.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both buttons are disabled so the user cannot cancel or confirm
                                // again while the wipe runs.
                                view.setEnabled(false);
                                Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (negativeButton != null) {
                                    negativeButton.setEnabled(false);
                                }
                                // For a user change the audit is sent before the wipe begins.
                                if ("newuser".equals(mWipeTrigger)) {
                                   performUserChangeAudit();
                                }
                                beginDeviceWipe();
                            }
                        });
            }
        });

        // Cancelling the dialog, for example with the back button, gives the same result as the
        // negative button.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                WipeActivity.this.setResult(Activity.RESULT_CANCELED);
                mDialog.dismiss();
                WipeActivity.this.finish();
            }
        });

        mDialog.show();
    }

    /**
     * Starts the wipe once; returns whether a wipe was started by this call.
     */
    private Boolean beginDeviceWipe() {
        Boolean invokedWipe = false;
        // Sign-in state is read here, before the wipe starts, and captured for the callback, which
        // uses it to decide whether a newserver wipe signs off.
        final boolean wasLoggedIn = AWContainerApp.mSessionController.isSignedInOnline();

        // Once mWipeController exists, later calls create nothing and return false; a call with no
        // extras also returns false.
        if (mWipeController == null && mWipeParams != null) {
            mWipeController = new WipeController(mWipeParams, new WipeController.WipeCompleteCallback() {
                @Override
                public void onComplete() {
                    mDialog.dismiss();

                    boolean didSignOff = false;
                    // Example: admin always signs off; newserver signs off only if wasLoggedIn was
                    // true; newuser never signs off and returns plain RESULT_OK.
                    if ("admin".equals(mWipeTrigger)) {
                        signOffApplication();
                        didSignOff = true;
                    } else if ("newserver".equals(mWipeTrigger) && wasLoggedIn) {
                        signOffApplication();
                        didSignOff = true;
                    }

                    if (didSignOff) {
                        Intent result = new Intent();
                        result.putExtra("didSignoff", true);
                        WipeActivity.this.setResult(Activity.RESULT_OK, result);
                    } else {
                        WipeActivity.this.setResult(Activity.RESULT_OK);
                    }
                    WipeActivity.this.finish();
                }
            });

            invokedWipe = true;
        }

        return invokedWipe;
    }

    private void signOffApplication() {
        Intent intent = new Intent(this, StartupActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing task, this activity included, and starts
        // StartupActivity as the root of a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void performUserChangeAudit() {
        // The device name is manufacturer and model joined by a space; the audit text fills the
        // audit_user_change template with the current username, the previous username from the
        // extras, then the device name, in that order.
        String deviceName = mDevice.getManufacturer() + " " + mDevice.getModel();
        String usernameChangeLog = String.format(getString(R.string.audit_user_change), AWContainerApp.mSessionController.getUsername(),
                getIntent().getExtras().getString("previousUserName"), deviceName);
        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserChange, usernameChangeLog, null, null);
    }
}
