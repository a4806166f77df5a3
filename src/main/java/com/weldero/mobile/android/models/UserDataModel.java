package com.weldero.mobile.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's name and first name, from the profile GET /v3/admin/auth returns.
 */
public class UserDataModel {

    public String userName = null;
    public String firstName = null;

    /** Throws when the profile has no "userName". */
    public void loadFromJSONObject(JSONObject json) throws JSONException {
        userName = json.getString("userName");
        firstName = json.optString("firstName", null);
    }

    public void reset() {
        userName = null;
        firstName = null;
    }
}
