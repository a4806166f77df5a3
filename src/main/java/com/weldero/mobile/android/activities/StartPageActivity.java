package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.StartPageAdapter;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

/* The Start Page activitiy is Settings's child and it's the view that renders a list with the
 * possible start pages, ie: Library or Activity, as list view rows and lets the user select
 * which one should be the start page.
 */
public class StartPageActivity extends AutoLogoutActivity {

    /** Life Cylce Events **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_start_page);

        // One controller is shared by the row builder and the click handler, so both read and
        // write the same start page.
        final StartPageController startPageController = new StartPageController();

        // fetches the list view objects.
        ListView listView = getListView();

        // initilizes the list's contens.
        final ArrayList<StartPageRowModel> listItems = getListItems(startPageController);

        // initializes the adapter with a given row layout and models and binds it to the list view.
        StartPageAdapter startPageAdapter = getAdapter(listItems);

        bindListView(listView, startPageAdapter, listItems, startPageController);

        /* if back button is tapped, then we go back to the Settings activity, we don't return
         * any result.
         */
        backButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is started with startActivity, so no result is returned and
                // Settings stays open.
                finish();
            }
        });
    }

    /* Returns the listview that is located in the Startpage actitvity's layout.
     */
    ListView getListView() {

        return (ListView) findViewById(R.id.startpage_list_view);
    }

    /* Returns the list row models that populates the listview.
     */
    ArrayList<StartPageRowModel> getListItems(StartPageController startPageController) {

        ArrayList<StartPageRowModel> startPageListItems = new ArrayList<StartPageRowModel>();
        // A row is selected only when the stored value matches exactly "library" or "activity".
        // Any other value leaves no row selected. A null start page would throw here.
        startPageListItems.add(new StartPageRowModel(StartPageController.StartScreenOptions.LIBRARY, getString(R.string.settings_start_page_library), startPageController.getStartPage().equals("library")));
        startPageListItems.add(new StartPageRowModel(StartPageController.StartScreenOptions.ACTIVITY, getString(R.string.settings_start_page_activity), startPageController.getStartPage().equals("activity")));

        return startPageListItems;
    }

    /* Returns the specific adapter in charge of the populating the list.
     */
    StartPageAdapter getAdapter(ArrayList<StartPageRowModel> listItems) {

        return new StartPageAdapter(this, listItems);
    }

    /* Binds the models to the list view through the adapter's instance.
     */
    void bindListView(ListView listView, final StartPageAdapter adapter, final ArrayList<StartPageRowModel> listItems, final StartPageController startPageController) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(// when we tap on the list view's row then the `selected` view is defined and all the other rows of the list are unselected. Then the list's contents are updated.
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Every row is cleared first, so after a tap exactly one row is selected.
                        for (StartPageRowModel startPageRowModel : listItems) {
                            startPageRowModel.setSelected(false);
                        }
                        StartPageRowModel startPageRowModel = listItems.get(position);   // this object is used to set the default start page but we also set it to listItem to set it selected in the list view.
                        startPageRowModel.setSelected(true);

                        // The previous start page must be read before setStartScreen overwrites
                        // it, because the audit line needs the old value.
                        String oldValue = startPageController.getStartPage();
                        startPageController.setStartScreen(startPageRowModel.getIdentifier());
                        // Redraws the rows so the new selection is shown immediately.
                        adapter.notifyDataSetChanged();

                        // The audit line pairs the stored old value with the stored name of the
                        // new screen.
                        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate, String.format(getString(R.string.audit_changed_start_page), oldValue, startPageController.getScreenName(startPageRowModel.getIdentifier())), null, null);
                    }
                }
        );
    }

    /** View Lifecycle **/
    private ImageButton backButton() {

        return (ImageButton) findViewById(R.id.startpage_back_button);
    }
}
