package com.weldero.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.appControllers.SessionController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one HTTP request on a worker thread and hands the HttpRequestResult to the callback on the
 * main thread. The execute arguments are positional:
 * 0 url, 1 method, 2 body ("" = none), 3 content type ("" = none), 4 session (OTAG) token
 * ("" = the session's own), 5 client id ("" = the session's own), 6 "true" = send no session
 * headers, 7.. extra headers as "Name;value".
 * A response header otagtoken becomes the session's token, and Set-Cookie values are kept for the
 * web views (AWContainerApp.saveCookie). A 401 to a request sent with the session token while
 * signed in starts the sign-in screen for request code 2 from the current AWActivity; once signed
 * in, the request runs again for the same callback (AWActivity.onActivityResult); after the web
 * sign-in ("otds") the new ticket is first turned into a session.
 */
public class HttpRequestTask extends AsyncTask<String, Void, HttpRequestResult> {
    private static final String TAG = HttpRequestTask.class.getSimpleName();
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_BUF_SIZE = 8192;

    private static final int ARG_URL = 0;
    private static final int ARG_METHOD = 1;
    private static final int ARG_BODY = 2;
    private static final int ARG_CONTENT_TYPE = 3;
    private static final int ARG_TOKEN = 4;
    private static final int ARG_CLIENT_ID = 5;
    private static final int ARG_NO_HEADERS = 6;
    private static final int ARG_FIRST_EXTRA_HEADER = 7;

    private static final String HEADER_OTAG_TOKEN = "otagtoken";
    private static final String HEADER_CLIENT_ID = "clientId";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_SET_COOKIE = "Set-Cookie";

    public interface HttpRequestCallback {
        void OnComplete(HttpRequestResult result);
    }

    private HttpRequestCallback mCallback;
    // Read on the worker thread, applied to the session on the main thread.
    private String mResponseOtagToken;
    private String[] mParams;
    private boolean mSentToken;

    public void setCallback(HttpRequestCallback callback) {
        mCallback = callback;
    }

    /**
     * Runs on the thread pool executor, so the request does not queue behind other tasks.
     */
    public void executeTask(String... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected HttpRequestResult doInBackground(String... params) {
        HttpRequestResult result = new HttpRequestResult();

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(arg(params, ARG_URL));
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                httpsUrlConnection.setSSLSocketFactory(new TLSSocketFactory());
                urlConnection = httpsUrlConnection;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod(arg(params, ARG_METHOD));
            urlConnection.setUseCaches(false);

            String contentType = arg(params, ARG_CONTENT_TYPE);
            if (!contentType.isEmpty()) {
                urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
            }

            Map<String, String> headers = requestHeaders(params);
            mParams = params;
            mSentToken = headers.containsKey(HEADER_OTAG_TOKEN);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            String body = arg(params, ARG_BODY);
            if (!body.isEmpty()) {
                urlConnection.setDoOutput(true);
                try (OutputStream os = urlConnection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            result.setResponseCode(urlConnection.getResponseCode());
            result.setResponseHeaders(urlConnection.getHeaderFields());
            mResponseOtagToken = urlConnection.getHeaderField(HEADER_OTAG_TOKEN);

            // Error responses carry their body in the error stream (null when there is none).
            InputStream is = result.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            result.setResponseBody(readStream(is));

            if (result.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                String message = urlConnection.getResponseMessage();
                result.setErrorString(StringUtil.isNullOrEmpty(message)
                        ? "Http request failed with response code: " + result.getResponseCode() : message);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Nothing (or not all) came back: the code stays -1 when the connection failed.
            DebugLog.d(TAG, "Http request failed: " + arg(params, ARG_URL), e);
            result.setErrorString(e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(HttpRequestResult result) {
        if (!StringUtil.isNullOrEmpty(mResponseOtagToken)) {
            AWContainerApp.mSessionController.setOtagToken(mResponseOtagToken);
        }
        saveCookies(result.getResponseHeaders());

        Activity current = AWContainerApp.Application.currentActivity;
        Class<?> signIn = "normal".equals(AWContainerApp.mSessionController.getLoginType()) ? LoginActivity.class : OtdsWebViewActivity.class;
        if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && mSentToken && current instanceof AWActivity
                && current.getClass() != signIn && AWContainerApp.mSessionController.isSignedInOnline()) {
            // The refused token is not sent again: the repeat takes the new session's own.
            mParams[ARG_TOKEN] = "";
            final HttpRequestCallback callback = mCallback;
            AWContainerApp.mSessionController.setAuthRefreshCallback(state -> {
                HttpRequestTask task = new HttpRequestTask();
                task.setCallback(callback);
                if (!"otds".equals(AWContainerApp.mSessionController.getLoginType())) {
                    task.executeTask(mParams);
                    return;
                }
                // The web sign-in only stored a new ticket: it becomes the session first, as in
                // StartupActivity.signInWithOTDSTicket, then the request runs once more.
                AWContainerApp.mSessionController.doLogin(null, null, "otds", new SessionController.NormalLoginCompleteCallback() {
                    @Override
                    public void onSuccess() {
                        task.executeTask(mParams);
                    }

                    @Override
                    public void onError(String error) {
                        DebugLog.e(TAG, "Sign in with OTDS Ticket failed");
                    }
                });
            });
            current.startActivityForResult(new Intent(current, signIn), 2);
            return;
        }

        // With no callback set, the result is dropped.
        if (mCallback != null) {
            mCallback.OnComplete(result);
        }
    }

    /**
     * The session's standard headers (unless argument 6 is "true"), the token and client id
     * arguments when given, then the extra "Name;value" headers.
     */
    private static Map<String, String> requestHeaders(String[] params) {
        Map<String, String> headers = new LinkedHashMap<>();

        if (!"true".equals(arg(params, ARG_NO_HEADERS))) {
            JSONObject standardHeaders = new JSONObject();
            AWContainerApp.mSessionController.addStandardHeaders(standardHeaders);
            try {
                for (Iterator<String> iterator = standardHeaders.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    headers.put(key, standardHeaders.getString(key));
                }
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
            }

            String token = arg(params, ARG_TOKEN);
            if (!token.isEmpty()) {
                headers.put(HEADER_OTAG_TOKEN, token);
            }
            String clientId = arg(params, ARG_CLIENT_ID);
            if (!clientId.isEmpty()) {
                headers.put(HEADER_CLIENT_ID, clientId);
            }
        }

        for (int i = ARG_FIRST_EXTRA_HEADER; i < params.length; i++) {
            String header = params[i];
            int separator = header == null ? -1 : header.indexOf(';');
            if (separator > 0) {
                headers.put(header.substring(0, separator), header.substring(separator + 1));
            }
        }
        return headers;
    }

    /**
     * The argument at index, or "" when it is missing or null.
     */
    private static String arg(String[] params, int index) {
        return (params.length > index && params[index] != null) ? params[index] : "";
    }

    private static String readStream(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try (InputStream in = is) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BUF_SIZE];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, bytesRead);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Keeps "name=value" of each Set-Cookie header, for AWContainerApp.updateWebViewCookies.
     */
    private static void saveCookies(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!HEADER_SET_COOKIE.equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String cookie : header.getValue()) {
                String nameValue = cookie.split(";", 2)[0];
                int separator = nameValue.indexOf('=');
                if (separator > 0) {
                    AWContainerApp.saveCookie(nameValue.substring(0, separator).trim(), nameValue.substring(separator + 1).trim());
                }
            }
        }
    }

    /**
     * Builds the positional arguments above and executes the task; the body and token slots stay
     * empty and no callback is set.
     */
    public static class Builder {
        private String mUrl = "";
        private String mMethod = "GET";
        private String mContentType = "";
        private String mNoHeaders = "false";
        private String[] mExtraHeaders = new String[0];

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setMethod(String method) {
            mMethod = method;
            return this;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        /**
         * "true" sends no session headers.
         */
        public Builder setNoHeaders(String noHeaders) {
            mNoHeaders = noHeaders;
            return this;
        }

        /**
         * Each item is "Name;value".
         */
        public Builder setExtraHeaders(String[] extraHeaders) {
            mExtraHeaders = extraHeaders;
            return this;
        }

        public HttpRequestTask buildAndExecute() {
            List<String> args = new ArrayList<>();
            args.add(mUrl);
            args.add(mMethod);
            args.add("");
            args.add(mContentType);
            args.add("");
            args.add("");
            args.add(mNoHeaders);
            for (String header : mExtraHeaders) {
                args.add(header);
            }

            HttpRequestTask task = new HttpRequestTask();
            task.executeTask(args.toArray(new String[0]));
            return task;
        }
    }
}
