package com.weldero.mobile.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile, as returned by GET /v3/admin/auth.
 */
public class UserDataModel {

    public String userName = null;
    public String firstName = null;
    public String lastName = null;
    public String email = null;

    /** Throws when the profile has no "userName". */
    public void loadFromJSONObject(JSONObject json) throws JSONException {
        userName = json.getString("userName");
        firstName = json.optString("firstName", null);
        lastName = json.optString("lastName", null);
        email = json.optString("email", null);
    }

    public void reset() {
        userName = null;
        firstName = null;
        lastName = null;
        email = null;
    }
}
