package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves and checks the details of the OTDS or OAuth2 login endpoint
 */
public class OtdsController 
{
	private LoginUrlCallback mCallback = null;
	private ServerController mServerController = new ServerController();
	
	private static final String TAG = OtdsController.class.getSimpleName();
	/**
	 * Already percent-encoded so it can sit inside a query value. For example, scheme "myapp" and
	 * method "otds" give "myapp%3A%2F%2F%3Faction%3Dauth%26method%3Dotds".
	 */
	private static final String RETURN_URI = "{SCHEME}%3A%2F%2F%3Faction%3Dauth%26method%3D{METHOD}";
	
	/** A string added to the query string of an OTDS login url */
	private static final String OTDS_QUERYSTRING = "&RFA=%3A{RETURN_URI}";
	/** A string added to the query string of an OAuth2 login url */
	private static final String OAUTH_QUERYSTRING = "response_type=code&client_id={CLIENTID}&redirect_uri={RETURN_URI}";
	/** Used in the OAuth2 query string */
	private static final String RESOURCEID_QUERYSTRING = "&scope=resource:{RESOURCEID}";
	
	// Login Url response fields
	public static final String RESPONSE_LOGIN_URL = "loginUrl";
	public static final String RESPONSE_CLIENT_ID = "clientId"; //ONLY for oauth2
	public static final String RESPONSE_RESOURCE_ID = "resourceId"; //ONLY for oauth2
	public static final String RESPONSE_SUPPORTS_ANONYMOUS_ACCESS = "supportsAnonymousAccess";

    private interface LoginUrlReachability{
        void onSuccess();
        void onError();
    }

	/**
	 * Class callback
	 */
	public interface LoginUrlCallback 
	{ 
		void onRequestComplete(); 
		void onRequestError();
	}
	
	
	private SessionController sessionController()
	{
		return AWContainerApp.mSessionController;
	}
	
	
	/**
	 * Gets the url scheme from the app resources
	 */
	public String getUrlScheme()
	{
		return AWContainerApp.Application.getResources().getString(R.string.general_build_properties_custom_uri_scheme);
	}
	
	/**
	 * Builds the required string for the OTDS redirect
	 */
	public String getReturnUri()
	{
		String returnUri = RETURN_URI;
		returnUri = returnUri.replace("{SCHEME}", getUrlScheme());
		returnUri = returnUri.replace("{METHOD}", sessionController().getLoginType());
		return returnUri;
	}

	
	/**
	 * Retrieves the login url. The callback is notified when the request is done
	 * @param callback
	 */
	public void getOtdsLoginUrl(LoginUrlCallback callback)
	{
		// Stored in a field, so a second call replaces the callback of a request still pending.
		mCallback = callback;
		getOtdsUrl();
	}
	
	
	/**
	 * Retrieves the login url
	 * @return void
	 */
	private void getOtdsUrl()
	{
		try
		{
			String[] urlParts = {mServerController.getServer(),"/v3/admin/auth/loginurl"};
			HttpRequestTask task = new HttpRequestTask();
			
			task.setCallback(new HttpRequestTask.HttpRequestCallback() {
				@Override
				public void OnComplete(HttpRequestResult result) {
					handleLoginUrlResponse(result);
				}
			});
			
			// The arguments are positional; the empty entries and the trailing "true" must keep
			// their places.
			task.execute(new String[] {
					TextUtils.join("",urlParts)
					, "GET"
					, ""
					, ""
					, ""
					, ""
					, "true"
				});
		}
		catch (Exception e)
		{
			// Only logged; mCallback is not notified in this case.
			DebugLog.d(TAG, "GetLoginUrl", e);
		}
	}
	
	/**
	 * Process the server response when retrieving the login url. If successful
	 * then it checks to see if an OTDS or OAuth2 login page is reachable
	 * @param result
	 */
	public void handleLoginUrlResponse(HttpRequestResult result) 
	{
		// A null body is handled like being offline. Login data is cleared, and the error is
		// reported before the try block, so the finally block does not run.
		if (result.getResponseBody() == null)
		{
			// This should simulate an offline scenario.
			AWContainerApp.mSessionController.setCanSeeGateway(false);
			AWContainerApp.mSessionController.setLoginType("offline");
			AWContainerApp.mOtdsLoginUrlData.setClientId(null);
			AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
			
			if(mCallback != null){
				mCallback.onRequestError();
			}
			return;
		}
        
        try
        {
            // This is set before parsing, so it stays true even when the body is not valid JSON.
            AWContainerApp.mSessionController.setCanSeeGateway(true);
           
	        JSONObject jsonResponse = new JSONObject(result.getResponseBody());
	        
	        // Cleared first so values from an earlier response cannot carry over into this one.
	        AWContainerApp.mOtdsLoginUrlData.reset();                
			// If there is a loginUrl field in the response body and the field is not null
			// then we are using either OTDS/OAuth, otherwise it is normal authentication
			if (!jsonResponse.isNull(RESPONSE_LOGIN_URL) && 
					jsonResponse.getString(RESPONSE_LOGIN_URL) != null &&
					!jsonResponse.getString(RESPONSE_LOGIN_URL).equals("null"))
			{					
				// Add required data
				AWContainerApp.mOtdsLoginUrlData.setLoginUrl(jsonResponse.getString(RESPONSE_LOGIN_URL));
                
                // Set flag for anonymous access support
                if (!jsonResponse.isNull(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS)){
                    // A value that is not a boolean throws JSONException. The catch only logs it,
                    // and the finally block still reports to the callback.
                    AWContainerApp.mSessionController.setSupportsAnonymousAccess(jsonResponse.getBoolean(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS));
                }else{
                    AWContainerApp.mSessionController.setSupportsAnonymousAccess(false);
                }
                
                // If the server supports anonymous access & client anonymous access is configured, then set login type to anonymous
                if (AWContainerApp.mSessionController.getSupportsAnonymousAccess()
                        && AWContainerApp.appConfig.getIsAnonymousUser()){
                    // No query string is built for anonymous login, and the finally block reports
                    // completion without a reachability check.
                    AWContainerApp.mSessionController.setLoginType("anonymous");
                } else {

                    String queryString;

                    if (!jsonResponse.isNull(RESPONSE_CLIENT_ID) && jsonResponse.getString(RESPONSE_CLIENT_ID) != null &&
                            !jsonResponse.getString(RESPONSE_CLIENT_ID).equals("null")) { // Use OAuth
                        AWContainerApp.mSessionController.setLoginType("oauth2");
                        AWContainerApp.mOtdsLoginUrlData.setClientId(jsonResponse.getString(RESPONSE_CLIENT_ID));

                        // For example, client id "abc" gives
                        // "response_type=code&client_id=abc&redirect_uri={RETURN_URI}".
                        queryString = OAUTH_QUERYSTRING.replace("{CLIENTID}", AWContainerApp.mOtdsLoginUrlData.getClientId());
                        if (!jsonResponse.isNull(RESPONSE_RESOURCE_ID) && jsonResponse.getString(RESPONSE_RESOURCE_ID) != null &&
                                !jsonResponse.getString(RESPONSE_RESOURCE_ID).equals("null")) {
                            AWContainerApp.mOtdsLoginUrlData.setResourceId(jsonResponse.getString(RESPONSE_RESOURCE_ID));
                            // The scope is appended only when a resourceId is present.
                            queryString += RESOURCEID_QUERYSTRING.replace("{RESOURCEID}", AWContainerApp.mOtdsLoginUrlData.getResourceId());
                        }

                    } else { // Use OTDS
                        AWContainerApp.mSessionController.setLoginType("otds");

                        queryString = OTDS_QUERYSTRING;
                    }

                    // This runs after setLoginType, so {METHOD} in the return URI matches the
                    // branch just chosen ("oauth2" or "otds").
                    queryString = queryString.replace("{RETURN_URI}", getReturnUri());
                    AWContainerApp.mOtdsLoginUrlData.setLoginUrlQueryString(queryString);
                }
            }else {	// Use normal login
				AWContainerApp.mSessionController.setLoginType("normal");
			}
        }        
        catch (JSONException e)
        {
            DebugLog.d(TAG, "Unable to process loginUrl:" + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
        	
        	// The finally block runs after a JSONException too, so a non-null callback is always
        	// told the outcome.
        	if(mCallback != null){
        	
        	//For OTDS or OAuth2, check that the login page is reachable before reporting completion.
        	if("otds".equals(AWContainerApp.mSessionController.getLoginType()) 
             		|| "oauth2".equals(AWContainerApp.mSessionController.getLoginType())){
             	isLoginPageReachable(new LoginUrlReachability() {
					
					@Override
					public void onSuccess() {
	                    mCallback.onRequestComplete();
					}
					
					// Same reset as the null-body path, so a login page that cannot be reached
					// also leaves the session offline.
					@Override
					public void onError() {
						// This should simulate an offline scenario.
						AWContainerApp.mSessionController.setCanSeeGateway(false);
						AWContainerApp.mSessionController.setLoginType("offline");
						AWContainerApp.mOtdsLoginUrlData.setClientId(null);
						AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
						
						mCallback.onRequestError();
					}
				});
            }else{
                mCallback.onRequestComplete();
            }
            
        	}
        }
	}


	
	/**
	 * For OTDS/OAuth2: Check if the OTDS/OAuth2 login page is reachable. 
	 * If HTTP status is Ok or Unauthorized then callback.onSuccess is called, otherwise callback.onError.
	 */
	private void isLoginPageReachable(final LoginUrlReachability callback)
	{
		SessionController session = AWContainerApp.mSessionController;
        OtdsLoginUrlModel loginUrlData = AWContainerApp.mOtdsLoginUrlData;
        // Any {USERNAME} placeholder in the stored query string is filled with the session user
        // name.
        String queryString = loginUrlData.getLoginUrlQueryString().replace("{USERNAME}", session.getUsername());
        
        String loginPageUrl = loginUrlData.getLoginUrl() + "?" + queryString + "&otdsauth=no-sso";
        // When the login URL already contains "?otdsauth=no-sso", the query is appended with "&"
        // instead of adding the flag again. For example, "L" gives "L?q&otdsauth=no-sso", while
        // "L?otdsauth=no-sso" gives "L?otdsauth=no-sso&q".
        if(loginUrlData.getLoginUrl().contains("?otdsauth=no-sso")) loginPageUrl = loginUrlData.getLoginUrl() + "&" + queryString;
                
		try
		{
			HttpRequestTask task = new HttpRequestTask();
			
			task.setCallback(new HttpRequestTask.HttpRequestCallback() {
				@Override
				public void OnComplete(HttpRequestResult result) {
	                
	                // A 401 still counts as reachable, because the page answered and only asked
	                // for credentials.
	                if(result.getResponseCode() != 200 && 
	                		result.getResponseCode() != 401){
	                	callback.onError();
	                	DebugLog.d(TAG, "Status: " + result.getResponseCode());
	                	DebugLog.d(TAG, "Error: " + result.getErrorString());
	                }else{
	                	callback.onSuccess();
	                }
				}
			});
			
			task.execute(new String[] {
					loginPageUrl
					, "GET"
					, ""
					, ""
					, ""
					, ""
					, "true"
				});
		}
		catch (Exception e)
		{
			// Only logged: neither reachability method runs, so the outer LoginUrlCallback is
			// never notified.
			DebugLog.d(TAG, "GetLoginUrl", e);
		}
	}
	
	
	/***
	 * Check if OTDS/OAuth2 endpoint exists/is accessible
	 * @param url of OTDS/OAuth2 login page
	 * @param callback
	 */
	public void validateOtdsUrl(String url, final ValidateUrlCallback callback)
	{
		try
		{
			HttpRequestTask task = new HttpRequestTask();
			
			task.setCallback(new HttpRequestTask.HttpRequestCallback() {
				@Override
				public void OnComplete(HttpRequestResult result) {
					// Only an exact 200 counts as valid; a 401 or a redirect reports false. HEAD
					// avoids fetching the body.
					callback.onComplete((result.getResponseCode() == 200));
				}
			});
			
			task.execute(new String[] {
					url
					, "HEAD"
					, ""
					, ""
					, ""
					, ""
					, "true"
				});
		}
		catch (Exception e)
		{
			// Only logged; the callback is not invoked when the request cannot be started.
			DebugLog.d(TAG, "GetLoginUrl", e);
		}
	}


    /**
     * Reports whether the checked url responded with HTTP status OK
     */
    public interface ValidateUrlCallback
    {
        void onComplete(boolean isValid);
    }
}
