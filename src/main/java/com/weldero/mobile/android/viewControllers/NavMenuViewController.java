/*
 * Wires the side menu's entries to screen changes. Library and Activity reuse their screen through
 * openScreen, Settings starts the settings screen, and Sign out ends the session through signOut.
 * Every action first closes the side menu through the activity's layout controller when it has
 * one.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.StartupActivity;

/**
 * The side menu (side_menu layout): Library, Activity (notifications), Settings and Sign out.
 * Library and Activity are left out in single-app mode.
 */
public class NavMenuViewController {

    private final AWActivity mActivity;

    public NavMenuViewController(AWActivity activity, ViewGroup sideView) {
        mActivity = activity;

        View library = sideView.findViewById(R.id.nav_library);
        View notifications = sideView.findViewById(R.id.nav_activity);
        // Hidden entries keep their click listeners, which cannot fire while the views are GONE.
        if (AWContainerApp.appConfig.isInSingleAppMode()) {
            library.setVisibility(View.GONE);
            notifications.setVisibility(View.GONE);
        }

        library.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(LibraryActivity.class);
            }
        });
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(NotificationsActivity.class);
            }
        });
        sideView.findViewById(R.id.nav_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                // Settings is started without the reorder flag that openScreen adds.
                mActivity.startActivity(new Intent(mActivity, SettingsActivity.class));
            }
        });
        sideView.findViewById(R.id.nav_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
    }

    /** Brings the screen to the front, reusing it when it is already in the task. */
    private void openScreen(Class<?> screen) {
        closeMenu();
        // When the menu is opened on the target screen itself, the tap only closes the menu;
        // otherwise REORDER_TO_FRONT moves an existing instance of the screen to the top instead
        // of stacking a second one.
        if (mActivity.getClass() != screen) {
            Intent intent = new Intent(mActivity, screen);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mActivity.startActivity(intent);
        }
    }

    private void closeMenu() {
        if (mActivity.mLayoutController != null) {
            mActivity.mLayoutController.hideSideView();
        }
    }

    /** Ends the session and starts over at the startup screen in a new task. */
    private void signOut() {
        closeMenu();
        // Logoff runs before the startup screen is started; NEW_TASK with CLEAR_TASK removes every
        // screen of the old task, so Back cannot return to a signed-in screen, and finish closes
        // this one as well.
        AWContainerApp.mSessionController.doLogoff();
        Intent intent = new Intent(mActivity, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
