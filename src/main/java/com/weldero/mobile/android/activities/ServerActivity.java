package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;

/* The ServerActivity is a child activity of SettingsActivity and is started when the user
 * taps on `Server` in Settings.
 *
 * The server activity offers a form where the user is asked for entering in the ci7
 * server's url. The server must be valid and must be working with MCD.
 */
public class ServerActivity extends AutoLogoutActivity {

    /* It's similar to the Settings Activity as it's SettingsActivity's child activity. The
     * activity is started for result if the user changes the url of the server.
     * Once result is back we know if we should update the url.
     */
    public static final int WIPE_REQUEST = 10;

    /** Members **/
    private ServerController mServerController = new ServerController();
    /**
     * Taken from the app-wide instance when the activity is constructed; setSessionController
     * replaces it so the checks below can run against another controller.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;

    /** Life Cycle Events **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_server);

        /* When cancel button is clicked in the Server screen, we return a NOT OK result back
         * to SettingsActivity.
         */
        cancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(false);
            }
        });

        /* When save is tapped.
         * 1. we disable the view's controls to prevent the user from, somehow interacting
         *    with the screen while data is "saving".
         * 2. check if the url that was entered is valid by the URI's standard. If it is,
         *    2.1. we call the server controller and ask if this server works as an AppWorks
         *         vendor or not. If it does work then:
         *         2.1.1 If the server is a replacement of an existing server, then prompt an
         *               alert and ask the user if it wants to delete the old server and all
         *               the saved documents. If it answers yes, we update the new server's url
         *               to be default and close the Server screen.
         *         2.1.2 If this is a new server then, silently, we update the server's url
         *               to be default and close the Server screen.
         *         2.1.3 If user answers no, then do nothing
         *    2.2. If it doesn't work, inform the user and let her try again.
         * 3. If the url is not valid, inform the user and let her try again.
         */
        saveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Controls stay disabled until the server check finishes, so save cannot be tapped
                // again while a check is already running. Each branch that keeps the user on this
                // screen turns them back on.
                enableControls(false);

                // Read once and kept final so the asynchronous callback checks and saves the same
                // text that was validated.
                final String server = serverEditText().getText().toString();

                if (isValidUrl(server)) {

                    OtdsController otdsController = new OtdsController();

                    mServerController.isValidServer(server, mSessionController.isOnline(), otdsController, new ServerController.ValidServerCallback() {
                        @Override
                        public void onComplete(boolean isValidServer) {

                            if (isValidServer) {

                                // This is false when no server was stored yet or when the same url
                                // is entered again. Both cases save directly without the wipe
                                // prompt.
                                if (isServerChange(server)) {

                                    // Controls stay disabled while WipeActivity is shown. The url
                                    // is saved only in onActivityResult, after the wipe returns
                                    // RESULT_OK.
                                    showServerChangeDialog();

                                    // getServer() still returns the previous url here because
                                    // nothing has been saved yet. The audit line therefore gets
                                    // the old url and then the new one, logged when the prompt
                                    // opens rather than when the user confirms.
                                    AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.ServerChange, String.format(getString(R.string.audit_changed_server_url), mServerController.getServer(), server), null, null);
                                }
                                else {

                                    enableControls(true);
                                    // Stores the url and finishes with RESULT_OK, so
                                    // SettingsActivity closes as well.
                                    saveServerUrl(server);

                                    AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.ServerChange, server, null, null);
                                }
                            }
                            else {

                                enableControls(true);
                                showNonAppWorksServerError();
                            }
                        }
                    });
                }
                else {

                    enableControls(true);
                    showInvalidServerError();
                }
            }
        });

        configureControls();
    }

    /** Mock setters **/
    void setSessionController(SessionController sessionController) {
        mSessionController = sessionController;
    }

    void setServerController(ServerController serverController) {
        mServerController = serverController;
    }

    /** Configuration **/
    /* If user is signed in, then we shouldn't allow, them to edit the ci7 server's url. The user
     * should first sign out, and then be able to edit the url.
     */
    void configureControls() {

        // Signed in online or offline, the field becomes read-only and save is hidden. Only cancel
        // is left, so the stored url cannot change during a session.
        if (mSessionController.isSignedInOnline() || mSessionController.isSignedInOffline()) {

            serverEditText().setFocusable(false);
            serverEditText().setKeyListener(null);
            saveButton().setVisibility(View.GONE);
        }

        // Pre-fills the stored url, so an unchanged save counts as no server change.
        if (mServerController.isServerSet()) {
            serverEditText().setText(mServerController.getServer());
        }
    }

    /** View Lifecycle **/
    private ImageButton cancelButton() {
        return (ImageButton) findViewById(R.id.server_cancel_button);
    }

    ImageButton saveButton() {
        return (ImageButton) findViewById(R.id.server_save_button);
    }

    EditText serverEditText() {
        return (EditText) findViewById(R.id.server_edit_text);
    }

    /* While the activity is making the ci7 server check after the user taps on save,
     * we disable the controls as a UI trick on having the user thinking that something is
     * happening and it should for a moment not be able to retap on save.
     */
    void enableControls(boolean isEnabled) {

        serverEditText().setEnabled(isEnabled);
        saveButton().setEnabled(isEnabled);
        cancelButton().setEnabled(isEnabled);
    }

    private void closeView(boolean isSuccess) {

        // SettingsActivity closes itself only on RESULT_OK. RESULT_CANCELED returns the user to
        // the settings list.
        setResult((isSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
        finish();
    }

    /* Sanity checker. Checks the standard of the url that was entered.
     */
    boolean isValidUrl(String url) {

        return mServerController.isValidUrl(url);
    }

    /* Checks if user has changed the url of her previous defined server.
     */
    boolean isServerChange(String url) {

        // With no stored server, every url counts as new and no wipe is requested.
        boolean isServerChange = false;

        if (mServerController.isServerSet()) {
            isServerChange = !mServerController.getServer().equals(url);
        }

        return isServerChange;
    }

    /* Updates the user's server with a new url and takes her back to settings.
     */
    private void saveServerUrl(String url) {

        mServerController.setServer(url);
        closeView(true);
    }

    /* Inform user that url is not valid as defined by the URI's standard.
     */
    private void showInvalidServerError() {

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.http_protocol_error_title))
            .setMessage(getString(R.string.http_protocol_error_message))
            .setNegativeButton(getString(R.string.settings_alert_ok), null)
            .create()
            .show();
    }

    /* Inform user that url may be valid but the server does not work with AppWorks.
     */
    private void showNonAppWorksServerError() {

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_server_not_found_title))
            .setMessage(getString(R.string.settings_server_not_found_message))
            .setNegativeButton(getString(R.string.settings_alert_ok), null)
            .create()
            .show();
    }

    /* If the user has entered a valid url for a server that is AppWorks compatible
     * it may be for the same or a new server. If it is a similar server then we
     * don't have to do anything.
     * But if it is a new abddress, then we have to warn the user that if she
     * decides to proceed, then all the saved documents and tasks for the previous
     * saved server should be deleted.
     * If user confirms that wants to proceed with the update of the new server, then
     * the dialog returns a positive statement. And then the method updates the server's
     * base url to be default and returns from the Server activity.
     */
    private void showServerChangeDialog() {

        Intent intent = new Intent(this, WipeActivity.class);
        // Tells WipeActivity that the wipe is triggered by a new server url.
        intent.putExtra("wipeTrigger", "newserver");

        // WIPE_REQUEST shares the value 10 with SettingsActivity.SERVER_REQUEST_CODE. They are
        // separate activities, so the codes do not collide.
        startActivityForResult(intent, WIPE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK saves the url. The url is read again from
        // the field, which has stayed disabled since validation; any other result enables the
        // controls again.
        super.onActivityResult(requestCode, resultCode, data);

        // WipeActivity will have already wiped everything

        if (Activity.RESULT_OK == resultCode) saveServerUrl(serverEditText().getText().toString());
        else enableControls(true);
    }
}
