package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.OAuthTokenRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Web sign-in for the "otds" and "oauth2" login types. The login page named by the gateway is
 * shown in a WebView; when it redirects to the app's custom scheme the result is taken from that
 * redirect. For "otds" the ticket is stored in the session; for "oauth2" the authorisation code is
 * exchanged for tokens at the login server's oauth2/token endpoint. Started for result by
 * StartupActivity: RESULT_OK once the ticket or the tokens are stored, RESULT_CANCELED otherwise.
 */
public class OtdsWebViewActivity extends AWActivity {

    private static final String TAG = OtdsWebViewActivity.class.getSimpleName();

    private static final String METHOD_OTDS = "otds";
    private static final String METHOD_OAUTH2 = "oauth2";

    private OtdsController mOtdsController = new OtdsController();
    private WebView mWebView;
    private ProgressBar mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otds_webview);

        mWebView = (WebView) findViewById(R.id.otds_webview);
        mProgress = (ProgressBar) findViewById(R.id.otds_progress);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new OtdsWebViewClient());

        // Accepts cookies and hands the session cookies already collected to the WebView, so the
        // login page keeps its own cookies between its pages.
        AWContainerApp.updateWebViewCookies();

        String loginPageUrl = getLoginPageUrl();
        DebugLog.d(TAG, "Loading login page " + loginPageUrl);
        mWebView.loadUrl(loginPageUrl);
    }

    /**
     * The login url with the query string OtdsController built for it, the {USERNAME} placeholder
     * filled with the session user name. A login url that already has a query is continued with
     * "&".
     */
    String getLoginPageUrl() {
        OtdsLoginUrlModel loginUrlData = AWContainerApp.mOtdsLoginUrlData;
        String query = loginUrlData.getLoginUrlQueryString().replace("{USERNAME}", getSessionController().getUsername());
        String loginUrl = loginUrlData.getLoginUrl();
        return loginUrl + (loginUrl.contains("?") ? "&" : "?") + query;
    }

    /**
     * Called by the WebViewClient for every url the page navigates to. Urls in the app's custom
     * scheme end the web sign-in and are not loaded; any other url is left to the WebView.
     * @return true when the url was handled here
     */
    public boolean handleRedirectUrl(String url) {
        if (url == null || !url.startsWith(mOtdsController.getUrlScheme() + ":")) {
            return false;
        }

        Map<String, String> params = getQueryParameters(url);
        String method = params.get("method");
        DebugLog.d(TAG, "Sign-in redirect received, method " + method);

        if (METHOD_OTDS.equals(method) && !StringUtil.isNullOrEmpty(params.get("ticket"))) {
            getSessionController().setOtdsTicket(params.get("ticket"));
            closeView(true);
        } else if (METHOD_OAUTH2.equals(method) && !StringUtil.isNullOrEmpty(params.get("code"))) {
            requestTokens(params.get("code"));
        } else {
            DebugLog.d(TAG, "Sign-in redirect without ticket or code: " + params.get("error"));
            closeView(false);
        }
        return true;
    }

    /**
     * Exchanges the authorisation code for access and refresh tokens. The login server gets no
     * session headers; OAuthTokenRequestController stores the tokens it returns.
     */
    private void requestTokens(String code) {
        mProgress.setVisibility(View.VISIBLE);

        OtdsLoginUrlModel loginUrlData = AWContainerApp.mOtdsLoginUrlData;
        // Same token endpoint as the refresh sign-in: ".../otdsws/login" becomes
        // ".../otdsws/oauth2/token".
        String url = loginUrlData.getLoginUrl().replace("login", "oauth2/token");
        // The redirect uri must be the one sent with the login page, and is already encoded.
        String postData = "grant_type=authorization_code"
                + "&code=" + encode(code)
                + "&client_id=" + encode(loginUrlData.getClientId())
                + "&redirect_uri=" + mOtdsController.getReturnUri();

        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handleTokenResponse(result);
            }
        });
        task.executeTask(url, "POST", postData, "application/x-www-form-urlencoded", "", "", "true");
    }

    private void handleTokenResponse(HttpRequestResult result) {
        new OAuthTokenRequestController().handlePostResponse(result, new OAuthTokenRequestController.OAuthTokenRequestCallback() {
            @Override
            public void onRequestComplete() {
                closeView(true);
            }

            @Override
            public void onErrorComplete(String errorMessage) {
                DebugLog.d(TAG, "Token request failed: " + errorMessage);
                closeView(false);
            }
        });
    }

    /**
     * Splits the query of a redirect url into decoded name/value pairs. A second "?" (a redirect
     * uri that had its own query, extended by the server) is read as a separator too. The first
     * value of a repeated name is kept.
     */
    static Map<String, String> getQueryParameters(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1).replace('?', '&');
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = decode(eq < 0 ? "" : pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void closeView(boolean isSuccess) {
        setResult(isSuccess ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back abandons the web sign-in; StartupActivity then checks the session again.
        closeView(false);
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // This screen starts no other screen for a result, so there is nothing to act on.
        DebugLog.d(TAG, "Ignoring result " + resultCode + " for request " + requestCode);
    }

    /**
     * Passes every navigation of the login page to handleRedirectUrl and shows progress while a
     * page loads.
     */
    class OtdsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleRedirectUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleRedirectUrl(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.GONE);
        }
    }
}
