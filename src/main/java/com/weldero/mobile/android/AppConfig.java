package com.weldero.mobile.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Build-time configuration (res/values/config.xml): default gateway and user, what the user may
 * change, single-app mode, rotation and the brand colours. Values read before init are the
 * defaults of a standard build.
 */
public class AppConfig {
    private String mApplicationId;

    private boolean mIsCustomBuild = false;
    private String mDefaultServer = "";
    private String mDefaultUser = "";
    private boolean mAllowGatewayChange = true;
    private boolean mSingleAppMode = false;
    private boolean mIsAnonymousUser = false;
    private boolean mAllowDebugLogs = true;
    private boolean mAllowRotationTablet = true;
    private boolean mAllowRotationPhone = false;
    private int mBackgroundStart;
    private int mBackgroundEnd;
    private int mHeaderStart;
    private int mHeaderEnd;
    private String mHeaderFG = "white";

    /**
     * Reads every value from the build's resources; the context is not kept.
     */
    @SuppressWarnings("deprecation")
    public void init(Context context, Resources resources) {
        mIsCustomBuild = resources.getBoolean(R.bool.config_is_custom_build);
        mDefaultServer = resources.getString(R.string.config_default_server);
        mDefaultUser = resources.getString(R.string.config_default_user);
        mAllowGatewayChange = resources.getBoolean(R.bool.config_allow_gateway_change);
        mSingleAppMode = resources.getBoolean(R.bool.config_single_app_mode);
        mIsAnonymousUser = resources.getBoolean(R.bool.config_is_anonymous_user);
        mAllowDebugLogs = resources.getBoolean(R.bool.config_allow_debug_logs);
        mAllowRotationTablet = resources.getBoolean(R.bool.config_allow_rotation_tablet);
        mAllowRotationPhone = resources.getBoolean(R.bool.config_allow_rotation_phone);
        mBackgroundStart = resources.getColor(R.color.config_background_start);
        mBackgroundEnd = resources.getColor(R.color.config_background_end);
        mHeaderStart = resources.getColor(R.color.config_header_start);
        mHeaderEnd = resources.getColor(R.color.config_header_end);
        mHeaderFG = resources.getString(R.string.config_header_fg);
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public boolean getIsCustomBuild() {
        return mIsCustomBuild;
    }

    public String getDefaultServer() {
        return mDefaultServer;
    }

    public String getDefaultUser() {
        return mDefaultUser;
    }

    public boolean getAllowGatewayChange() {
        return mAllowGatewayChange;
    }

    public boolean isInSingleAppMode() {
        return mSingleAppMode;
    }

    public boolean getIsAnonymousUser() {
        return mIsAnonymousUser;
    }

    public boolean getAllowDebugLogs() {
        return mAllowDebugLogs;
    }

    public boolean getAllowRotationTablet() {
        return mAllowRotationTablet;
    }

    public boolean getAllowRotationPhone() {
        return mAllowRotationPhone;
    }

    /**
     * ARGB colours of the background gradient (AWContainerApp.setBackgroundGradient).
     */
    public int getBackgroundStart() {
        return mBackgroundStart;
    }

    public int getBackgroundEnd() {
        return mBackgroundEnd;
    }

    /**
     * ARGB colours of the modal web view header gradient.
     */
    public int getHeaderStart() {
        return mHeaderStart;
    }

    public int getHeaderEnd() {
        return mHeaderEnd;
    }

    /**
     * "black" for dark header text and icons; anything else means white.
     */
    public String getHeaderFG() {
        return mHeaderFG;
    }
}
