package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

/**
 * Shows the settings rows of SettingsActivity: the title, and the subtitle below it when the row
 * has one.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsRowModel> {

    public SettingsAdapter(Context context, ArrayList<SettingsRowModel> rows) {
        super(context, R.layout.settings_row, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.settings_row, parent, false);
        }

        SettingsRowModel row = getItem(position);
        TextView title = (TextView) rowView.findViewById(R.id.settings_row_title);
        TextView subtitle = (TextView) rowView.findViewById(R.id.settings_row_subtitle);

        title.setText(row.getTitle());
        // Recycled rows may still show another row's subtitle, so it is always set or hidden.
        if (row.getSubtitle() != null) {
            subtitle.setText(row.getSubtitle());
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setText("");
            subtitle.setVisibility(View.GONE);
        }
        return rowView;
    }
}
