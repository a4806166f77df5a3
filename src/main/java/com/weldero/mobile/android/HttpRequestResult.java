package com.weldero.mobile.android;

import java.util.List;
import java.util.Map;

/**
 * HttpRequestResult is a POJO class which stores the information of any Http
 * requests i.e. Response Code of the operation, Response Body of the operation
 * (if available) and Error string (if available)
 * 
 */
public class HttpRequestResult {
    public static final String UNKNOWN_ERROR = "Unknown error";
    /**
     * -1 until a response code is set.
     */
    private int responseCode = -1;
    private String responseBody = null;
    private String errorString = null;
    private Map<String, List<String>> responseHeaders = null;

    public HttpRequestResult() {
    }

    public HttpRequestResult(int responseCode, String responseBody,
            String errorString, Map<String, List<String>> responseHeaders) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.errorString = errorString;
        this.responseHeaders = responseHeaders;
    }

    /**
     * Response Code of the operation.
     * 
     * @return Server response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @param responseCode
     *            http request response
     */
    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Response Body of the operation (if available)
     * 
     * @return server response body
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @param responseBody
     *            the Http response.
     */
    public void setResponseBody(final String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Error string (if available)
     * 
     * @return a string describing any errors reported by the server.
     */
    public String getErrorString() {
        // Never returns null or empty: a missing or empty error falls back to UNKNOWN_ERROR, even
        // when hasError() is false.
        String retVal = errorString;
        if (StringUtil.isNullOrEmpty(retVal)) {
            retVal = UNKNOWN_ERROR;
        }
        return retVal;
    }

    /**
     * @param errorString
     *            Server error response.
     */
    public void setErrorString(final String errorString) {
        this.errorString = errorString;
    }

    /**
     * @return If the Http response has an error.
     */
    public boolean hasError() {
        // Reads the stored field rather than getErrorString, so the UNKNOWN_ERROR fallback never
        // makes this true.
        return !StringUtil.isNullEmptyOrNullValue(errorString);
    }

    /**
     * @return if the Http response has any data.
     */
    public boolean hasResponseBody() {
        return !StringUtil.isNullEmptyOrNullValue(responseBody);
    }

    /**
     * @param responseHeaders
     *            the response headers of the Http response.
     */
    public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * @return The response headers of the Http Response.
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * @return If the response headers are available.
     */
    public boolean hasResponseHeaders() {
        // An empty map still counts as available; only null means absent.
        return responseHeaders != null;
    }
}
