package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListController {

	private static final String TAG = AppListController.class.getSimpleName();

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
	 * built instance.
	 */
	private static volatile AppListController mInstance;

	private ServerController mServerController;

	private AppListLoadCallback mCallback;
	private boolean listLoaded;

	private HttpRequestTask mAppListReq;

	private AppListDataModel mCacheList;
	private AppListDataModel mComponentCacheList;

	private AppsCacheUpdater mAppsCacheUpdater;

	public interface AppListLoadCallback {
		void onLoaded();
		void onError();
	}

	private LibraryViewController mVC;

	private AppListController() {
		mServerController = new ServerController();

		reset();
	}

	public static AppListController getInstance() {
		if (mInstance == null) {
			synchronized (AppListController.class) {
				// This second check stops two threads that both passed the first check from each
				// creating an instance.
				if (mInstance == null) {
					mInstance = new AppListController();
				}
			}
		}
		return mInstance;
	}

	private SessionController sessionController() {
		return AWContainerApp.mSessionController;
	}
	private AppListDataModel appsListData() {
		return AWContainerApp.mAppsListData;
	}
	private AppListDataModel componentsListData() {
		return AWContainerApp.mComponentsListData;
	}
	private LauncherController launcher() {
		return AWContainerApp.mLauncher;
	}
	private PrefsController prefsController() {
		return AWContainerApp.mPrefsController;
	}

	/**
	 * Also called by the constructor to set the initial state. It drops the mAppListReq reference
	 * without cancelling it.
	 */
	public void reset() {
		mCallback = null;
		listLoaded = false;
		mAppListReq = null;
		mAppsCacheUpdater = null;
		mCacheList = new AppListDataModel();
        mComponentCacheList = new AppListDataModel();
		mVC = null;
	}

    /** set callback for app list interaction **/
	public void setCallback(AppListLoadCallback callback) {
		mCallback = callback;
	}

    /** bind to library view controller **/
	public void bindToViewController(LibraryViewController viewController) {
		mVC = viewController;
	}
	/** unbind from library view controller **/
	public void releaseViewController(LibraryViewController viewController) {
        // Only the controller that is currently bound can unbind itself, so an older view
        // releasing late does not drop a newer binding.
        if (mVC != null && mVC.equals(viewController))
		    mVC = null;
	}

    /** whether list is loaded into memory and ready to use **/
	public boolean isListLoaded() {
		return listLoaded;
	}

    /** load app cache file into cache list **/
	public void loadAppCacheList(AppListLoadCallback callback) {
		// The component loader starts once the app cache has been read, and calls onLoaded, so the
		// callback fires after both.
		mCallback = callback;

        // load the app cache
		new CacheLoader().executeTask();
    }

	/** handle app list response handling **/
    public void handleAppListResponse(HttpRequestResult result) {
		// rslt turns true only after the whole array is processed. Any exception leaves it false,
		// so the finally block reports onError. An empty body falls back to the cache, which
		// reports by itself.
		boolean rslt = false;
		boolean usedCache = false;
		try {
			// success only if list has data
			if (result.hasResponseBody()) {
				JSONArray appArray = new JSONArray(result.getResponseBody());

				// The JSONArray constructor above throws on a malformed body before these clears,
				// so the previous lists survive. An exception later in the loop leaves the lists
				// partly filled.
				appsListData().clear();
				componentsListData().clear();

				for (int i=0; i<appArray.length(); i++) {
					JSONObject appObj = appArray.getJSONObject(i);
					AppDataModel app = new AppDataModel(appObj);
					app.installStatus = "hidden";

					if (app.isViewable()) {
						setInstallParams(app, mCacheList.get(app.name));
						appsListData().put(app.name, app);
					}
					// An app that is both viewable and a live component is one object in both
					// lists. This second setInstallParams call overwrites the status taken from
					// the app cache with the one from the component cache.
					if (app.isLiveComponent()) {
						setInstallParams(app, mComponentCacheList.get(app.name));
						componentsListData().put(app.name, app);
					}
				}
				rslt = true;

			} else {
				// if no response received from server, fallback to local cache file
				useInstalledAppList();
				usedCache = true;
			}
		} catch (Exception e) {
			DebugLog.d(TAG, "No app list data received.", e);
		} finally {
			// Runs on every path but the cache fallback, so the launcher is rebuilt and listLoaded
			// set even when parsing failed.
			if (!usedCache) {
				launcher().initAppList();
				listLoaded = true;

				if (mCallback != null) {
					if (rslt)
						mCallback.onLoaded();
					else
						mCallback.onError();
				}
			}
            // The view is refreshed here only on success. The fallback path refreshes it inside
            // useInstalledAppList.
            if (rslt && mVC != null) {
                mVC.refreshView();
            }
		}
	}

    /** use installed apps from local cache in the absence of a server response or actual list **/
    public void useInstalledAppList() {
        appsListData().clear();
        // The cached objects themselves go into the live lists, so later changes made through
        // appsListData also change the matching mCacheList entries.
        for (String name : mCacheList.keySet()) {
            AppDataModel app = mCacheList.get(name);
            appsListData().put(name, app);
        }

		componentsListData().clear();
		for (String name : mComponentCacheList.keySet()) {
			AppDataModel app = mComponentCacheList.get(name);
			componentsListData().put(name, app);
		}

        launcher().initAppList();
        listLoaded = true;
        if (mCallback != null) {
            mCallback.onLoaded();
        }
        if (mVC != null) {
            mVC.refreshView();
        }
    }

	/** set install status and whether updatable based on cache list comparison **/
	private void setInstallParams(AppDataModel app, AppDataModel cacheApp) {
		// No cache entry gives installable. A cached entry gives installed, or updatable when
		// isNewerVersion(server version, cached version) is true.
		String status = "installable";
		if (cacheApp != null) {
			status = "installed";
			if (AppCompareHelper.isNewerVersion(app.version, cacheApp.version)) {
				status = "updatable";
			}

            // keep needed cache params
			if (app.isViewable()) {
				app.isFavourite = cacheApp.isFavourite;
				app.listOrder = cacheApp.listOrder;
				app.currentVersion = cacheApp.version;
			}
		}
		app.installStatus = status;
	}

    /** load and parse app cache files into cache list **/
	private void processCacheFileContents(String contents) {
        // Cleared before parsing, so a null or unreadable file leaves the list empty, not stale.
        // Entries read before a JSONException stay.
        mCacheList.clear();
		StringBuilder installed = new StringBuilder();

		try {
			if (contents != null) {
				JSONArray cacheArray = new JSONArray(contents);
				for (int i=0; i<cacheArray.length(); i++) {
					JSONObject installedApp = cacheArray.getJSONObject(i);
                    AppDataModel cacheApp = new AppDataModel(installedApp);
					// Cache entries without a status count as installed.
					if (cacheApp.installStatus == null)
						cacheApp.installStatus = "installed";

                    mCacheList.put(cacheApp.name, cacheApp);
					// Builds e.g. "a;b;" with a trailing separator. The finally block stores
					// whatever was gathered, so a parse error stores only the names read before
					// it.
					installed.append(cacheApp.name).append(";");
				}
			}

		} catch (JSONException e) {
			DebugLog.d(TAG, "Unable to process app list cache file", e);

		} finally {
			prefsController().setPrefString("installedApps", installed.toString());

			// signal list loaded
			listLoaded = true;

			if (mVC != null) {
				mVC.refreshView();
			}
		}
	}

	private void processComponentCacheFileContents(String contents) {
        mComponentCacheList.clear();

		try {
			if (contents != null) {
				JSONArray cacheArray = new JSONArray(contents);
				for (int i=0; i<cacheArray.length(); i++) {
					JSONObject cacheRow = cacheArray.getJSONObject(i);
                    AppDataModel cacheApp = new AppDataModel(cacheRow);

                    mComponentCacheList.put(cacheApp.name, cacheApp);
				}
			}

		} catch (JSONException e) {
			DebugLog.d(TAG, "Unable to process component list cache file", e);

		} finally {
			// signal list loaded
			listLoaded = true;

			if (mVC != null) {
				mVC.refreshView();
			}
			if (mCallback != null) {
				mCallback.onLoaded();
			}
		}
	}

    /** cancel any pending requests **/
    public void cancelPendingRequests() {
        if (mAppListReq != null) {
            mAppListReq.cancel(true);
            mAppListReq = null;
        }
    }

	/** request the app list from the gateway **/
	public void requestGatewayAppList(AppListLoadCallback callback) {
		mCallback = callback;

        // Offline, the cached lists are used at once and the callback gets onLoaded without any
        // request.
        if (sessionController().isWorkingOffline()) {
            useInstalledAppList();

        } else {
            try {
                // Gives e.g.
                // "<server>/v3/admin/apps?type=mobile&platform=ANDROID&runtime=<runtime>". The
                // runtime value is appended as is.
                String req = TextUtils.join("", new String[]{
                        mServerController.getServer(),
                        "/v3/admin/apps",
                        "?type=mobile&platform=ANDROID",
                        "&runtime=",
                        AWContainerApp.mClientData.runtime
                });

                // Any earlier list request is cancelled before mAppListReq is replaced, so only
                // the latest request is tracked.
                cancelPendingRequests();

                mAppListReq = new HttpRequestTask();
                mAppListReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                    @Override
                    public void OnComplete(HttpRequestResult result) {
                        handleAppListResponse(result);
                    }
                });

                // Arguments are positional, in the same order as the other HttpRequestTask
                // callers, with the session token in the fifth slot.
                mAppListReq.execute(new String[] {
                        req,
                        "GET",
                        "",
                        "",
                        sessionController().getOtagToken(),
                        ""
                });

            } catch (Exception e) {
                DebugLog.d(TAG, "Unable to load app list:", e);
            }
        }
	}

    /** app has been installed callback **/
    public void appInstalled(String instanceId, String runtime) {
        // A runtime of "app" in any case selects the apps list, and anything else the components
        // list. instanceId must exist in the chosen list. Only apps are written into mCacheList.
        AppDataModel app = (runtime.equalsIgnoreCase("app") ? appsListData() : componentsListData()).get(instanceId);
        app.installStatus = "installed";

        if (runtime.equalsIgnoreCase("app")) {
            // update cache list setting
            mCacheList.put(instanceId, app);
        }

		if (mVC != null) {
			mVC.configureItemView(instanceId);
		}

		// update master cache file
		updateMasterCacheFile();
    }

	/** Update install progress callback **/
	public void appInstallProgress(String instanceId, int progress) {
		if (mVC != null) {
			mVC.updateInstallProgress(instanceId, progress);
		}
	}

    /** app has been removed callback **/
	public void appRemoved(String instanceId) {
		// update app status
		appsListData().get(instanceId).installStatus = "installable";

		// remove deleted app from cache list
		mCacheList.remove(instanceId);

        // update individual cache file 
		updateAppCacheFile(instanceId);

		if (mVC != null) {
			mVC.configureItemView(instanceId);
		}
	}

	/** app has been favoured callback **/
	public void appFavoured(String instanceId) {
		// update app
		appsListData().get(instanceId).isFavourite = true;
		launcher().addApp(instanceId);

        // update individual cache file
		updateAppCacheFile(instanceId);

		if (mVC != null) {
			mVC.configureItemView(instanceId);
		}
	}

	/** app has been disfavoured callback **/
	public void appDisfavoured(String instanceId) {
		// update app
		appsListData().get(instanceId).isFavourite = false;
		launcher().removeApp(instanceId);

        // update individual cache file
		updateAppCacheFile(instanceId);

		if (mVC != null) {
			mVC.configureItemView(instanceId);
		}
	}

	/** app reset callback **/
	public void appReset(String instanceId) {
		appReset(instanceId, "app");
	}

	/**
	 * Only the "app" runtime updates the view. Other runtimes do nothing.
	 */
	public void appReset(String instanceId, String runtime) {
		if (runtime.equalsIgnoreCase("app")) {
			if (mVC != null) {
				mVC.configureItemView(instanceId);
			}
		}
	}

    /** update individual app cache file **/
	public void updateAppCacheFile(String instanceId) {
		SingleAppCacheUpdater task = new SingleAppCacheUpdater();

        // update cache list before saving
		AppDataModel app = appsListData().get(instanceId);
		// Only replaces an entry already in the cache. Apps not yet cached are not added here.
		if (app != null && mCacheList.containsKey(instanceId))
			mCacheList.put(instanceId, app);

		// The single-file save is always followed by a master cache refresh in onPostExecute,
		// whether or not the save succeeded.
		task.executeTask(instanceId);
	}

	/** refresh master cache files in background unless already running **/
	private void updateMasterCacheFile() {
		// mAppsCacheUpdater is non-null while a refresh runs and is cleared in its onPostExecute.
		// Calls made meanwhile are dropped, not queued, so changes made during a run reach the
		// master files only with a later refresh.
		if (mAppsCacheUpdater == null) {
			mAppsCacheUpdater = new AppsCacheUpdater();
			mAppsCacheUpdater.executeTask();
		}
	}

    /** count of all favourites active in the list **/
	public int favouriteAppsCount() {
		int count = 0;
		for (String name : appsListData().keySet()) {
			AppDataModel app = appsListData().get(name);
			if (app.isFavourite) {
				count++;
			}
		}
		return count;
	}

    /** build installed apps value and rewrite into prefs **/
	public void buildInstalledAppList() {
		// Only an exact "installed" status is kept, so "updatable" apps are left out. Output looks
		// like "a;b;".
		StringBuilder newInstalledApps = new StringBuilder();

        // rebuild the list from list of installed apps
		for (String name : AWContainerApp.mAppsListData.keySet()) {
            AppDataModel app = AWContainerApp.mAppsListData.get(name);

			if ("installed".equals(app.installStatus)) {
				 newInstalledApps.append(name + ";");
			}
		}
		AWContainerApp.mPrefsController.setPrefString("installedApps", newInstalledApps.toString());
	}

	/** get local cache list contents **/
	public AppListDataModel getCacheList() {
		return mCacheList;
	}

	/** class to handle loading a set of cached apps **/
    private class CacheLoader extends AsyncTask<String, Void, String> {
        public void executeTask(String... urls) {
            // Reading runs on the thread pool. Parsing runs in onPostExecute, so the cache lists are
            // only touched on the UI thread.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        }

        @Override
        protected String doInBackground(String... params) {
			return FileManager.getInstance().getAppsCacheFileContents();
        }

        @Override
        protected void onPostExecute(String contents) {
            processCacheFileContents(contents);

            // load the component cache
            new ComponentCacheLoader().executeTask();
        }
    }

	private class ComponentCacheLoader extends AsyncTask<String, Void, String> {
		public void executeTask(String... urls) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
		}

		@Override
		protected String doInBackground(String... params) {
			return FileManager.getInstance().getComponentsCacheFileContents();
		}

		@Override
		protected void onPostExecute(String contents) {
			processComponentCacheFileContents(contents);
		}
	}

	/** class to handle updating the local cache file in background **/
	private class AppsCacheUpdater extends AsyncTask<String, Void, Boolean> {
		public void executeTask(String... urls) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean rslt = false;
			try {
				// refresh the apps and components cache files
                FileManager.getInstance().refreshApplicationsCacheFile();
				FileManager.getInstance().refreshComponentsCacheFile();

                rslt = true;
			} catch (Exception e) {
				DebugLog.d(TAG, "Refreshing apps cache", e);
			}
			return rslt;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mAppsCacheUpdater = null;
		}
	}
    private class SingleAppCacheUpdater extends AsyncTask<String, Void, Boolean> {
        public void executeTask(String... urls) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                // params[0] must be the instance id.
                FileManager.getInstance().saveAppCacheFile(params[0]);

                result = true;

            } catch (IOException e) {
                DebugLog.d(TAG, "Updating app cache for "+params[0], e);
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            updateMasterCacheFile();
        }
    }
}
