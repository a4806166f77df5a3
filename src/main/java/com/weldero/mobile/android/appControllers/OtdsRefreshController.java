package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

/**
 * Refresh authentication tokens when they expire
 */
public class OtdsRefreshController {
	
    
    public interface otdsRefreshCallback
    {
    	void onRefreshComplete();
    	void onRefreshError(String message);
    }
    private otdsRefreshCallback mCallback = null;    
    private OtdsController mOtdsController = new OtdsController();
    private OAuthTokenRequestController mOAuthTokenRequestController = new OAuthTokenRequestController();
    
    // -------------------------------------------
    //                   Convenience methods
    // -------------------------------------------
    private SessionController sessionController() { return AWContainerApp.mSessionController; }
    private OtdsLoginUrlModel otdsLoginUrlData() {return AWContainerApp.mOtdsLoginUrlData; }
    private MdmPolicyDataModel mdmPolicyDataModel() { return AWContainerApp.mMdmPolicyDataModel; }
    
    /**
     * Try to get a refreshed OTDS ticket.
     * @param callback
     */
    public void otdsRefreshLogin(otdsRefreshCallback callback)
    {
        // Kept so the asynchronous response can report back; a new call replaces the previous
        // callback.
        mCallback = callback;        
    	
        //Get the latest OTDS refresh token
        String refreshToken = refreshToken();
        
        //Determine if a refresh token exists
        if (refreshToken.length() > 0) {

            // Each %Ns takes its argument in order with a minimum width of 1, so the values appear
            // unpadded. returnUri arrives percent-encoded from getReturnUri; the other values are
            // encoded here.
            String postData = "grant_type=%1s&client_id=%2s&username=%3s&redirect_uri=%4s&refresh_token=%5s";
            String method= "refresh_token";
            String username = sessionController().getUsername();
            String clientId = otdsLoginUrlData().getClientId();
            String returnUri = mOtdsController.getReturnUri();
            
            // String.replace changes every "login" in the URL. For example, ".../otdsws/login"
            // becomes ".../otdsws/oauth2/token".
            String url = otdsLoginUrlData().getLoginUrl().replace("login", "oauth2/token");
            postData = String.format(postData, method, Uri.encode(clientId), Uri.encode(username), returnUri, Uri.encode(refreshToken));
            
            doRefresh(url, postData);
            
        } else {
            //No refresh token --> Refresh can't be done.
            String errorMessage = "No refresh token";
            
            // Reported synchronously, before any request is made.
            mCallback.onRefreshError(errorMessage);
        }
    }
    
    
    /**
     * Gets the refresh token from session controller, or an empty string if there is none
     */
    private String refreshToken(){
    	
    	// A null token becomes "", so callers can test the length without a null check.
    	String refreshToken = sessionController().getRefreshToken();
        
        if(refreshToken == null){
        	refreshToken = "";
        }
        
        return refreshToken;
    }

    /**
     * Call Task to Refresh the token
     * @param url
     * @param postData
     */
    private void doRefresh(final String url, final String postData) {
    	HttpRequestTask task = new HttpRequestTask();
    	
		task.setCallback(new HttpRequestTask.HttpRequestCallback() {
			@Override
			public void OnComplete(HttpRequestResult result) {
				handlePostResponse(result);
			}
		});
		
    	task.executeTask(url, "POST", postData, "application/x-www-form-urlencoded", "", "", "true");
    }
    
    
    /**
     * Handle the response from the post of request for the OTDS Ticket and expiration times.
     * @param result
     */
    private void handlePostResponse(HttpRequestResult result) {
    	// Token parsing is delegated. Only its success path marks the session logged in.
    	mOAuthTokenRequestController.handlePostResponse(result, new OAuthTokenRequestController.OAuthTokenRequestCallback()
		{
			@Override
			public void onRequestComplete(){ onRefreshComplete(); };
			
			@Override
			public void onErrorComplete(String errorMessage){ mCallback.onRefreshError(errorMessage); };
		});
    }
    
    private void onRefreshComplete(){
    	//Refresh complete. Mark the session as logged in and return the callback
        sessionController().setSessionState(SessionController.SessionState.LOGGEDIN);

        mCallback.onRefreshComplete();
    }

    /**
     * This function returns true if we are online and our refresh token is still valid.
     */
    public Boolean canAutoAuthenticate(){

        // We need to be online
        if (! sessionController().isOnline()){
            return false;
        }

        // MDM needs to be set up to save passwords
        if (mdmPolicyDataModel().canStorePassword == false){
            return false;
        }

        // auth method needs to be oauth2
        if (! "oauth2".equals(sessionController().getLoginType())){
            return false;
        }

        // we need to have a username from last successful login
        if (sessionController().getUsername().length() == 0){
            return false;
        }

        // refresh token must exist and not be expired
        return isRefreshTokenValid();
    }

    /**
     * This function returns true if we have a refresh token and the saved password has not expired.
     */
    private Boolean isRefreshTokenValid(){
        MDMPolicyController mdm = MDMPolicyController.getInstance();

        // refresh token must exist AND not be expired
        if (((refreshToken().length() > 0)) && (mdm.savedPasswordHasNotExpired())){
            return true;
        } else {
            return false;
        }

    }
}
