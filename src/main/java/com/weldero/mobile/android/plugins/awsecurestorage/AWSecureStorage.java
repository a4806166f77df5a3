/*
 * Gives web content file storage confined to a per-app data area, as a Cordova plugin. Each call
 * first takes the plugin manager and app name from the current host activity, then dispatches on
 * the action. store rewrites the request and forwards it to the FileTransfer plugin's download
 * action. retrieve, removeFile and fileExistsAtPath run on Cordova's thread pool against the file
 * the shared file manager returns for the app name and path. Paths with a '..' segment, plain or
 * URL-encoded, are turned away before any file is touched.
 */
package com.weldero.mobile.android.plugins.awsecurestorage;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSecureStorage extends CordovaPlugin {
    private final static String TAG = "AWSecureStorage";
    /**
     * Set on every execute call and read by the background tasks when they run, not when they are
     * queued.
     */
    private String mAppName = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Activity currentActivity = cordova.getActivity();
        PluginManager pluginManager = null;

        // Both host activity types supply the same two values; a host that is neither the modal
        // webview nor an AppViewActivity would fail the cast below.
        if (currentActivity.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity activity = (ModalAppWebviewActivity)cordova.getActivity();
            pluginManager = activity.getPluginManager();
            mAppName = activity.getAppName();
        } else {
            AppViewActivity activity = (AppViewActivity) cordova.getActivity();
            pluginManager = activity.getPluginManager();
            mAppName = activity.getAppName();
        }

        if ("store".equals(action)) {
            if (pluginManager != null) {
                // This wants to store a file in the FileSystem. We'll modify the args and
                // call the FileTransferPlugin to download it to our own file hierarchy.

                String path = decode(args.getString(1));
                // The target path was URL-decoded once already, and containsParentSegment decodes
                // again, so a doubly encoded %252E%252E still becomes '..' and is refused. A
                // leading slash is dropped, so /docs/a.pdf is passed on as docs/a.pdf.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                if (containsParentSegment(path)) {
                    callbackContext.error("Invalid file path.");
                    return true;
                }

                String fullPath = AWContainerApp.mFileManager.getAppDataFilePath(mAppName, path);
                // Forwarding with this plugin's callback id lets the FileTransfer plugin answer
                // the JavaScript callback directly; this plugin sends no result of its own for a
                // store that reaches exec.
                String modifiedArgs = createFileTransferArgStr(args, fullPath);
                pluginManager.exec("FileTransfer", "download", callbackContext.getCallbackId(), modifiedArgs);
            } else {
                callbackContext.error("Unable to download file.");
            }
            return true;
        }

        else if ("retrieve".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                // Field initializers run when the Runnable is built, so the path is read on the
                // calling thread, and a missing argument throws JSONException out of execute
                // rather than inside the task.
                String filePath = args.getString(0);
                @Override
                public void run() {
                    try {
                        // The decoding inside containsParentSegment can throw
                        // IllegalArgumentException on a malformed escape; here it lands in the
                        // catch below as the retrieval error.
                        if (containsParentSegment(filePath)) {
                            callbackContext.error("Invalid file path.");
                            return;
                        }
                        File appDataFile = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        if (appDataFile.exists() && appDataFile.isFile ()) {
                            JSONObject result = new JSONObject();
                            // The reply path is the caller's path with a slash prefixed, e.g.
                            // docs/a.pdf becomes /docs/a.pdf, and nativeURL is a file URI for the
                            // resolved file.
                            result.put("path", "/" + filePath);
                            result.put("nativeURL", Uri.fromFile(appDataFile));
                            PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
                            callbackContext.sendPluginResult(pResult);
                        } else {
                            callbackContext.error("File does not exist.");
                        }
                    } catch (org.json.JSONException | IllegalArgumentException e) {
                        callbackContext.error("Unable to retrieve file information.");
                    }
                }
            });

            return true;
        }

        else if ("removeFile".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                @Override
                public void run() {
                    try {
                        if (containsParentSegment(filePath)) {
                            callbackContext.error("Invalid file path.");
                            return;
                        }
                        File appDataFile = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        // Only regular files qualify; directories and missing paths fall to the
                        // non-file error below.
                        if (appDataFile.exists() && appDataFile.isFile()) {
                            // A failed delete is logged and answered with an error.
                            if (!appDataFile.delete()) {
                                DebugLog.d(TAG, "(" + mAppName + ") Could not delete " + filePath);
                                callbackContext.error("Unable to delete file.");
                                return;
                            }
                            callbackContext.success();
                        } else {
                            Log.d(TAG, "Attempt to delete non-file.");
                            callbackContext.error("Attempt to delete non-file.");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Remove file - bad path.", e);
                        callbackContext.error("Unable to delete file.");
                    }

                }
            });
            return true;
        }

        else if ("fileExistsAtPath".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                @Override
                public void run() {
                    try {
                        // Unlike the other actions, a '..' path here gets a normal false result
                        // rather than an error.
                        if (containsParentSegment(filePath)) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                            return;
                        }
                        File appDataFile = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);

                        PluginResult result = null;
                        // Directories count as absent: only an existing regular file gives true.
                        if (appDataFile.exists() && appDataFile.isFile()) {
                            result = new PluginResult(PluginResult.Status.OK, true);
                        } else {
                            result = new PluginResult(PluginResult.Status.OK, false);
                        }

                        callbackContext.sendPluginResult(result);
                    } catch (Exception e) {
                        Log.d(TAG, "Check file exists - bad path.", e);
                        callbackContext.error("Unable to check file.");
                    }
                }
            });
            return true;
        }

        else {
            return false;
        }
    }

    /**
     * Copies every argument into a new array, swapping index 1 for localPath, e.g. [a, b, c]
     * becomes [a, localPath, c]. If a copy throws, the error is logged and the partly built array
     * is still serialized and returned.
     */
    private String createFileTransferArgStr(JSONArray args, String localPath) {
        JSONArray modifiedArgs = new JSONArray();

        try {

            for (int i = 0; i < args.length(); i++) {
                if (i == 1)   // 2nd argument is the download target path
                {
                    // We'll substitute the app data directory.
                    modifiedArgs.put(i, localPath);
                } else {
                    modifiedArgs.put(i, args.get(i));
                }
            }

        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return modifiedArgs.toString();
    }

    /**
     * Splits on both '/' and '\' and checks the raw and the URL-decoded form for an exact '..'
     * segment. Example: a/%2E%2E/b decodes to a/../b and gives true, while a/..b yields the
     * segment '..b' and gives false. Null gives false.
     */
    private boolean containsParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String candidate : new String[] { path, decode(path) }) {
            for (String segment : candidate.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null and an unsupported charset both give the empty string. A malformed escape such as %zz
     * is not caught here: URLDecoder throws IllegalArgumentException to the caller.
     */
    private String decode(String string) {
        if (string == null) {
            return "";
        }
        String result = "";
        try {
            result = URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException unsupported) {
            DebugLog.d(TAG, unsupported.getMessage());
        }
        return result;
    }
}
