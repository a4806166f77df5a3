package com.weldero.mobile.android.helpers;

import com.weldero.mobile.android.StringUtil;

/**
 * Decides whether a custom build's default settings replace the user's.
 */
public final class DefaultSettingsHelper {

    private DefaultSettingsHelper() {
    }

    /**
     * True only for a non-empty default, and only when the current server is unset (null, "" or
     * "null") or changing it is allowed; the same rule as AWContainerApp.isGatewayUpdateRequired.
     */
    public static boolean shouldSetGatewayToDefault(String defaultServer, String currentServer, boolean allowGatewayChange) {
        return !StringUtil.isNullOrEmpty(defaultServer)
                && (StringUtil.isNullEmptyOrNullValue(currentServer) || allowGatewayChange);
    }
}
