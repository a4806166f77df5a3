package com.weldero.mobile.android.models;

/**
 * Web sign-in details from GET /v3/admin/auth/loginurl: the login page, the OAuth2 client and
 * resource ids, and the query string OtdsController builds for the login page.
 */
public class OtdsLoginUrlModel {

    private String mLoginUrl = null;
    private String mClientId = null;
    private String mResourceId = null;
    private String mLoginUrlQueryString = null;

    public void reset() {
        mLoginUrl = null;
        mClientId = null;
        mResourceId = null;
        mLoginUrlQueryString = null;
    }

    public String getLoginUrl() {
        return mLoginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        mLoginUrl = loginUrl;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getLoginUrlQueryString() {
        return mLoginUrlQueryString;
    }

    public void setLoginUrlQueryString(String loginUrlQueryString) {
        mLoginUrlQueryString = loginUrlQueryString;
    }
}
