/*
 * Shows a version list: a first row for the container app, then one row per app whose install
 * status is installed or updatable, and a last row linking to the privacy policy. Tapping the link
 * row opens its URL in a modal web view activity; tapping other rows does nothing. The back button
 * finishes the activity.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.AppInfoAdapter;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppInfoRowModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.util.ArrayList;

public class AppInfoActivity extends AutoLogoutActivity {

	/**
	 * Read from the shared app list when the activity is constructed.
	 */
	private AppListDataModel mAppList = AWContainerApp.mAppsListData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_app_info);

		ListView listView = getListView();
		final ArrayList<AppInfoRowModel> list = getListItems(mAppList);
		AppInfoAdapter adapter = getAdapter(list);
		bindListView(listView, adapter, list);
		backButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});
	}

	ListView getListView() {
		return  (ListView) findViewById(R.id.settings_app_info_list_view);
	}


	/**
	 * Rows keep a fixed order: the launcher row first, then apps in list order, then the link.
	 * Apps with any other install status are left out; with an empty app list only the first and
	 * last rows remain.
	 */
	ArrayList<AppInfoRowModel> getListItems(AppListDataModel appList) {
		ArrayList<AppInfoRowModel> list = new ArrayList<AppInfoRowModel>();
		// Add  AppInfoRowModel(s) for mobile and apps ...
		list.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP, getString(R.string.general_build_properties_app_launcher_text), getString(R.string.android_config_app_version_name)));
		for(int i=0; i<appList.size(); i++) {
			AppDataModel app = appList.getByIndex(i);
			if("installed".equals(app.installStatus) || "updatable".equals(app.installStatus)) {
				list.add(new AppInfoRowModel(AppInfoController.AppInfoType.APP, app.displayName, app.version));
			}
		}
		list.add(new AppInfoRowModel(AppInfoController.AppInfoType.LINK, getString(R.string.settings_privacy_policy), getString(R.string.general_build_properties_privacy_policy_url)));
		return list;
	}

	AppInfoAdapter getAdapter(ArrayList<AppInfoRowModel> arrayListData) {
		return new AppInfoAdapter(this, arrayListData);
	}

	void bindListView(ListView listView, AppInfoAdapter adapter, final ArrayList<AppInfoRowModel> list) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes the same list the adapter got, so the adapter must
				// show the rows in list order.
				AppInfoRowModel model = list.get(position);

				if(model.getAppInfoType() == AppInfoController.AppInfoType.LINK) {
					// The row's display name is used as the web view title.
					showPrivacyPolicy(model.getAppDisplayName(), model.getLink());
				}
			}
		});
	}

	void showPrivacyPolicy(String title, String url) {
		Intent intent = new Intent(this, ModalExternalWebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private ImageButton backButton() {
		return (ImageButton) findViewById(R.id.appinfo_back_button);
	}
}
