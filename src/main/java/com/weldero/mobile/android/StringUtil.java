package com.weldero.mobile.android;

/**
 * Static string tests shared by the controllers and models.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for null, "" or the text "null" (what JSONObject.optString gives for a JSON null).
     */
    public static boolean isNullEmptyOrNullValue(String value) {
        return isNullOrEmpty(value) || "null".equals(value);
    }
}
