package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.SettingsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

/* The SettingsActivity is instantiated when the user tapps on the Settings icon
 * that resides on the right part of AWContainerActivity's subheader bar.
 *
 * The settings activity only displays a list where a user can select a list's row
 * and be moved to another view, ie: Server activity, Start page activity, etc.
 */

public class SettingsActivity extends AutoLogoutActivity {

    /* It's important for list rows to have a identifier, so when the list view
     * initializes, populates and binds each row, it will know which view it should
     * display based on the identifier value.
     */
    private static final String SERVER_IDENTIFIER = "server";
    /**
     * Only SERVER_IDENTIFIER changes click handling. The other identifiers just label their rows.
     */
    private static final String OFFLINE_PIN_IDENTIFIER = "offline_pin";
    private static final String START_PAGE_IDENTIFIER = "start_page";
    private static final String APP_INFO_IDENTIFIER = "app_info";
    private static final String MORE_SETTINGS_IDENTIFIER = "more_settings";

    // This is the Android identifier for the second IntentStarted activity. It is used to identify
    // which activity has returned when we get an intent response.
    public static final int SERVER_REQUEST_CODE = 10;

    /** Members **/
    private ServerController mServerController = new ServerController();

    /** Life cycle Events **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // we access the list view of the activity's layout.
        ListView listView = settingsListView();

        // we call here getSettingsListItems(); to pupolate with row models and keep it
        // synchronized in both places so as we don't access it many times.
        ArrayList<SettingsRowModel> listItems = getSettingsListItems(mServerController, getSessionController(), getAppConfig());

        // the list view is bound with an adapter that is initialized providing the contents
        // and the layout that should be used.
        bindListView(listView, settingsAdapter(listItems), listItems);

        /* if back is tapped, we go back to the AWContainerActivity and return a NOT OK result */
        backButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(false);
            }
        });
    }

    // Accessors for the application and session controllers
    public AppConfig getAppConfig() { return AWContainerApp.appConfig; }
    /**
     * These are app-wide instances, read each time the settings list is built.
     */
    public SessionController getSessionController() { return AWContainerApp.mSessionController; }

    /* This method co-ordinates the list view, list adapter and the row views gets bounded.
     * When a list row is selected we check if it is the Server, because it may have additional
     * steps and behaved differently. If it is not the Server, then simply start the intent
     * that was associated to the row.
     */
    void bindListView(final ListView listView, SettingsAdapter listAdapter, final ArrayList<SettingsRowModel> listItems) {

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes listItems directly, so this must be the same list that
                    // was given to the adapter.
                    SettingsRowModel row = listItems.get(position);
                    if (SERVER_IDENTIFIER.equals(row.getIdentifier())) {
                        // Only the server row is started for result. Its RESULT_OK is the only way
                        // this screen closes with OK.
                        startActivityForResult(row.getIntent(), SERVER_REQUEST_CODE);
                    } else {
                        startActivity(row.getIntent());
                    }
                }
            }
        );
    }

    /* This method populates the model that the list view's adapter will support in keeping the contents
     * and also be able to have the inflater objects and views correlated.
     */
    ArrayList<SettingsRowModel> getSettingsListItems(ServerController serverController, SessionController sessionController, AppConfig appConfig) {

        // Rows appear in this order: server, offline PIN, start page, app info, more settings. App
        // info is always added, so the list is never empty.
        ArrayList<SettingsRowModel> rowModels = new ArrayList<SettingsRowModel>();    // adding rows dynamically as there might be cases where one to is not visible.

        // When gateway change is not allowed, the server row is absent and ServerActivity cannot
        // be reached from here.
        if (canShowServerURLOptions(appConfig)) {
            SettingsRowModel serverRowModel = new SettingsRowModel(SERVER_IDENTIFIER, getString(R.string.settings_server), new Intent(this, ServerActivity.class));
            if (serverController.isServerSet()) {
                // The row's subtitle shows the stored url only when one is set.
                serverRowModel.setSubtitle(serverController.getServer());
            }
            rowModels.add(serverRowModel);
        }

        if (canShowPINOption(sessionController)) {
            rowModels.add(new SettingsRowModel(OFFLINE_PIN_IDENTIFIER, getString(R.string.settings_offline_pin), new Intent(this, PinSetupActivity.class)));
        }

        if (canShowStartPageOption(appConfig)) {
            rowModels.add(new SettingsRowModel(START_PAGE_IDENTIFIER, getString(R.string.settings_start_page), new Intent(this, StartPageActivity.class)));
        }

        rowModels.add(new SettingsRowModel(APP_INFO_IDENTIFIER, getString(R.string.settings_app_info), new Intent(this, AppInfoActivity.class)));

        if (allowDebugLogs(appConfig)) {
            rowModels.add(new SettingsRowModel(MORE_SETTINGS_IDENTIFIER, getString(R.string.settings_more_settings), new Intent(this, MoreSettingsActivity.class)));
        }

        return rowModels;
    }

    /* Initializes and returns the Settings's list view adapter.
     */
    SettingsAdapter settingsAdapter(ArrayList<SettingsRowModel> listItems) {

        return new SettingsAdapter(this, listItems);
    }

    /** View Lifecycle **/
    ListView settingsListView() {

        return (ListView) findViewById(R.id.settings_list_view);
    }

    private ImageButton backButton() {

        return (ImageButton) findViewById(R.id.settings_back_button);
    }

    private void closeView(boolean isSuccess) {

        setResult((isSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
        finish();
    }

    /** Intent request code responses **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not checked. Only ServerActivity is started for result, so RESULT_OK can
        // only come from a saved server change.
        super.onActivityResult(requestCode, resultCode, data);

        /* After the server activity returns a OK result, then we return a ok result to the
         * container view controller.
         */
        if (Activity.RESULT_OK == resultCode) closeView(true);
    }

    public boolean canShowServerURLOptions(AppConfig appConfig) {
        return appConfig.getAllowGatewayChange();
    }

    public boolean allowDebugLogs(AppConfig appConfig) {
        return appConfig.getAllowDebugLogs();
    }

    public boolean canShowPINOption(SessionController sessionController) {
        // The PIN row needs both a valid session and an MDM policy that permits offline access.
        return sessionController.isSessionValid() && sessionController.mdmPolicyDataModel().offlineAccessPermitted;
    }

    public boolean canShowStartPageOption(AppConfig appConfig) {
        // In single app mode there is no choice of start page, so the row is hidden.
        return !appConfig.isInSingleAppMode();
    }

}
