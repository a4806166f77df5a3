/*
 * Shows locally stored app or component content in a Cordova web view under a gradient header, as
 * a modal activity. onCreate may lock the screen to portrait, copies the intent extras into
 * fields, and then builds the header and the web view. The URL is built from the app name, type
 * and query, and is loaded only when its decoded path stays inside the content folder. Scrolling
 * the web view slides the header out of view and back by changing its top margin. The activity is
 * also the CordovaInterface: it passes activity results to a CordovaInterfaceImpl and shows an
 * action button whose taps fire a stored plugin callback.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

public class ModalAppWebviewActivity extends Activity implements CordovaInterface {
  private static String TAG = "ModalAppWebviewActivity";
  /**
   * Intent extra keys read by getIntentParameters; whoever starts this activity must put its
   * values under these names.
   */
  public static final String URL = "url";
  public static final String TITLE = "title";
  public static final String CLOSE_TITLE = "closeTitle";
  public static final String APP_NAME = "appName";
  public static final String TYPE = "type";
  
  private String mTitle;
  private String mCloseTitle;
  /**
   * Path relative to the content folder, possibly with a query string or fragment, taken from the
   * URL extra.
   */
  private String mQuery;
  private String mAppName;
  private String mType;

  /**
   * Set by setActionButton, and replaced by each later call; a success is sent on every tap.
   */
  private CallbackContext mActionButtonCordovaCallback = null;
  
  protected CordovaWebViewImpl mCordovaWebView = null;
  protected CordovaPreferences mCordovaPrefs;
  protected CordovaInterfaceImpl mCordovaInterface;
  protected ArrayList<PluginEntry> mCordovaPlugins;
  /**
   * startActivityForResult sets these: keepRunning is cleared while a plugin waits for a result,
   * and its earlier value is saved in activityResultKeepRunning.
   */
  protected CordovaPlugin activityResultCallback = null;
  protected boolean activityResultKeepRunning = true;
  protected boolean keepRunning = true;
  /**
   * Handed to plugins through getThreadPool so they can run work off the UI thread.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool();
  /**
   * The header's own layout params object, cached in setupHeader and changed in place by
   * moveHeaderView, so it must be set before any scroll event arrives.
   */
  private LinearLayout.LayoutParams mHeaderParams;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The isTablet resource decides which config flag applies; portrait is forced only when that
    // flag forbids rotation.
    if (getResources().getBoolean(R.bool.isTablet)) {
      boolean rotate = AWContainerApp.appConfig.getAllowRotationTablet();
      if (!rotate) {
        this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    } else {
      boolean rotate = AWContainerApp.appConfig.getAllowRotationPhone();
      if (!rotate) {
        this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    
    // The fields must be filled before setupUI, because the header title and the URL are built
    // from them.
    getIntentParameters(getIntent());
    setupUI();
  }

  private void getIntentParameters(Intent intent) {
    // An extras bundle must be present; each missing key leaves its field null.
    Bundle bundle = intent.getExtras();
    
    mQuery = bundle.getString(URL, null);
    mTitle = bundle.getString(TITLE, null);
    mCloseTitle = bundle.getString(CLOSE_TITLE, null);
    mAppName = bundle.getString(APP_NAME, null);
    mType = bundle.getString(TYPE, null);
  }
  
  private void setupUI() {
    // The layout must be inflated first, since setupHeader and setupWebView look up their views by
    // id.
    setContentView(R.layout.modal_app_webview);
    setupHeader();
    setupWebView();
  }
  
  private void setupHeader() {
    View headerView = getHeaderView();
    mHeaderParams = (LinearLayout.LayoutParams)headerView.getLayoutParams();
    int newColors[] = { 
        AWContainerApp.appConfig.getHeaderStart(),
        AWContainerApp.appConfig.getHeaderEnd()
    };
    // The header background in the layout must be a GradientDrawable; its two colours come from
    // the config start and end values.
    GradientDrawable gd = (GradientDrawable)headerView.getBackground();
    gd.setColors(newColors);

    int color;
    // Any foreground value other than "black" gives white text.
    if (AWContainerApp.appConfig.getHeaderFG().equals("black"))
      color = Color.BLACK;
    else
      color = Color.WHITE;
    
    TextView title = (TextView)findViewById(R.id.modal_page_title);
    setPageTitle(title, mTitle);
    title.setTextColor(color);
    
    TextView action = getActionButton();
    // Stays hidden until setActionButton is called.
    action.setVisibility(View.GONE);
    action.setTextColor(color);
    
    TextView close = (TextView)findViewById(R.id.modal_close_button);
    // The close label keeps the layout's text unless a non-empty close title was passed.
    if (mCloseTitle != null && mCloseTitle.length() > 0)
      close.setText(mCloseTitle);
    close.setTextColor(color);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity();
      }
    });
  }

  public TextView getActionButton() {
    return (TextView)findViewById(R.id.modal_action_button);    
  }
  
  // Shows the (possibly shortened) page title once a title is given
  public void setPageTitle (TextView titleView , String title) {
    if (title != null && title.length() > 0) {
      // Titles longer than 21 characters become their first 18 characters plus "...", so the shown
      // text is at most 21 characters long.
      if (mTitle.length() > 21) {
      	mTitle = mTitle.substring(0, 18) + "...";
      }
      titleView.setText(mTitle);
    }
  }
  
  private View getHeaderView() {
    return findViewById(R.id.modal_header);
  }
   
  
  private void setupWebView() {
    // Null when the query is missing or points outside the content folder; the web view is still
    // built but stays blank.
    String urlString = getUrlFromAppName(mAppName, mQuery, mType);
    
    // Order matters: the interface exists before the web view is initialised, and onCordovaInit
    // runs afterwards, once the plugin manager has been created.
    mCordovaInterface = new CordovaInterfaceImpl(this);
    
    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse(this);
    mCordovaPrefs = parser.getPreferences();
    mCordovaPlugins = parser.getPluginEntries();
    CordovaWebViewEngine webKitEngine = CordovaWebViewImpl.createEngine(this, mCordovaPrefs);
    mCordovaWebView = new CordovaWebViewImpl(webKitEngine);
    if (!mCordovaWebView.isInitialized()) {
      mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
    }
    mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());
    
    View webview = mCordovaWebView.getView();
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 
        ViewGroup.LayoutParams.MATCH_PARENT);
    webview.setLayoutParams(lp);

    ViewGroup frame = (ViewGroup)findViewById(R.id.webview_container);
    frame.addView(webview);
    // A null URL loads nothing but is still logged below.
    if (urlString != null) {
      mCordovaWebView.loadUrl(urlString);
    }
    DebugLog.d(TAG, "Setting Modal URL:" + urlString);
    
    // setOnScrollChangeListener needs API 23, so on older devices the header stays fixed; the cast
    // requires the engine's view to be a WebView.
    if (Build.VERSION.SDK_INT >= 23) {
      ((WebView)webview).setOnScrollChangeListener(new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX,
                                   int oldScrollY) {
          moveHeaderView(scrollY, oldScrollY);
        }
      });
    }
  }
  
  /**
   * diff = oldScrollY - scrollY keeps topMargin between -height and 0: with height 100 and margin
   * 0, scrolling from 0 to 30 gives -30, then to 150 gives -150, clamped to -100, and back to 120
   * gives -70.
   */
  private void moveHeaderView(int scrollY, int oldScrollY) {
    View headerView = getHeaderView();
    int diff = oldScrollY - scrollY;
    
    // Dragging down
    if (diff < 0 && mHeaderParams.topMargin > -mHeaderParams.height) {
      mHeaderParams.topMargin = mHeaderParams.topMargin + (oldScrollY - scrollY);
     if ( mHeaderParams.topMargin < -mHeaderParams.height)
       mHeaderParams.topMargin = -mHeaderParams.height;
       
      headerView.setLayoutParams(mHeaderParams);
    }
    
    // Dragging up
    if (diff > 0 && mHeaderParams.topMargin < 0) {
      mHeaderParams.topMargin = mHeaderParams.topMargin + (oldScrollY - scrollY);
      if ( mHeaderParams.topMargin > 0)
        mHeaderParams.topMargin = 0; 
    }
    
    // Applied on every call, including calls where diff is 0.
    headerView.setLayoutParams(mHeaderParams);
  }
  
  private String getUrlFromAppName(String appName, String query, String type){
    // Falls back to the raw name if encoding fails, though Java requires every platform to support
    // UTF-8.
    String encodedURL = appName; 
    
    try {
      encodedURL = URLEncoder.encode(appName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      DebugLog.d(TAG, "getURLFromAppName", e);
    }

    String baseFolder;
    // A type of "app", in any case, selects the app folder, and every other value selects the
    // component folder; type must not be null.
    if (type.equalsIgnoreCase("app")) {
      baseFolder = AWContainerApp.mFileManager.getAppContentsFolderPath(encodedURL);
    } else {
      baseFolder = AWContainerApp.mFileManager.getComponentContentsFolderPath(encodedURL);
    }

    if (query == null || !isInsideFolder(baseFolder, query)) {
      DebugLog.d(TAG, "Modal URL missing or outside of content folder: " + query);
      return null;
    }

    return TextUtils.join("/", new String[]{"file:/", baseFolder, query});
  }

  public static boolean isInsideFolder(String baseFolder, String query) {
    // Drops everything after the first ? or #, then percent-decodes, so "a/%2E%2E/b.html?x=1" is
    // checked as "a/../b.html".
    String path = Uri.decode(query.split("[?#]", 2)[0]);
    try {
      // Canonical paths resolve ".." and symbolic links before the comparison; a null base folder
      // is treated as the root.
      File base = new File("/", baseFolder == null ? "" : baseFolder).getCanonicalFile();
      File target = new File(base, path).getCanonicalFile();
      String basePath = base.getPath();
      // The trailing separator stops a sibling such as /d/app2 from matching base /d/app; the base
      // folder itself also counts as inside.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return target.getPath().equals(basePath) || target.getPath().startsWith(prefix);
    } catch (IOException e) {
      DebugLog.d(TAG, "isInsideFolder", e);
      // Any IO failure is treated as outside the folder.
      return false;
    }
  }

  /**
   * Touches views, so it must run on the UI thread; each call replaces both the label and the
   * callback.
   */
  public void setActionButton(String title, CallbackContext cc) {
    TextView actionButton = getActionButton();
    actionButton.setText(title);
    actionButton.setVisibility(View.VISIBLE);
    mActionButtonCordovaCallback = cc; 
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      didTapActionButton();
      }
    });
  }
  
  /**
   * Sends success with no payload and returns true whether or not a callback is set.
   */
  public boolean didTapActionButton() {
    if (mActionButtonCordovaCallback != null) {
      mActionButtonCordovaCallback.success();
    }
    return true;
  }
  
  public void closeActivity()
  {
    finish();
  }

  public String getCurrentURL() {
    return mCordovaWebView.getUrl();
  }

  public String getAppName() {
    return mAppName;
  }

  public String getType() {
    return mType;
  }

  public PluginManager getPluginManager() {
    return mCordovaWebView.getPluginManager();
  }

  public void postErrorDialog(String msg, String negativeButtonText, String title) {
    AlertDialogHelper.create(this)
                     .setIcon(R.mipmap.ic_launcher)
                     .setTitle(title)
                     .setMessage(msg)
                     .setNegativeButton(negativeButtonText, null)
                     .show();
  }

  @Override
  public void finish () {
    // Tear down the Cordova web view and detach it from the layout
    if (mCordovaWebView != null) {
      final Activity activity = this;
      // When called on the UI thread, runOnUiThread runs the teardown at once, before
      // super.finish; from another thread it is queued.
      runOnUiThread(new Runnable() {
          public void run() {
            ViewGroup container = (ViewGroup)activity.findViewById(R.id.webview_container);
            mCordovaWebView.handleDestroy();
            container.removeView(mCordovaWebView.getView());
          } 
        }
      );
    }
    super.finish();
  }

  @Override
  public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    // Any plugin that asks this interface for permissions gets an UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPermission(String permission) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    // The plugin is stored both here and in mCordovaInterface, which is what onActivityResult
    // forwards to.
    this.activityResultCallback = command;
    // onActivityResult hands the result on to mCordovaInterface, so the plugin waits there
    mCordovaInterface.setActivityResultCallback(command);
    this.activityResultKeepRunning = this.keepRunning;
    // keepRunning is cleared only when a plugin is waiting; its earlier value was saved just
    // above.
    if (command != null)
      this.keepRunning = false;
    super.startActivityForResult(intent, requestCode);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Every result goes to the Cordova interface, whatever the request code.
    mCordovaInterface.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin) {
    this.activityResultCallback = plugin;
    mCordovaInterface.setActivityResultCallback(plugin);
  }
  
  @Override
  public Object onMessage(String id, Object data) {
    // Cordova messages are ignored.
    return null;
  }

  @Override
  public ExecutorService getThreadPool() {
    return threadPool;
  }

  @Override
  public Activity getActivity()
  {
    return ModalAppWebviewActivity.this;
  }
}
