/*
 * Cordova calls execute with an action name. Each known action checks its arguments, answers the
 * page through the callback and returns true, while unknown actions return false. Page opens check
 * that the path lies in the owner's contents folder before starting the modal activity, and the
 * button and close actions run on the UI thread of a modal host only. createPdf builds the
 * document on the thread pool from images in the app's data folder, while viewPdf keeps its
 * callback in mPdfCallbackContext until onActivityResult answers it.
 */
package com.weldero.mobile.android.plugins.awpages;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.models.DocumentPageModel;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for the pages an app opens over its own view: a modal page of the app's contents (with
 * its action button and close), an external page, and PDF documents made from and shown to the app.
 */
public class AWPages extends CordovaPlugin {
    /**
     * Request code that tells the viewer's result apart in onActivityResult.
     */
    private static final int PDF_VIEWER_REQUEST = 30;

    // The page that asked to view a PDF, answered when the viewer closes.
    private CallbackContext mPdfCallbackContext = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity currentActivity = cordova.getActivity();
        // This is an exact class match, so only ModalAppWebviewActivity itself counts as modal;
        // otherwise the host is taken to be AppViewActivity.
        final boolean modal = currentActivity.getClass().equals(ModalAppWebviewActivity.class);
        final String appName = modal ? ((ModalAppWebviewActivity) currentActivity).getAppName()
                : ((AppViewActivity) currentActivity).getAppName();

        if ("openModalAppWebView".equals(action)) {
            String path = optString(args, 0);
            String type = args.optString(3, "app");
            // An app's page opens its own contents; a component's page is named by the page.
            boolean app = "app".equalsIgnoreCase(type);
            String owner = app ? appName : optString(args, 4);
            // An empty owner or path fails before any folder is looked up. The path is checked
            // against the app's contents for an app and against the component's contents
            // otherwise.
            if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(path) || !ModalAppWebviewActivity.isInsideFolder(
                    app ? AWContainerApp.mFileManager.getAppContentsFolderPath(owner)
                            : AWContainerApp.mFileManager.getComponentContentsFolderPath(owner), path)) {
                callbackContext.error("Invalid page path.");
                return true;
            }
            Intent intent = new Intent(currentActivity, ModalAppWebviewActivity.class);
            intent.putExtra(ModalAppWebviewActivity.URL, path);
            intent.putExtra(ModalAppWebviewActivity.TITLE, optString(args, 1));
            intent.putExtra(ModalAppWebviewActivity.CLOSE_TITLE, optString(args, 2));
            intent.putExtra(ModalAppWebviewActivity.APP_NAME, owner);
            intent.putExtra(ModalAppWebviewActivity.TYPE, type);
            currentActivity.startActivity(intent);
            callbackContext.success();
            return true;
        }

        else if ("setActionButton".equals(action) || "closeModalAppWebView".equals(action)) {
            if (!modal) {
                callbackContext.error(action + " can only be used in a modal app view");
                return true;
            }
            final ModalAppWebviewActivity activity = (ModalAppWebviewActivity) currentActivity;
            final String title = args.optString(0, "");
            // Cordova calls execute off the UI thread, and the activity's views must be changed on
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("setActionButton".equals(action)) {
                        // The page is answered when the button is tapped.
                        activity.setActionButton(title, callbackContext);
                    } else {
                        callbackContext.success();
                        activity.closeActivity();
                    }
                }
            });
            // Returns at once; the page is answered later from the UI thread.
            return true;
        }

        else if ("openModalExternalWebView".equals(action)) {
            // isNull is true for a missing argument as well as for JSON null.
            if (args.isNull(0)) {
                callbackContext.error("No url provided.");
                return true;
            }
            Intent intent = new Intent(currentActivity, ModalExternalWebviewActivity.class);
            intent.putExtra(ModalExternalWebviewActivity.URL, args.getString(0));
            intent.putExtra(ModalExternalWebviewActivity.TITLE, optString(args, 1));
            intent.putExtra(ModalExternalWebviewActivity.CLOSE_TITLE, optString(args, 2));
            // Headers are sent only when the fourth argument is a JSON object, passed on as its
            // text.
            JSONObject headers = args.optJSONObject(3);
            if (headers != null) {
                intent.putExtra(ModalExternalWebviewActivity.HEADERS, headers.toString());
            }
            currentActivity.startActivity(intent);
            callbackContext.success();
            return true;
        }

        else if ("createPdf".equals(action)) {
            final JSONArray pages = args.optJSONArray(0);
            if (pages == null || pages.length() == 0) {
                callbackContext.error("No pages provided.");
                return true;
            }
            // File checks and PDF building run on Cordova's thread pool rather than on the calling
            // thread.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Each page is an image in the app's data folder, as AWSecureStorage stores it.
                    ArrayList<DocumentPageModel> models = new ArrayList<DocumentPageModel>();
                    // The path for an empty file name is used as the folder that each page path
                    // must lie in.
                    String folder = AWContainerApp.mFileManager.getAppDataFilePath(appName, "");
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject page = pages.optJSONObject(i);
                        // A non-object item gives an empty path and fails the check below. For
                        // example, {"path":"scan1.jpg","angle":90}, if that file exists, gives a
                        // page with angle 90 and size 0, which is a landscape full-size page.
                        String path = page == null ? "" : page.optString("path", "");
                        File image = AWContainerApp.mFileManager.getAppDataFile(appName, path);
                        // The first bad page ends the job with an error naming its path, and no
                        // PDF is made.
                        if (path.isEmpty() || !ModalAppWebviewActivity.isInsideFolder(folder, path) || !image.isFile()) {
                            callbackContext.error("Invalid image path: " + path);
                            return;
                        }
                        models.add(new DocumentPageModel(page.optInt("angle", 0), page.optInt("size", 0), image));
                    }
                    // The list is stored in the shared field, and that same field is passed to the
                    // PDF builder.
                    AWContainerApp.mDocumentPageModels = models;
                    File pdf = PdfController.createPDFDocument(AWContainerApp.mDocumentPageModels);
                    if (pdf != null) {
                        callbackContext.success(pdf.getAbsolutePath());
                    } else {
                        callbackContext.error("Unable to create PDF document.");
                    }
                }
            });
            return true;
        }

        else if ("viewPdf".equals(action)) {
            if (args.isNull(0)) {
                callbackContext.error("No file provided.");
                return true;
            }
            // The callback is held until the viewer returns; a later viewPdf replaces it, and only
            // the held one is answered.
            mPdfCallbackContext = callbackContext;
            Intent intent = new Intent(currentActivity, PdfViewerActivity.class);
            intent.putExtra(PdfViewerActivity.DOCUMENT_FILENAME, args.getString(0));
            // Started through cordova so the result comes back to this plugin's onActivityResult.
            cordova.startActivityForResult(this, intent, PDF_VIEWER_REQUEST);
            return true;
        }

        else {
            return false;
        }
    }

    /** The string at index, or null where the page left it out or passed null (undefined in its call). */
    private static String optString(JSONArray args, int index) {
        return args.isNull(index) ? null : args.optString(index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or a result with no held callback, are ignored.
        if (requestCode != PDF_VIEWER_REQUEST || mPdfCallbackContext == null) {
            return;
        }
        // Any other result, including RESULT_CANCELED from a viewer closed without setting one,
        // reports an error.
        if (resultCode == Activity.RESULT_OK) {
            mPdfCallbackContext.success();
        } else {
            mPdfCallbackContext.error("Unable to show the document.");
        }
        // Cleared so the same request cannot be answered twice.
        mPdfCallbackContext = null;
    }
}
