package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of the OAuth2 token endpoint (authorization code or refresh token grant) into
 * the session: access token, token type, refresh token and expiry.
 */
public class OAuthTokenRequestController {

    public interface OAuthTokenRequestCallback {
        void onRequestComplete();

        void onErrorComplete(String errorMessage);
    }

    /**
     * 200 with an access token fills the session and reports completion; anything else reports
     * the endpoint's "error" text or the request's error.
     */
    public void handlePostResponse(HttpRequestResult result, OAuthTokenRequestCallback callback) {
        if (result.getResponseCode() != 200) {
            callback.onErrorComplete(SessionController.errorMessage(result));
            return;
        }
        try {
            JSONObject json = SessionController.jsonBody(result);
            String accessToken = json.getString(OtdsSsoTicketController.DATA_KEY_ACCESS_TOKEN);
            SessionController session = AWContainerApp.mSessionController;

            session.setAccessToken(accessToken);
            session.setTokenType(json.optString(OtdsSsoTicketController.DATA_KEY_TOKEN_TYPE, "Bearer"));
            String refreshToken = json.optString(OtdsSsoTicketController.DATA_KEY_REFRESH_TOKEN, "");
            if (!StringUtil.isNullOrEmpty(refreshToken)) {
                session.setRefreshToken(refreshToken);
            }
            long expiresIn = json.optLong("expires_in", 0);
            session.setSessionExpiry(expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);

            callback.onRequestComplete();
        } catch (JSONException e) {
            callback.onErrorComplete(e.getLocalizedMessage());
        }
    }
}
