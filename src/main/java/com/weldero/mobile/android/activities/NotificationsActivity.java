/*
 * Lists the session's notifications and keeps the list current while the screen is in front.
 * refreshView swaps the mNotifications field for the list held in
 * AWContainerApp.mNotificationsData, and both the adapter and the click listener read that field.
 * It runs on create, on resume, after a notification is marked read, and on each
 * ACTION_NOTIFICATION_ADDED broadcast. The broadcast receiver is registered in onResume and
 * removed in onPause, so it only listens while the screen is resumed.
 */
package com.weldero.mobile.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for the "activity" start page: the notifications of this session, newest first,
 * unread ones in bold. A tap marks the notification read and opens the app it belongs to with
 * the notification.
 */
public class NotificationsActivity extends AWActivity {

    private static final String TAG = NotificationsActivity.class.getSimpleName();

    private ListView mListView;
    private View mEmptyView;
    /**
     * As an inner class, the adapter reads mNotifications directly, so replacing that field and
     * calling notifyDataSetChanged is enough to redraw the list.
     */
    private final NotificationsAdapter mAdapter = new NotificationsAdapter();
    private List<NotificationDataModel> mNotifications = new ArrayList<NotificationDataModel>();
    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithAccessories(R.layout.activity_notifications, R.layout.frame_title_header);
        ((TextView) findViewById(R.id.frame_title)).setText(R.string.settings_start_page_activity);

        mListView = (ListView) findViewById(R.id.notifications_list);
        mEmptyView = findViewById(R.id.notifications_empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mNotifications, which is the same list the adapter
                // counted at the last refresh.
                openNotification(mNotifications.get(position));
            }
        });
        // The list is filled here, before showNotification, so that the seqNo search has entries
        // to match against.
        refreshView();

        // StartupActivity has already opened the app of a tapped notification on top of this
        // screen, so the list only brings that notification into view.
        Bundle notifyBundle = getIntent().getBundleExtra("notify_bundle");
        if (notifyBundle != null) {
            // If no entry has this seqNo, the list stays at its top.
            showNotification(new NotificationDataModel(notifyBundle).seqNo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here picks up notifications added while paused, because no receiver is
        // registered then.
        refreshView();
        // Announced once each notification has been added to the session's list.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshView();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNotificationReceiver,
                new IntentFilter(NotificationsController.ACTION_NOTIFICATION_ADDED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check and reset keep onPause from unregistering a receiver twice. Together with
        // the new receiver made on each resume, at most one receiver is registered at a time.
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /** This screen starts no activity for a result; results are only logged. */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d(TAG, "Activity result " + requestCode + ": " + resultCode);
    }

    private void refreshView() {
        mNotifications = AWContainerApp.mNotificationsData.getNotifications();
        mAdapter.notifyDataSetChanged();
        // The empty view is shown for a list with no notifications.
        mEmptyView.setVisibility(mNotifications.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showNotification(Long seqNo) {
        for (int i = 0; i < mNotifications.size(); i++) {
            // A null seqNo matches nothing, and the first matching row wins.
            if (seqNo != null && seqNo.equals(mNotifications.get(i).seqNo)) {
                mListView.setSelection(i);
                return;
            }
        }
    }

    /**
     * Marks the notification read and delivered (it is the session list's own entry), then opens
     * its app, which must be installed.
     */
    private void openNotification(NotificationDataModel notification) {
        // Only the first tap on an unread notification marks it, records its seqNo and refreshes,
        // which removes the bold title; later taps skip this step.
        if (!notification.read) {
            notification.read = true;
            AWContainerApp.mNotificationsController.addGCMSeqNoToList(notification.seqNo);
            refreshView();
        }
        // A notification with no app name is only marked read.
        if (notification.appName != null && notification.appName.length() > 0) {
            // The notification travels to the app as a bundle. A false return from launchApp shows
            // the not-installed dialog.
            if (!AWContainerApp.mLauncher.launchApp(this, notification.appName, notification.toBundle(), null)) {
                postErrorDialog(R.string.notifications_app_not_installed, null, null);
            }
        }
    }

    private class NotificationsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            Long seqNo = mNotifications.get(position).seqNo;
            // The id is the seqNo when one is present, else the row position: seqNo 42 gives id
            // 42, while a null seqNo at position 3 gives id 3.
            return seqNo != null ? seqNo : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused. Every field below, the typeface included, is set again, so
            // one row's read state does not carry over to another.
            if (row == null) {
                row = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.notification_row, parent, false);
            }
            NotificationDataModel notification = mNotifications.get(position);

            TextView title = (TextView) row.findViewById(R.id.notification_row_title);
            title.setText(notification.title);
            title.setTypeface(null, notification.read ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.findViewById(R.id.notification_row_body)).setText(notification.body);

            TextView appName = (TextView) row.findViewById(R.id.notification_row_app);
            // The app's display name is used when the app is in the apps list and has one;
            // otherwise the raw app name is shown.
            AppDataModel app = notification.appName != null ? AWContainerApp.mAppsListData.get(notification.appName) : null;
            appName.setText(app != null && app.displayName != null ? app.displayName : notification.appName);
            return row;
        }
    }
}
