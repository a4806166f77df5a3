package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the folder layout under the app's files folder:
 * apps/&lt;name&gt;/contents and apps/&lt;name&gt;/cache.json for apps,
 * components/&lt;name&gt;/contents and components/&lt;name&gt;/cache.json for components,
 * data/&lt;app&gt;/... for the files an app stores, downloads/&lt;name&gt;/mobile.zip for archives,
 * and the master cache files apps_cache.json and components_cache.json, each a JSON array of
 * AppDataModel objects. Paths are absolute and have no trailing slash.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    private static final String APPS_FOLDER = "apps";
    private static final String COMPONENTS_FOLDER = "components";
    private static final String DATA_FOLDER = "data";
    private static final String DOWNLOADS_FOLDER = "downloads";
    private static final String CONTENTS_FOLDER = "contents";
    private static final String CACHE_FILE = "cache.json";
    private static final String DOWNLOAD_FILE = "mobile.zip";
    private static final String APPS_CACHE_FILE = "apps_cache.json";
    private static final String COMPONENTS_CACHE_FILE = "components_cache.json";
    private static final int READ_BUF_SIZE = 16 * 1024;

    private static volatile FileManager mInstance;

    private final File mRoot;

    private FileManager(File root) {
        mRoot = root;
    }

    /**
     * The root is the application's files folder, so the application object must exist first.
     */
    public static FileManager getInstance() {
        if (mInstance == null) {
            synchronized (FileManager.class) {
                if (mInstance == null) {
                    mInstance = new FileManager(AWContainerApp.Application.getFilesDir());
                }
            }
        }
        return mInstance;
    }

    /** Deletes the whole layout: apps, components, data, downloads and the master caches. */
    public void resetFileSystem() {
        for (String name : new String[]{APPS_FOLDER, COMPONENTS_FOLDER, DATA_FOLDER, DOWNLOADS_FOLDER,
                APPS_CACHE_FILE, COMPONENTS_CACHE_FILE}) {
            deleteFileOrFolder(new File(mRoot, name));
        }
        DebugLog.d(TAG, "File system reset");
    }

    /** Creates the contents folder for the app or component and the app's data folder. */
    public void createFoldersForApp(String name, String type) {
        File contents = new File("app".equalsIgnoreCase(type) ? getAppContentsFolderPath(name) : getComponentContentsFolderPath(name));
        if (!contents.isDirectory() && !contents.mkdirs()) {
            DebugLog.d(TAG, "Unable to create " + contents.getAbsolutePath());
        }
        File data = getAppDataFolder(name);
        if (!data.isDirectory() && !data.mkdirs()) {
            DebugLog.d(TAG, "Unable to create " + data.getAbsolutePath());
        }
    }

    /** Deletes a file, or a folder with everything in it. A missing file is left alone. */
    public void deleteFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrFolder(child);
                }
            }
        }
        if (!file.delete()) {
            DebugLog.d(TAG, "Unable to delete " + file.getAbsolutePath());
        }
    }

    public String getAppContentsFolderPath(String app) {
        return new File(getAppFolder(app), CONTENTS_FOLDER).getAbsolutePath();
    }

    public String getComponentContentsFolderPath(String app) {
        return new File(getComponentFolder(app), CONTENTS_FOLDER).getAbsolutePath();
    }

    public String getAppCacheFilePath(String app) {
        return new File(getAppFolder(app), CACHE_FILE).getAbsolutePath();
    }

    public String getComponentCacheFilePath(String app) {
        return new File(getComponentFolder(app), CACHE_FILE).getAbsolutePath();
    }

    /** A file inside the app's data folder; relPath may start with "/". */
    public File getAppDataFile(String app, String relPath) {
        return new File(getAppDataFolder(app), relPath);
    }

    public String getAppDataFilePath(String app, String relPath) {
        return getAppDataFile(app, relPath).getAbsolutePath();
    }

    public String getAppDownloadPath(String app) {
        return getAppDownloadFile(app).getAbsolutePath();
    }

    /** The archive an app is downloaded to. Its folder is created so the download can be written. */
    public File getAppDownloadFile(String app) {
        File folder = new File(new File(mRoot, DOWNLOADS_FOLDER), app);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DebugLog.d(TAG, "Unable to create " + folder.getAbsolutePath());
        }
        return new File(folder, DOWNLOAD_FILE);
    }

    public void removeAppDataFolder(String app) {
        deleteFileOrFolder(getAppDataFolder(app));
    }

    /** Uninstall: removes the app's folder (contents and cache file), its data and its download. */
    public void removeApplicationFolders(String app) {
        removeApplicationFolders(app, "app");
        removeAppDataFolder(app);
        deleteFileOrFolder(new File(new File(mRoot, DOWNLOADS_FOLDER), app));
    }

    /**
     * Removes the contents and cache file of an app ("app") or component (any other type). The
     * data folder and the downloaded archive stay.
     */
    public void removeApplicationFolders(String app, String type) {
        deleteFileOrFolder("app".equalsIgnoreCase(type) ? getAppFolder(app) : getComponentFolder(app));
    }

    /** The master apps cache (JSON array), or null when there is none. */
    public String getAppsCacheFileContents() {
        return readFile(new File(mRoot, APPS_CACHE_FILE));
    }

    /** The master components cache (JSON array), or null when there is none. */
    public String getComponentsCacheFileContents() {
        return readFile(new File(mRoot, COMPONENTS_CACHE_FILE));
    }

    /** Rewrites the master apps cache from the app list controller's cache list. */
    public void refreshApplicationsCacheFile() {
        JSONArray apps = new JSONArray();
        try {
            for (AppDataModel app : new ArrayList<AppDataModel>(AWContainerApp.mAppListController.getCacheList().values())) {
                apps.put(new JSONObject(app.toJSONStr()));
            }
            writeFile(new File(mRoot, APPS_CACHE_FILE), apps.toString());
        } catch (JSONException | IOException e) {
            DebugLog.d(TAG, "Unable to refresh the apps cache file", e);
        }
    }

    /**
     * Rewrites the master components cache from the cache files of the components on the device,
     * an item of type "app,component" included, which is installed under apps/. A component with
     * a cache file has been installed, so each entry is marked installed.
     */
    public void refreshComponentsCacheFile() {
        JSONArray components = new JSONArray();
        ArrayList<File> folders = new ArrayList<File>();
        for (String parent : new String[]{COMPONENTS_FOLDER, APPS_FOLDER}) {
            File[] found = new File(mRoot, parent).listFiles();
            if (found != null) {
                folders.addAll(Arrays.asList(found));
            }
        }
        try {
            for (File folder : folders) {
                String contents = readFile(new File(folder, CACHE_FILE));
                if (contents != null && new AppDataModel(new JSONObject(contents)).types.contains("component")) {
                    JSONObject component = new JSONObject(contents);
                    component.put("installStatus", "installed");
                    components.put(component);
                }
            }
            writeFile(new File(mRoot, COMPONENTS_CACHE_FILE), components.toString());
        } catch (JSONException | IOException e) {
            DebugLog.d(TAG, "Unable to refresh the components cache file", e);
        }
    }

    /**
     * Writes the cache file of one app from the app list controller's cache list. An app that is
     * no longer in the cache list (removed) loses its cache file instead.
     */
    public void saveAppCacheFile(String instanceId) throws IOException {
        AppDataModel app = AWContainerApp.mAppListController.getCacheList().get(instanceId);
        File cacheFile = new File(getAppCacheFilePath(instanceId));
        if (app == null) {
            if (cacheFile.exists() && !cacheFile.delete()) {
                throw new IOException("Unable to delete " + cacheFile.getAbsolutePath());
            }
            return;
        }
        try {
            writeFile(cacheFile, app.toJSONStr());
        } catch (JSONException e) {
            throw new IOException("Unable to write the cache of " + instanceId, e);
        }
    }

    private File getAppFolder(String app) {
        return new File(new File(mRoot, APPS_FOLDER), app);
    }

    private File getComponentFolder(String app) {
        return new File(new File(mRoot, COMPONENTS_FOLDER), app);
    }

    private File getAppDataFolder(String app) {
        return new File(new File(mRoot, DATA_FOLDER), app);
    }

    private void writeFile(File file, String contents) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent.getAbsolutePath());
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(contents.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BUF_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.d(TAG, "Unable to read " + file.getAbsolutePath(), e);
            return null;
        }
    }
}
