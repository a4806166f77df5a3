/*
 * Builds and posts requests to an OAuth2 token endpoint that trade a refresh token for an OTDS SSO
 * ticket, then stores or clears the ticket and refresh token. A caller typically builds the
 * parameters with getOtdsSsoTicketParameters, turns the login url into the token url with
 * getOtdsSsoTicketUrl, and passes both to getOtdsSsoTicketFromEndpoint, which form-encodes the
 * body and reports through OtdsTicketCallback. Tickets are kept in preferences under one key,
 * while refresh tokens go through the session controller; the class itself holds no per-instance
 * state.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests, stores and removes OTDS SSO tickets and refresh tokens.
 */
public class OtdsSsoTicketController {

	private static String TAG = OtdsSsoTicketController.class.getSimpleName();

	/**
	 * Get, set and remove all use this same key, so a stored ticket is found only under this exact
	 * spelling.
	 */
	static String KEY_OTDS_SSO_TICKT = "otds_sso_ticket";
	
	public static final String URL_LOGIN = "login";
	public static final String URL_OAUTH = "oauth2/token";
	
	public static final String TOKEN_TYPE_OTDS_SSO = "OTDSSSO";
	
	public static final String DATA_KEY_ACCESS_TOKEN = "access_token";
	public static final String DATA_KEY_REFRESH_TOKEN = "refresh_token";
	public static final String DATA_KEY_TOKEN_TYPE = "token_type";
	
	public static final String REQUEST_REFRESH_TOKEN = "refresh_token";
	public static final String REQUEST_OTDS_SSO_TICKET = "otdsssoticket";
	public static final String REQUEST_GRANT_TYPE = "grant_type";
	public static final String REQUEST_SCOPE = "scope";
	public static final String REQUEST_CLIENT_ID = "client_id";
	
	
	/***
	 * Request a new OTDS SSO Ticket; the result is passed to the callback
	 * @param task
	 * @param otdsSsoTicketUrl
	 * @param params
	 * @param callback
	 */
	public void getOtdsSsoTicketFromEndpoint(HttpRequestTask task, String otdsSsoTicketUrl, JSONObject params, final OtdsTicketCallback callback){
		// An empty parameters object gives an empty POST body.
		String postData = jsonObjectToUrlEncodedString(params);
	
		 task.setCallback(new HttpRequestTask.HttpRequestCallback() {
			@Override
			public void OnComplete(HttpRequestResult result) {
				// Only status 200 counts as success; any other code reaches error with the task's
				// error string.
				if(result.getResponseCode() == 200){
					try {
						// A 200 response whose body is not valid JSON also reaches error, with the
						// parse message.
						callback.success(new JSONObject(result.getResponseBody()));
					} catch (JSONException e) {
						callback.error(e.getLocalizedMessage());
					}
				}else{
					callback.error(result.getErrorString());
				}
			}
		});
		
		task.executeTask(otdsSsoTicketUrl, "POST", postData, "application/x-www-form-urlencoded", "", "");
	}
	
	
	public static String getOtdsSsoTicketUrl(String endpoint){
		// Every occurrence of "login" is replaced, so ".../otdsws/login" becomes
		// ".../otdsws/oauth2/token", but "login" elsewhere in the url changes too.
		endpoint = endpoint.replace(URL_LOGIN, URL_OAUTH);
		return endpoint;
	}
	
	/**
	 * Joins key=value pairs with "&", in the JSONObject's key order; values are encoded. For
	 * example, {grant_type: refresh_token, scope: otdsssoticket} gives
	 * "grant_type=refresh_token&scope=otdsssoticket". An empty object gives "".
	 */
	public static String jsonObjectToUrlEncodedString(JSONObject json){
		int counter = 0;
		String urlString = "";
		@SuppressWarnings("unchecked")
		Iterator<String> i = json.keys();
		try {
			while (i.hasNext()){
				String key = i.next();
				
				// Adding "&" only after the first pair keeps separators between pairs with none
				// leading or trailing.
				if(counter > 0){
					urlString += "&";
				}
				
				// Only the value is percent-encoded; keys go in as they are, and non-string values
				// use their toString form.
				String value = json.get(key).toString();
				urlString += key + "=" + Uri.encode(value);
				counter++;
			}
		} catch (JSONException e) {
			// Pairs joined before the exception are still returned.
			DebugLog.e(TAG, e.getLocalizedMessage());
		}
			
		return urlString;
	}
	
	public static JSONObject getOtdsSsoTicketParameters(String clientId, String refreshToken){
		JSONObject json = new JSONObject();
		try {
			// These four pairs ask for a ticket scope using the refresh-token grant.
			json.put(REQUEST_GRANT_TYPE, REQUEST_REFRESH_TOKEN);
			json.put(REQUEST_SCOPE, REQUEST_OTDS_SSO_TICKET);
			json.put(REQUEST_CLIENT_ID, clientId);
			json.put(REQUEST_REFRESH_TOKEN, refreshToken);
		} catch (JSONException e) {
			DebugLog.e(TAG,e.getLocalizedMessage());
		}
		return json;
	}
	
	public static String getOtdsSsoTicket(){
		// Passing null as the default lets callers detect that no ticket has been stored.
		return AWContainerApp.mPrefsController.getPrefString(KEY_OTDS_SSO_TICKT, null);
	}
	
	public static String getRefreshToken(){
		return AWContainerApp.mSessionController.getRefreshToken();
	}
	
	public static void setOtdsSsoTicket(String ticket){
		AWContainerApp.mPrefsController.setPrefString(KEY_OTDS_SSO_TICKT, ticket);
	}
	
	public static void setRefreshToken(String refreshCode){
		AWContainerApp.mSessionController.setRefreshToken(refreshCode);
	}
	
	public static void removeOtdsSsoTicket(){
		AWContainerApp.mPrefsController.clearPref(KEY_OTDS_SSO_TICKT);
	}
	
	public static void removeRefreshToken(){
		AWContainerApp.mSessionController.clearRefreshToken();
	}
	
	// Callback to return the server response
	public interface OtdsTicketCallback {
		public void error(String message);
		public void success(JSONObject response);
	}
}
