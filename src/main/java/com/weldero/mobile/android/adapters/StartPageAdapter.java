package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

/**
 * Shows the start page choices of StartPageActivity, each with a check mark when it is the
 * selected start page. The list is shared with the activity, which changes the selection and then
 * calls notifyDataSetChanged.
 */
public class StartPageAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<StartPageRowModel> mRows;

    public StartPageAdapter(Context context, ArrayList<StartPageRowModel> rows) {
        mContext = context;
        mRows = rows;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public StartPageRowModel getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.start_page_row, parent, false);
        }

        StartPageRowModel row = getItem(position);
        CheckedTextView title = (CheckedTextView) rowView.findViewById(R.id.start_page_row_title);
        title.setText(row.getTitle());
        title.setChecked(row.isSelected());
        return rowView;
    }
}
