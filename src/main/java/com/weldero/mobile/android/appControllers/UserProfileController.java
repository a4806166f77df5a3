/*
 * Fetches the signed-in user's profile with a GET to the server's auth endpoint and hands a parsed
 * UserDataModel or an error text to a caller-supplied callback. requestUserProfile stores the
 * callback and starts an HttpRequestTask whose completion runs handleUserProfileResponse. That
 * method picks success or failure from the status code, and a body that fails to parse also ends
 * in onError. isDifferentUsername separately compares a login name with a stored profile, allowing
 * for an "@" suffix.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.UserDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileController
{
    private static final String TAG = UserProfileController.class.getSimpleName();

    public interface UserProfileControllerCallback
    {
        void onSuccess(UserDataModel profile);

        void onError(String error);
    }
    private HttpRequestTask mHttpRequestTask = null;
    /**
     * One field shared by every response: a later requestUserProfile or setCallback replaces it,
     * so a pending response reports to the newest callback.
     */
    private UserProfileControllerCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    public String getUserProfileUrl()
    {
        return mServerController.getServer() + "/v3/admin/auth";
    }

    public void requestUserProfile(String url, UserProfileControllerCallback callback)
    {
        // Save the caller's callback
        this.mCallback = callback;

        // Send the request
        mHttpRequestTask = new HttpRequestTask();
        mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result)
            {
                handleUserProfileResponse(result);
            }
        });
        // Only the URL and method are given; the remaining arguments are empty strings.
        mHttpRequestTask.executeTask(url,"GET","", "","","");
    }

    public void handleUserProfileResponse(HttpRequestResult result)
    {
        // Negative codes, and any status other than 200 or 403, report the result's error string;
        // 403 reports the fixed text "concurrentSessionError".
        if (result.getResponseCode() >= 0)
        {
            if (200 == result.getResponseCode())
            {
                onUserProfileSuccess(result.getResponseBody());
            }
            else if (403 == result.getResponseCode())
            {
                onUserProfileFailure("concurrentSessionError");
            }
            else
            {
                onUserProfileFailure(result.getErrorString());
            }
        }
        else
        {
            onUserProfileFailure(result.getErrorString());
        }
    }

    private void onUserProfileSuccess(String user)
    {
        try
        {
            JSONObject response = new JSONObject(user);
            UserDataModel userProfile = new UserDataModel();
            // A JSONException here, for example from a non-JSON body, is logged and passed to
            // onError instead of onSuccess.
            userProfile.loadFromJSONObject(response);

            mCallback.onSuccess(userProfile);
        }
        catch (JSONException e)
        {
            DebugLog.d(TAG, "", e);
            onUserProfileFailure(e.getLocalizedMessage());
        }
    }

    private void onUserProfileFailure(String msg)
    {
        mCallback.onError(msg);
    }

    //Returns true if login username does not match existing username on restart or login request
    public boolean isDifferentUsername(String loginUserName, UserDataModel storedUserProfile)
    {
        // Example: stored "tech1@plant" and login "TECH1" differ exactly, then the split gives
        // ["tech1", "plant"] and part 0 matches ignoring case, so the result is false. Stored
        // "a@b@c" with login "A@B": part 0 "a" differs, there are three parts, and "a@b" matches,
        // so the result is false. A null stored name, or a null or empty login, gives false.
        boolean userNameChanged = false;

        if (storedUserProfile.userName != null)
        {
            if (! StringUtil.isNullEmptyOrNullValue(loginUserName))
            {
                if (! loginUserName.equals(storedUserProfile.userName))
                {
                    userNameChanged = true;
                }
            }
        }

        if (userNameChanged)
        {
            // The stored user name may carry an "@" suffix, so compare the part before it
            String userNameParts[] = storedUserProfile.userName.split("@");
            // The length check matters because split drops trailing empty strings, so a stored
            // name of just "@" gives an empty array.
            if (userNameParts.length > 0)
            {
                userNameChanged = !loginUserName.equalsIgnoreCase(userNameParts[0]);
            }

            // With two "@" separators, compare the first two parts joined
            if (userNameChanged && 3 == userNameParts.length)
            {
                String userNameCombined = userNameParts[0] + "@" + userNameParts[1];
                userNameChanged = !userNameCombined.equalsIgnoreCase(loginUserName);
            }
        }

        return userNameChanged;
    }

    public void setCallback(UserProfileControllerCallback callback)
    {
        this.mCallback = callback;
    }
}
