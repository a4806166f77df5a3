package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

/**
 * The App Delete controller removes the folders of an application in the background.
 *
 * Once the folders are removed the app is removed from the list controller, the installed app list
 * is rebuilt and the delegate is called back.
 */
public class AppDeleteController {

    private AppListController mListCon;
    private String mDeadAppName;

    /**
     * The constructor starts the delete at once, so each new instance deletes the named app one
     * time.
     */
    public AppDeleteController(String appName, AppListController appListCon, LibraryViewController ref) {
        mDeadAppName = appName;
        mListCon = appListCon;

        // set the given controller as the AsyncTask delegate
        appDeleteTask task = new appDeleteTask();
        // The delegate is set before execute so that onPostExecute can call it.
        task.delegate = ref;
        // start the delete task
        task.execute(mDeadAppName);
    }

    /**
     * Runs on the main thread from onPostExecute, after the folders have been removed.
     */
    private void handleAppDeleted(Boolean wasAppFound) {
        if (wasAppFound) {
            AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UninstallApp, mDeadAppName,
                    mDeadAppName, AWContainerApp.mAppsListData.get(mDeadAppName).version);
            // App Removal
            mListCon.appRemoved(mDeadAppName);

            //Installed List Update
            AWContainerApp.mAppListController.buildInstalledAppList();
        }
    }

    /**
     * Removes the application folders off the main thread and reports the result to the delegate.
     */
    private class appDeleteTask extends AsyncTask<String, Void, Boolean> {

        public AsyncResponse delegate = null;

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The lists are updated before the delegate is called, so the delegate already sees
            // the app removed.
            handleAppDeleted(aBoolean);

            // The delegate is optional; a null reference only skips the callback.
            if(delegate!=null){
                delegate.handleDeletedAppAsyncTaskCallback(aBoolean);
            }
        }

        @Override
        protected Boolean doInBackground(String... deadAppName) {

            // Delete the folders of the app
            AWContainerApp.mFileManager.removeApplicationFolders(deadAppName[0]);

            // The result is always true, so the app is always removed from the lists after this
            // runs.
            return true;
        }

    }


    public interface  AsyncResponse {
        public void handleDeletedAppAsyncTaskCallback(Boolean aBoolean);
    }

}
