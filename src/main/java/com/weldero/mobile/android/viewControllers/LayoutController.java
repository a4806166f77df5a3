/*
 * Sets the activity's content view to the given frame layout, finds the side, top, content and
 * header containers in it, and styles and wires the header bar from the app config. Screens then
 * fill each container through the load methods, each of which replaces whatever the container
 * held. The side menu and the app switcher are kept apart: opening the side menu first collapses
 * the switcher and shows the menu only once the collapse finishes, and opening the switcher hides
 * the side menu. The lookups need the layout to contain every id they use.
 */
package com.weldero.mobile.android.viewControllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;

/**
 * Builds the shared frame of a container screen from main_frame: a header bar (menu button,
 * header, apps button), the top app switcher, the content and the side menu over the content.
 * The menu button toggles the side menu and the apps button toggles the app switcher.
 */
public class LayoutController {

    /**
     * Length in milliseconds of the switcher collapse animation.
     */
    private static final long TRANSITION_DURATION = 200;

    /** Colour of text and icons on the header, from the app config's header foreground. */
    public enum ForegroundColor {
        BLACK,
        WHITE
    }

    /**
     * Lets a caller run a step only after the app switcher is out of the way, as toggleSideView
     * does to show the side menu.
     */
    public interface LayoutTransitionCallback {
        void onTransitionComplete();
    }

    private final AWActivity mActivity;
    private final LayoutInflater mInflater;
    private final ViewGroup mSideContainer;
    private final ViewGroup mTopContainer;
    private final ViewGroup mContentContainer;
    private final ViewGroup mHeaderContainer;
    /**
     * Root views of the last side and top layouts loaded, null until the matching load method
     * runs.
     */
    private View mSideView;
    private View mTopView;

    public LayoutController(AWActivity activity, int mainLayoutResId) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        // The content view must be set before the findViewById lookups below, or they would find
        // nothing.
        activity.setContentView(mainLayoutResId);

        mSideContainer = (ViewGroup) activity.findViewById(R.id.side_container);
        mTopContainer = (ViewGroup) activity.findViewById(R.id.top_container);
        mContentContainer = (ViewGroup) activity.findViewById(R.id.content_container);
        mHeaderContainer = (ViewGroup) activity.findViewById(R.id.header_container);

        setupHeaderBar();
    }

    public void loadSideLayout(int layoutResId) {
        mSideView = inflateInto(layoutResId, mSideContainer);
    }

    public void loadTopLayout(int layoutResId) {
        mTopView = inflateInto(layoutResId, mTopContainer);
    }

    public void loadContentLayout(int layoutResId) {
        inflateInto(layoutResId, mContentContainer);
    }

    /** A header whose root is a TextView gets the header foreground colour. */
    public void loadHeaderLayout(int layoutResId) {
        View header = inflateInto(layoutResId, mHeaderContainer);
        if (header instanceof TextView) {
            ((TextView) header).setTextColor(getForegroundColorValue());
        }
    }

    public View getSideView() {
        return mSideView;
    }

    public View getTopView() {
        return mTopView;
    }

    private void toggleSideView() {
        if (mSideContainer.getVisibility() == View.VISIBLE) {
            hideSideView();
        } else {
            // Opening waits for the switcher to finish collapsing, so the side menu appears only
            // after the switcher is gone.
            hideTopView(new LayoutTransitionCallback() {
                @Override
                public void onTransitionComplete() {
                    mSideContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void hideSideView() {
        mSideContainer.setVisibility(View.GONE);
    }

    /** Shows the app switcher with the current favourites, closing the side menu. */
    private void showTopView() {
        hideSideView();
        // The switcher is refreshed before it becomes visible so it lists the favourites as they
        // are now; without a launcher view controller it keeps its previous entries.
        if (mActivity.mLaunchViewController != null) {
            mActivity.mLaunchViewController.refreshView();
        }
        mTopContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the app switcher, then calls back. The callback comes at once when the switcher
     * is already hidden.
     */
    public void hideTopView(final LayoutTransitionCallback callback) {
        if (mTopContainer.getVisibility() != View.VISIBLE) {
            if (callback != null) {
                callback.onTransitionComplete();
            }
            return;
        }

        final ViewGroup.LayoutParams params = mTopContainer.getLayoutParams();
        // Animates the container's height from its current pixel height down to 0, for example 120
        // to 0 over 200 ms, by rewriting its layout params on each frame.
        final int startHeight = mTopContainer.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                mTopContainer.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTopContainer.setVisibility(View.GONE);
                // Restoring WRAP_CONTENT after hiding lets the next showTopView open at the
                // content's natural height rather than at 0.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mTopContainer.setLayoutParams(params);
                if (callback != null) {
                    callback.onTransitionComplete();
                }
            }
        });
        animator.setDuration(TRANSITION_DURATION);
        animator.start();
    }

    private int getForegroundColorValue() {
        // Only the exact value "black" gives black; any other value, including null, gives white.
        return "black".equals(AWContainerApp.appConfig.getHeaderFG()) ? Color.BLACK : Color.WHITE;
    }

    /** Header gradient and button colours from the app config; no app switcher in single-app mode. */
    private void setupHeaderBar() {
        View headerBar = mActivity.findViewById(R.id.frame_header_bar);
        headerBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AWContainerApp.appConfig.getHeaderStart(), AWContainerApp.appConfig.getHeaderEnd()}));

        TextView menuButton = (TextView) mActivity.findViewById(R.id.frame_menu_button);
        menuButton.setTextColor(getForegroundColorValue());
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideView();
            }
        });

        TextView appsButton = (TextView) mActivity.findViewById(R.id.frame_apps_button);
        appsButton.setTextColor(getForegroundColorValue());
        // The button is hidden but keeps its click listener.
        if (AWContainerApp.appConfig.isInSingleAppMode()) {
            appsButton.setVisibility(View.GONE);
        }
        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button closes the switcher when it is open, with the collapse animation
                // and no callback, and opens it otherwise.
                if (mTopContainer.getVisibility() == View.VISIBLE) {
                    hideTopView(null);
                } else {
                    showTopView();
                }
            }
        });
    }

    private View inflateInto(int layoutResId, ViewGroup container) {
        // Removing the old children first makes a second load replace the earlier layout;
        // inflating with attachToRoot false applies the container's layout params, and the
        // inflated root, not the container, is returned.
        container.removeAllViews();
        View view = mInflater.inflate(layoutResId, container, false);
        container.addView(view);
        return view;
    }
}
