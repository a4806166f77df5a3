package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppInfoRowModel;

import java.util.ArrayList;

/**
 * Shows the rows of AppInfoActivity: an APP row gives the display name and its version, a LINK row
 * only its title (the url opens on tap).
 */
public class AppInfoAdapter extends ArrayAdapter<AppInfoRowModel> {

    public AppInfoAdapter(Context context, ArrayList<AppInfoRowModel> rows) {
        super(context, R.layout.app_info_row, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.app_info_row, parent, false);
        }

        AppInfoRowModel row = getItem(position);
        TextView name = (TextView) rowView.findViewById(R.id.app_info_row_name);
        TextView version = (TextView) rowView.findViewById(R.id.app_info_row_version);

        name.setText(row.getAppDisplayName());
        if (row.getAppInfoType() == AppInfoController.AppInfoType.APP) {
            // For APP rows the model's third value is the version.
            version.setText(row.getLink());
            version.setVisibility(View.VISIBLE);
        } else {
            version.setText("");
            version.setVisibility(View.GONE);
        }
        return rowView;
    }
}
