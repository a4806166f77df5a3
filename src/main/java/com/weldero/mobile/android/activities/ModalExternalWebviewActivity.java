/*
 * Shows a URL in a plain WebView under a gradient header, with extra behaviour for anonymous
 * sessions. onCreate may lock the screen to portrait, reads the URL, title, optional JSON request
 * headers and an optional notification bundle from the intent, and then builds the header, the
 * settings button and the web view. The first page comes from the opening notification's message
 * URL; otherwise it is the extra URL, loaded with or without headers, or wrapped in an image page
 * for .bmp files. For anonymous logins, a local broadcast receiver loads URLs from incoming
 * notifications aimed at the anonymous user, and an OK result from settings logs off and restarts
 * the app at the startup activity. Scrolling slides the header away and back.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.CustomWebView;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.viewControllers.LayoutController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalExternalWebviewActivity extends Activity {
  private static String TAG = "ModalExternalWebviewActivity";
  /**
   * URL_PROPERTY is the key read inside a notification's JSON message; URL is the intent extra
   * key.
   */
  public static final String URL_PROPERTY = "url";
  public static final String URL = "url";
  public static final String TITLE = "title";
  public static final String CLOSE_TITLE = "closeTitle";
  /**
   * Holds a JSON object string whose entries become HTTP request headers.
   */
  public static final String HEADERS = "headers";
  /**
   * Extra bundle whose "seqNo" string names the notification that opened this activity.
   */
  private static final String NOTIFY_BUNDLE = "notify_bundle";
  
  private String mWebviewUrl;
  private String mTitle;
  private String mCloseTitle;
  private JSONObject mHeaders;
  private LinearLayout.LayoutParams mHeaderParams;
  private BroadcastReceiver mPushNotificationReceiver = null; 
  /**
   * When set, the URL in its message takes priority over the URL extra.
   */
  private NotificationDataModel mOpeningNotification = null;
  
  /**
   * Filled from the config in setupHeader.
   */
  public int mStartColor = 0;
  public int mEndColor = 0;
  private CustomWebView mWebView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean rotate;
    
    if (getResources().getBoolean(R.bool.isTablet)) {
      rotate = AWContainerApp.appConfig.getAllowRotationTablet();
      if (!rotate) {
        this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    } else {
      rotate = AWContainerApp.appConfig.getAllowRotationPhone();
      if (!rotate) {
        this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    
    getIntentParameters(getIntent());
    setupUI();
    
    // The receiver is registered only for anonymous sessions; mWebView must already have been set
    // by setupUI.
    if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
      setupNotifications(mPushNotificationReceiver, mWebView);
    }
  }
  
  @Override
  protected void onDestroy() {
    // The receiver registered in onCreate goes with the page
    if (mPushNotificationReceiver != null) {
      LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mPushNotificationReceiver);
    }
    super.onDestroy();
  }
  
  @Override
  protected void onResume(){
    super.onResume();
    // Every resume removes all of this app's notifications from the tray.
    clearTrayNotifications();
  }
  
  private void getIntentParameters(Intent intent) {
    Bundle bundle = intent.getExtras();
    
    mWebviewUrl = bundle.getString(URL, null);
    mTitle = bundle.getString(TITLE, null);
    mCloseTitle = bundle.getString(CLOSE_TITLE, null);
    
    String headerJsonStr = bundle.getString(HEADERS, null);
    // Malformed JSON leaves mHeaders null, so the page loads without headers.
    if (headerJsonStr != null) {
      try {
        mHeaders = new JSONObject(headerJsonStr);
      } catch (JSONException je) {
        DebugLog.d(TAG, je.getLocalizedMessage());
        mHeaders = null;
      }
    }
    
    Bundle notifyBundle = intent.getBundleExtra(NOTIFY_BUNDLE);
    // The notification is looked up only when the global notification list has been loaded.
    if (notifyBundle != null) {
      Log.d("NOTIFICATION_DEBUG", "There is a Notification");
      if (AWContainerApp.mNotificationsData == null)
        Log.d("NOTIFICATION_DEBUG", "AWContainerApp.mNotificationsData is null");
      else 
        mOpeningNotification = getNotificationBySeqNo(notifyBundle.getString("seqNo"), AWContainerApp.mNotificationsData);
      if (mOpeningNotification != null)
        Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
    } else {
      Log.d("NOTIFICATION_DEBUG", "There is not a Notification");
    }
  }
  
  public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel aList) {
    Log.d("NOTIFICATION_DEBUG", String.valueOf(seqNo));
    if (seqNo == null)
      return null;
    
    if (aList == null)
      return null;
    
    // seqNo must be decimal text; parseLong throws NumberFormatException for anything else, and
    // that exception is not caught here.
    long key = Long.parseLong(seqNo);
    return aList.get(key);
  }
  
  private void setupUI() {
    setContentView(R.layout.modal_webview);
    setupHeader();
    setupAnonymousUI();
    // Runs last because it reads mOpeningNotification and mHeaders, which getIntentParameters set.
    setupWebView();
  }
  
  private void setupAnonymousUI() {
    ImageButton sprocket = (ImageButton)findViewById(R.id.modal_settings_button);
    if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
      // A "black" foreground gets the dark sprocket icon; any other value gets the white one.
      if ((AWContainerApp.appConfig.getHeaderFG().equals("black")?LayoutController.ForegroundColor.BLACK: LayoutController.ForegroundColor.WHITE) == LayoutController.ForegroundColor.BLACK ) {
        sprocket.setImageResource(R.drawable.sprocket);
      } else {
        sprocket.setImageResource(R.drawable.sprocket_white);
      }
      sprocket.setVisibility(View.VISIBLE);
      final Activity self = this;
      sprocket.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(self, SettingsActivity.class);
          // Request code 10 is the one that onActivityResult matches.
          startActivityForResult(i, 10, null);
        }
      });
    } else {
        // Make sure the sprocket never shows
        sprocket.setVisibility(View.GONE);
    }
  }
  
  private void setupHeader() {
    mStartColor = AWContainerApp.appConfig.getHeaderStart();
    mEndColor = AWContainerApp.appConfig.getHeaderEnd();

    View headerView = getHeaderView();
    mHeaderParams = (LinearLayout.LayoutParams)headerView.getLayoutParams();
    int newColors[] = {mStartColor, mEndColor};
    GradientDrawable gd = (GradientDrawable)headerView.getBackground();
    gd.setColors(newColors);

    int color;
    if (AWContainerApp.appConfig.getHeaderFG().equals("black"))
      color = Color.BLACK;
    else
      color = Color.WHITE;

    TextView title = (TextView)findViewById(R.id.modal_page_title);
    if (mTitle != null && mTitle.length() > 0) {
      // Titles longer than 21 characters become their first 18 characters plus "...".
      if (mTitle.length() > 21) {
        mTitle = mTitle.substring(0, 18) + "...";
      }
      title.setText(mTitle);
    }
    title.setTextColor(color);
    
    TextView action = (TextView)findViewById(R.id.modal_action_button);
    action.setVisibility(View.GONE);
    action.setTextColor(color);
    
    TextView close = (TextView)findViewById(R.id.modal_close_button);
    
    // Anonymous sessions get no close button.
    if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
      // Make sure the close button never shows
      close.setVisibility(View.GONE);
    } else {
      if (mCloseTitle != null && mCloseTitle.length() > 0)
        close.setText(mCloseTitle);
      close.setTextColor(color);
      close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }
  }
  
  private View getHeaderView() {
    return findViewById(R.id.modal_header);
  }
  
  private void setupWebView() {
    mWebView = (CustomWebView)findViewById(R.id.webview);
    // A plain WebViewClient keeps link navigation inside this web view instead of passing it to
    // another app.
    mWebView.setWebViewClient(new WebViewClient());
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(true);

    // The fixed id replaces the layout id, so findViewById(R.id.webview) no longer finds this view
    // afterwards.
    mWebView.setId(6);
     
    mWebView.requestFocus();
    mWebView.requestFocusFromTouch();
    
    if (mOpeningNotification != null) {
      Log.d("NOTIFICATION_DEBUG", mOpeningNotification.title);
      // A notification with no url falls back to the extra URL; request headers are not sent on
      // this path.
      String anonUrl = getUrlFromNotification(mOpeningNotification.message);
      if (anonUrl != null) {
        mWebView.loadUrl(anonUrl);
      } else {
        mWebView.loadUrl(mWebviewUrl);
      }
    } else {
      // Load headers
      if (mHeaders != null) {
        try {
          Map<String, String> headers = jsonObjectToHashMap(mHeaders);
          mWebView.loadUrl(mWebviewUrl, headers);
        } catch (JSONException je) {
          DebugLog.d(TAG, je.getLocalizedMessage());
          mWebView.loadUrl(mWebviewUrl);
        }
      } else {
        // The image check runs only when no headers were given.
        if (shouldDisplayAsImage(mWebviewUrl)) {
          renderAsImage(mWebviewUrl, mWebView);
        } else {
          mWebView.loadUrl(mWebviewUrl);
        }
      }
    }
    
    mWebView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
      @Override
      public void onScroll(int l, int t, int oldl, int oldt) {
        // CustomWebView reports the new and old top offsets as t and oldt.
        moveHeaderView(t, oldt);
      }});
  }
  
  private boolean shouldDisplayAsImage(String url) {
    // The extension is the text after the last dot, lowercased: "Scan.BMP" matches, "x.bmp?v=1"
    // gives "bmp?v=1" and does not match, and a name with no dot is compared whole.
    List<String> compatibleImageTypes = Arrays.asList("bmp");
    File image = new File(url);
    String extension = image.getName().substring(image.getName().lastIndexOf(".") + 1).toLowerCase(); 
    return compatibleImageTypes.contains(extension);
  }
  
  // Wraps the image URL in a minimal HTML page
  private void renderAsImage(String url, WebView wv) {
    // htmlEncode escapes quotes and angle brackets so the URL stays inside the src attribute;
    // relative sources resolve against the asset base.
    String html = "<html><body><img src='" + TextUtils.htmlEncode(url) + "' /></body></html>";
    wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
  }
  
  public Map<String, String> jsonObjectToHashMap(JSONObject jo) throws JSONException {
    Map<String, String> map = new HashMap<String, String>();
    Iterator<?> keys = jo.keys();
    while (keys.hasNext()) {
      String key = (String)keys.next();
      // getString converts non-string values such as numbers to text; a key with a null value
      // throws JSONException.
      map.put(key, jo.getString(key));
    }
    return map;
  }
  
  /**
   * Keeps topMargin between -height and 0: with height 80 and margin 0, scrolling from 10 to 50
   * gives -40, then to 200 gives -190, clamped to -80.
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
    // Applied on every scroll callback.
    headerView.setLayoutParams(mHeaderParams);
  }
  
  public String getCurrentURL() {
    return mWebView.getUrl();
  }
  
  public JSONObject getHeaders() {
    return this.mHeaders;
  }
  
  @Override
  public void finish () {
    // Blank, destroy and detach the web view
    final Activity activity = this;
    // When called on the UI thread this runs at once, before super.finish; from another thread it
    // is queued.
    runOnUiThread(new Runnable(){ 
      public void run() {
      if (mWebView != null) {
          ViewGroup container = (ViewGroup)activity.findViewById(R.id.modal_webview);
          // The page is blanked before destroy so it stops any running content, and the view is
          // then removed from the modal_webview container.
          mWebView.loadUrl("about:blank");
        mWebView.destroy();
        container.removeView(mWebView);
      }
    }});
    
    super.finish();
  }
  
  private void setupNotifications(BroadcastReceiver receiver, final WebView wv) {
    // Create a new message receiver and set up local broadcast manager to respond to messages
    mPushNotificationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null && "com.weldero.mobile.android.notification.received".equals(action)) {
          NotificationDataModel notification = new NotificationDataModel(extras);
          // Only notifications whose target is "anonymous_user", in any case, change the page.
          if ("anonymous_user".equalsIgnoreCase(notification.target)) {
            loadUrlFromNotification(notification.message, wv);
          }
        }
      }
    };
    
    LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(
      mPushNotificationReceiver, new IntentFilter("com.weldero.mobile.android.notification.received"));
  }	
  
  private JSONObject stringToJSON(String msgStr) {
    JSONObject obj = null;
    
    try {
      // Malformed JSON gives an empty object, so callers get an object they can query.
      obj = new JSONObject(msgStr);
    } catch (JSONException je) {
      DebugLog.d(TAG, je.getLocalizedMessage()); 
      obj = new JSONObject(); 
    }
    
    return obj;
  }

  /**
   * Reads the "url" value from a notification message in JSON form; returns null when it is absent.
   */
  private String getUrlFromNotification(String messageStr) {
    JSONObject msg = stringToJSON(messageStr);
    try {
      if (msg.has(URL_PROPERTY)) {
        return msg.getString(URL_PROPERTY);
      }
    } catch (JSONException je) {
      DebugLog.d(TAG, je.getLocalizedMessage()); 
    }
    return null;
  }

  private void loadUrlFromNotification(String messageStr, WebView wv) {
    // A message without a url leaves the current page as it is.
    String seedUrl = getUrlFromNotification(messageStr);
    if (seedUrl != null) {
      wv.loadUrl(seedUrl);
    }
  }

  public void clearTrayNotifications() {
    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // cancelAll removes every notification this app has posted, not only those shown here.
      notificationManager.cancelAll();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // 10 is the request code used to open settings; other results are ignored.
    if (requestCode == 10) {
      if (Activity.RESULT_OK == resultCode) {
        // Log off and restart from the startup activity
        AWContainerApp.mSessionController.doLogoff();

        Intent openLaunchActivityIntent = new Intent(this, StartupActivity.class);
        // Clearing the task leaves the startup activity alone on the back stack after logoff.
        openLaunchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(openLaunchActivityIntent);
        // finish also tears down the web view.
        finish();
      }
    }
  }
}
