/*
 * Downloads an app or component archive from the server, checks its checksum against the model,
 * then unpacks it on a background task and reports the result to the app list, the audit log and
 * up to two callbacks. A local install skips the download and checksum and unpacks the archive
 * already at the model's download location. Both paths share mAppModel, and the background work
 * runs in a fixed order: create folders, extract the archive, overwrite the bundled web assets,
 * unpack the plugins, then write the model JSON cache. Progress fills 0 to 75 during download, 75
 * to 95 during extraction, then jumps to 95 and 100.
 */
package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallController {
    private static final String TAG = "AppInstallController";
    /**
     * Top of the extraction band. The install task also publishes this value directly once the
     * main archive is unpacked.
     */
    private static final int UNZIP_PHASE_PERCENT = 95;
    /**
     * Top of the download band. Download progress is clamped here, and the extraction band starts
     * here.
     */
    private static final int DOWNLOAD_PHASE_PERCENT = 75;
    private static final int READ_BUF_SIZE = 16 * 1024;

    private AWActivity mActivity;
    private AppDataModel mAppModel;     // Application controller is working on
    private ServerController mServerController;
    private HttpDownloadTask mDownloadTask;
    private InstallCompleteCallback mCompleteCallback = null;
    private LocalFileInstallCompleteCallback mLocalInstallCallback = null;
    /**
     * Once true, list progress updates are suppressed and handleAppInstalled also notifies
     * mLocalInstallCallback. No shown code sets it back to false.
     */
    private boolean mInstallingLocalFile = false;

    //
    // Public Interface
    //

    public AppInstallController() {
        mServerController = new ServerController();
    }

    public AppInstallController(AWActivity act, String appName)
    {
        this();
        init (act, appName, "app");
    }

    public AppInstallController(AWActivity act, String appName, String appType)
    {
        this();
        init (act, appName, appType);
    }

    /**
     * Any appType other than a case-insensitive "app" looks the name up in the components map
     * instead of the apps map.
     */
    private void init(AWActivity act, String appName, String appType)
    {
        mActivity = act;

        if (appType.equalsIgnoreCase("app")) {
            mAppModel = AWContainerApp.mAppsListData.get(appName);
        } else {
            mAppModel = AWContainerApp.mComponentsListData.get(appName);
        }
    }

    public void setCompleteCallback(InstallCompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public interface InstallCompleteCallback {
        void onComplete(boolean success);
    }

    public void startInstall() {
        mAppModel.installInProgress = true;
        // Joins the server, the app name and the archive name with "/". For example, server S and
        // name "notes" give "S/notes/mobile.zip".
        String url = TextUtils.join("/", new String[]{mServerController.getServer(), mAppModel.name, "mobile.zip"});
        File zippedAppFile = new File(AWContainerApp.mFileManager.getAppDownloadPath(mAppModel.name));

        JSONObject standardHeaders = new JSONObject();
        // The session controller fills in the standard request headers, which the download task
        // then sends.
        AWContainerApp.mSessionController.addStandardHeaders(standardHeaders);

        mDownloadTask = new HttpDownloadTask(url, zippedAppFile, standardHeaders);
        mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                handleDownloadComplete(result);
            }
        });
        mDownloadTask.setProgressCallback(new HttpDownloadTask.HttpDownloadProgressCallback() {
            @Override
            public void onProgressUpdate(int bytesRead, int bytesExpected) {
                // Only fill 75% of the progress bar with the download task.
                // Unzip phase will bring up that last 25%
                int progressTmp = Math.round(bytesRead * DOWNLOAD_PHASE_PERCENT / (float) bytesExpected);
                // The clamp keeps the download phase at or below 75. It also covers a zero
                // expected size, where the float division yields infinity and Math.round gives
                // Integer.MAX_VALUE.
                int progress = (progressTmp > DOWNLOAD_PHASE_PERCENT ? DOWNLOAD_PHASE_PERCENT : progressTmp);

                updateViewOnProgress(progress);
            }
        });
        mDownloadTask.executeTask();
    }

    /**
     * Final step of every install attempt except a non-component download failure. It clears the
     * in-progress flag, updates the list and folders, rebuilds the installed list, then fires the
     * complete callback followed by the local callback.
     */
    private void handleAppInstalled(boolean success) {
        mAppModel.installInProgress = false;

        if (success) {
            DebugLog.d(TAG, mAppModel.name + " installed successfully");

            AWContainerApp.mAppListController.appInstalled(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));

            // The install counts as an upgrade only when both versions are known and the new
            // version is newer than the current one. Otherwise it is audited as a fresh install.
            if (mAppModel.version != null && mAppModel.currentVersion != null && AppCompareHelper.isNewerVersion(mAppModel.version, mAppModel.currentVersion)) {
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UpgradeApp,
                        mAppModel.name + "(" + mAppModel.currentVersion + " - " + mAppModel.version +")", mAppModel.name, mAppModel.version);
            } else {
                AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.InstallApp,
                        mAppModel.name + "(" + mAppModel.version +")", mAppModel.name, mAppModel.version);
            }
        } else {
            DebugLog.d(TAG, mAppModel.name + " did not install successfully");
            // On failure the partly written folders are removed and the list entry is reset, so
            // the app no longer appears installed.
            AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));

            AWContainerApp.mAppListController.appReset(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));
        }
        AWContainerApp.mAppListController.buildInstalledAppList();

        if (null != mCompleteCallback) {
            mCompleteCallback.onComplete(success);
        }

        if (mInstallingLocalFile && null != mLocalInstallCallback) {
            mLocalInstallCallback.onComplete(success);
        }
    }

    private void handleDownloadComplete(HttpDownloadTask.HttpDownloadResult result) {
        if (result.success) {
            // A null expected checksum makes equalsIgnoreCase return false, so the download is
            // treated as a checksum failure.
            if (result.checksum.equalsIgnoreCase(mAppModel.mobileZipChecksum)) {
                installTheApp();
            } else {
                if (null != mActivity) {
                    mActivity.postErrorDialog(R.string.app_error_download_checksum, null, null);
                }

                DebugLog.d(TAG, "Checksum error on: " + mAppModel.name);
                // handleAppInstalled also tells a complete callback of the failure.
                cleanUpDownload();
                handleAppInstalled(false);
            }
        } else {
            cleanUpDownload();
            mAppModel.installInProgress = false;

            // Non-components reset the list entry directly and report failure to the complete
            // callback. They skip folder removal and the installed-list rebuild that
            // handleAppInstalled would do.
            if (!mAppModel.types.contains("component")){
                AWContainerApp.mAppListController.appReset(mAppModel.name);
                if (null != mCompleteCallback) {
                    mCompleteCallback.onComplete(false);
                }
            } else {
                handleAppInstalled(false);
            }

            // Only non-components show the download error dialog. Unlike the checksum branch, this
            // call does not check mActivity for null.
            if (!mAppModel.types.contains("component")) {
                mActivity.postErrorDialog(R.string.app_error_download_fail, null, null);
            }
        }
    }

    //
    // Install Local App
    //
    public interface LocalFileInstallCompleteCallback {
        void onComplete(boolean success);
    }
    public void installLocalApp(HashMap<String, String> params, LocalFileInstallCompleteCallback callback) {
        // Without a name nothing is installed. The new callback is never called; only a callback
        // kept from an earlier local install hears of the failure.
        if (!params.containsKey("name")) {
            if (mInstallingLocalFile) {
                if (null != mLocalInstallCallback) mLocalInstallCallback.onComplete(false);
            }
            return;
        }
        mLocalInstallCallback = callback;
        mInstallingLocalFile = true;


        // Missing keys are filled into the caller's map itself before it is turned into JSON. The
        // type defaults to "app", and the display name defaults to the name.
        if (!params.containsKey("type")) params.put("type", "app");
        if (!params.containsKey("displayName")) params.put("displayName", params.get("name"));

        JSONObject paramsJson = new JSONObject(params);
        mAppModel = new AppDataModel(paramsJson);

        // Only app-typed models are added to the global apps map. The component map is left
        // untouched here.
        if (mAppModel.types.contains("app")) {
            AWContainerApp.mAppsListData.put(mAppModel.name, mAppModel);
        }

        // No download or checksum check happens here. Extraction reads whatever archive sits at
        // the download file for this name.
        installTheApp();
    }



    //
    // Install Controller
    //

    // AsyncTask to unzip and extracted destination files
    private class AppInstaller extends AsyncTask<String, Long, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean success = true;
            try {
                AWContainerApp.mFileManager.createFoldersForApp(strings[0], strings[1]);
                extractFilesFromAppArchive(strings[0], strings[1]);
                // The second value of 1 makes onProgressUpdate use the first value as a percentage
                // directly, so the bar moves to 95.
                publishProgress((long) UNZIP_PHASE_PERCENT, 1L);
                copyClientWebAssets(strings[0], strings[1]);
                saveAppCacheFile(strings[0], strings[1], strings[2]);
                publishProgress(100L, 1L);
            }
            catch (Exception e){
                // FileNotFoundException is tested first because it is a subclass of IOException.
                // Any exception, of any type, makes the install fail.
                if (e instanceof FileNotFoundException) {
                    DebugLog.d(TAG, "Zip extraction File error: " + e.getMessage());
                }
                else if (e instanceof IOException){
                    DebugLog.d(TAG, "Zip extraction IO error:" + e.getMessage());
                }
                DebugLog.d(TAG, "Zip extraction IO error:" + e.getLocalizedMessage());
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleInstallComplete(success);
        }

        @Override
        protected void onProgressUpdate(Long... amountUnzipped) {
            if(amountUnzipped[0] != null && amountUnzipped[1] != null && amountUnzipped[1] > 0) {

                int progress;
                // A total above 1 marks a byte count from unzip. A total of exactly 1 marks a
                // direct percentage.
                if (amountUnzipped[1] > 1) {
                    // This calc: scales the unzip share of the bar (75 to 95) by half the ratio of
                    //            bytes extracted to archive size. Then need to add 75 (the point the
                    //            download phase percent leaves off at) to complete the range.
                    progress = (Math.round(amountUnzipped[0] * (float) (UNZIP_PHASE_PERCENT - DOWNLOAD_PHASE_PERCENT) / (2 * amountUnzipped[1])) + DOWNLOAD_PHASE_PERCENT);

                    // Unzip progress never goes beyond the unzip phase percent
                    progress = (progress > UNZIP_PHASE_PERCENT ? UNZIP_PHASE_PERCENT : progress);
                } else {
                    progress = amountUnzipped[0].intValue();
                }

                updateViewOnProgress(progress);
            }
        }


        //
        // File Operations
        //
        private void unzip(ZipInputStream inputStream, String outputDir, long totalSize) throws IOException {
            long sizeRead = 0L;
            ZipEntry entry;
            byte[] readBuffer = new byte[READ_BUF_SIZE];
            outputDir = (outputDir.endsWith("/") ? outputDir : outputDir + "/");

            while ((entry = inputStream.getNextEntry()) != null) {
                // Entries whose names contain ".." are skipped and never written.
                if (entry.getName().contains("..")) continue;
                // For a file entry "a/b/c.js" this yields outputDir + "a/b/". For "c.js",
                // lastIndexOf returns -1, the substring is empty and the path is outputDir itself.
                String dirpath = (entry.isDirectory() ? outputDir + entry.getName() : outputDir + entry.getName().substring(0, entry.getName().lastIndexOf("/") + 1));
                File currentPath = new File(dirpath);

                // Create the folder
                if (!currentPath.isDirectory()) {
                    if (!currentPath.mkdirs()) throw new FileNotFoundException("Failed to create directory: " + currentPath.getAbsolutePath());
                }

                if (!entry.isDirectory()) {
                    FileOutputStream fileOutputStream;
                    try {
                        fileOutputStream = new FileOutputStream(outputDir + entry.getName());
                    }
                    catch(IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    }

                    try {
                        int readSize = 0;
                        while ((readSize = inputStream.read(readBuffer)) != -1) {
                            fileOutputStream.write(readBuffer, 0, readSize);
                            sizeRead += readSize;
                        }
                    } catch (IOException e) {
                        Log.d(TAG, e.getLocalizedMessage());
                        throw e;
                    } finally {
                        // The output file is closed even when a read or write fails, before the
                        // exception moves on.
                        fileOutputStream.close();
                    }
                    publishProgress(sizeRead, totalSize);
                }
            }
        }
        /**
         * Progress is measured against the compressed size of the downloaded zip. The type chooses
         * between the app contents folder and the component contents folder.
         */
        private void extractFilesFromAppArchive(String appName, String appType) throws IOException {
            File zipFile = AWContainerApp.mFileManager.getAppDownloadFile(appName);

            FileInputStream zipFileInputStream = null;
            ZipInputStream zipInputStream = null;

            String outputDir = appType.equalsIgnoreCase("app") ?
                    AWContainerApp.mFileManager.getAppContentsFolderPath(appName) :
                    AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            outputDir = (outputDir.endsWith("/") ? outputDir : outputDir + "/");

            long zipSize = zipFile.length();
            try {
                zipFileInputStream = new FileInputStream(zipFile);
                zipInputStream = new ZipInputStream(zipFileInputStream);
                // An IOException from unzip is logged here and rethrown, so the install fails.
                unzip(zipInputStream, outputDir, zipSize);
            } catch (IOException ex) {
                Log.d(TAG, ex.getLocalizedMessage());
                throw ex;
            } finally {
                // Both streams are closed whether or not extraction succeeded.
                if (zipFileInputStream != null) zipFileInputStream.close();
                if (zipInputStream != null) zipInputStream.close();
            }

        }
        /**
         * Runs after extraction, so these bundled files overwrite any files of the same name from
         * the downloaded archive.
         */
        private void copyClientWebAssets(String appName, String appType) throws IOException {
            String outputDir;
            AssetManager assetManager = AWContainerApp.Application.getAssets();

            if (appType.equalsIgnoreCase("app")) {
                outputDir = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
            } else {
                outputDir = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            }

            String[] files = new String[] {
                    "appworks.min.js",
                    "appworks.js",
                    "appworks.js.map",
                    "appworks.min.js.map",
                    "cordova.js",
                    "cordova_plugins.js"
            };
            for (String file : files) {
                copyAssetToFile(assetManager, "www/" + file, outputDir + "/" + file);
            }
            unzipCordovaPluginsToFolder(assetManager, "plugins.zip", outputDir);
        }

        /**
         * FileOutputStream truncates an existing file. The try-with-resources closes both streams,
         * even if a read or write throws.
         */
        private void copyAssetToFile(AssetManager assetManager, String filePath, String outputFileLoc) throws IOException {
            //get file from assets directory
            try (InputStream in = assetManager.open(filePath);
                 FileOutputStream out = new FileOutputStream(outputFileLoc)){

                byte[] buffer = new byte[READ_BUF_SIZE];
                int read;

                // InputStream.read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
        /**
         * Walks the asset tree recursively. A path whose listing is non-empty is treated as a
         * folder and recreated under destPath; any other path is copied as a file.
         */
        private void copyAssetsToFolder(AssetManager assetManager, String assetsPath, String destPath) throws IOException {
            String [] assets = assetManager.list(assetsPath);

            for (String asset : assets) {
                String [] subAssets = assetManager.list(assetsPath + "/" + asset);
                if (subAssets.length > 0) {
                    createFolder(destPath + "/" + asset);
                    copyAssetsToFolder(assetManager, assetsPath + "/" + asset, destPath + "/" + asset);
                }
                else {
                    copyAssetToFile(assetManager, assetsPath + "/" + asset, destPath + "/" + asset);
                }
            }
        }
        private void createFolder(String destinationPath) {
            File tmpFile = new File(destinationPath);
            // The mkdirs result is ignored, so a failure only shows up when a file is later
            // written inside this folder.
            tmpFile.mkdirs();
        }
        /**
         * The plugins archive is first copied out of the assets to a real file, and its length is
         * used as the progress total. The archive is then unpacked into outputDir and deleted. The
         * method returns true only when no exception is thrown.
         */
        private boolean unzipCordovaPluginsToFolder(AssetManager assetManager, String pluginsArchive, String outputDir) throws IOException {
            FileInputStream zipFileInputStream = null;
            ZipInputStream zipInputStream = null;

            File pluginDir = new File(outputDir + "/plugins");
            File zipFile = new File(outputDir + "/" + pluginsArchive);
            String zipOutputPath = outputDir + "/" + pluginsArchive;

            // A stale plugins folder or leftover archive from an earlier install is removed first,
            // so only the bundled plugins remain.
            if (pluginDir.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(pluginDir);
            }
            if (zipFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(zipFile);
            }
            copyAssetToFile(assetManager, "www/" + pluginsArchive, zipOutputPath);
            zipFile = new File(zipOutputPath);

            long zipSize = zipFile.length();
            try {
                zipFileInputStream = new FileInputStream(zipFile);
                zipInputStream = new ZipInputStream(zipFileInputStream);
                unzip(zipInputStream, outputDir, zipSize);
            } catch (IOException ex) {
                Log.d(TAG, ex.getLocalizedMessage());
                throw ex;
            } finally {
                if (zipFileInputStream != null) zipFileInputStream.close();
                if (zipInputStream != null) zipInputStream.close();
            }

            // The temporary archive copy is deleted only after a successful extraction. An
            // exception above leaves it in the contents folder.
            if (zipFile.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(zipFile);
            }

            return true;
        }
        private void saveAppCacheFile(String appName, String appType, String jsonArrayStr) throws IOException
        {
            String filePath;
            if (appType.equalsIgnoreCase("app"))
            {
                filePath = AWContainerApp.mFileManager.getAppCacheFilePath(appName);
            } else {
                filePath = AWContainerApp.mFileManager.getComponentCacheFilePath(appName);
            }

            try (FileOutputStream stream = new FileOutputStream(filePath)) {
                // Stores the model JSON as UTF-8 in the app or component cache file, replacing any
                // earlier contents.
                stream.write(jsonArrayStr.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private boolean installTheApp() {
        boolean success = true;

        // Existing folders and app data are wiped before extraction starts, so the install
        // replaces rather than merges.
        AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));
        AWContainerApp.mFileManager.removeAppDataFolder(mAppModel.name);

        AppInstaller installer = new AppInstaller();
        try {
            // toJSONStr is evaluated before execute, so a JSONException means the task never
            // starts. No completion callback fires in that case, and the in-progress flag stays
            // set.
            installer.execute(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"), mAppModel.toJSONStr());
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unable to get app model JSON", e);
            success = false;
        }

        return success;
    }

    /**
     * Runs on the UI thread from onPostExecute.
     */
    private void handleInstallComplete(boolean success) {
        handleAppInstalled(success);
    }

    private void cleanUpDownload() {
        File appFile = AWContainerApp.mFileManager.getAppDownloadFile(mAppModel.name);
        if(appFile.exists()) {
            // The result of delete is ignored.
            appFile.delete();
        }
    }


    //
    // View Update Functions
    //

    private void updateViewOnProgress(int progress) {
        // List progress is shown only for regular, non-local app installs.
        if (!mAppModel.types.contains("component") && !mInstallingLocalFile) {
            AWContainerApp.mAppListController.appInstallProgress(mAppModel.name, progress);
        }
    }

} // End AppInstallController.java
