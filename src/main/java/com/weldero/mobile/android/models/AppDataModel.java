package com.weldero.mobile.android.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One app or component as listed by the gateway, plus the install state kept in the cache files.
 * The JSON form written by toJSONStr reads back through the JSONObject constructor.
 */
public class AppDataModel {

    private static final String KEY_NAME = "name";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CHECKSUM = "mobileZipChecksum";
    private static final String KEY_LIVE = "live";
    private static final String KEY_INSTALL_STATUS = "installStatus";
    private static final String KEY_IS_FAVOURITE = "isFavourite";
    private static final String KEY_LIST_ORDER = "listOrder";
    private static final String KEY_CURRENT_VERSION = "currentVersion";

    public String name;
    public String displayName;
    public String version;
    /** Version installed on the device, kept while a newer one is offered. */
    public String currentVersion;
    /** "hidden", "installable", "installed", "updatable" or null for old cache entries. */
    public String installStatus;
    /** Parsed from the comma separated "type" value, e.g. "app,component". Never null. */
    public ArrayList<String> types = new ArrayList<String>();
    public String mobileZipChecksum;
    public boolean live = true;
    public boolean isFavourite = false;
    public int listOrder = 0;
    public boolean installInProgress = false;

    /**
     * Missing keys keep the defaults: type "app", live true, not favourite, list order 0, and a
     * null install status.
     */
    public AppDataModel(JSONObject json) {
        name = optString(json, KEY_NAME);
        displayName = optString(json, KEY_DISPLAY_NAME);
        if (displayName == null) {
            displayName = name;
        }
        version = optString(json, KEY_VERSION);
        currentVersion = optString(json, KEY_CURRENT_VERSION);
        installStatus = optString(json, KEY_INSTALL_STATUS);
        mobileZipChecksum = optString(json, KEY_CHECKSUM);
        live = json.optBoolean(KEY_LIVE, true);
        isFavourite = json.optBoolean(KEY_IS_FAVOURITE, false);
        listOrder = json.optInt(KEY_LIST_ORDER, 0);

        String type = optString(json, KEY_TYPE);
        if (TextUtils.isEmpty(type)) {
            type = "app";
        }
        for (String item : type.split(",")) {
            String trimmed = item.trim().toLowerCase();
            if (trimmed.length() > 0 && !types.contains(trimmed)) {
                types.add(trimmed);
            }
        }
    }

    /** Apps can be shown in the library and opened. */
    public boolean isViewable() {
        return types.contains("app");
    }

    /** Components that the gateway marks live are installed in the background. */
    public boolean isLiveComponent() {
        return types.contains("component") && live;
    }

    public String toJSONStr() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_DISPLAY_NAME, displayName);
        json.put(KEY_VERSION, version);
        json.put(KEY_TYPE, TextUtils.join(",", types));
        json.put(KEY_CHECKSUM, mobileZipChecksum);
        json.put(KEY_LIVE, live);
        json.put(KEY_INSTALL_STATUS, installStatus);
        json.put(KEY_IS_FAVOURITE, isFavourite);
        json.put(KEY_LIST_ORDER, listOrder);
        json.put(KEY_CURRENT_VERSION, currentVersion);
        return json.toString();
    }

    /** A missing key and a JSON null both give null (optString would give "null" for the latter). */
    private static String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }
}
