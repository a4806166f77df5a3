/*
 * Lists the user's active sessions from the server and lets the user either log off or continue.
 * onCreate issues an asynchronous GET for concurrent sessions and builds the layout. The response
 * callback parses the JSON array into Sessions entries, then configures the recycler view and the
 * count text. Continue finishes the activity and calls the static callback, which must be set
 * before continue is tapped. Close logs off and clears the task back to the startup activity.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.ConcurrentSessionsAdapter;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.models.Sessions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcurrentSessionActivity extends Activity {
    public ServerController mServerController;
    private RecyclerView activeSessionsRecyclerView;
    private List<Sessions> sessionsList;
    public Button closeButton;
    public Button continueButton;
    private TextView descriptionLabel;
    /**
     * Static and assigned by the caller; continue calls it with no null check.
     */
    public static ConcurrentSessionTaskCallback mConcurrentTaskCallback;


    /**
     * Creates the list and the server controller here so they already exist when onCreate starts
     * the fetch.
     */
    public ConcurrentSessionActivity() {
        sessionsList = new ArrayList<>();
        mServerController = new ServerController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fetchActiveSessionsDetails();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concurrent_session);

        activeSessionsRecyclerView = findViewById(R.id.active_session_list);

        Activity that = this;
        closeButton = findViewById(R.id.concurrent_sessions_close_button);
        closeButton.setOnClickListener(v -> {
            AWContainerApp.mSessionController.doLogoff();
            Intent intent = new Intent(that, StartupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            that.startActivity(intent);
        });

        continueButton = findViewById(R.id.concurrent_sessions_continue_button);
        continueButton.setOnClickListener(v -> {
            that.finish();
            mConcurrentTaskCallback.onContinue();
        });

        descriptionLabel = findViewById(R.id.concurrent_sessions_description);
    }

    private void fetchActiveSessionsDetails() {
        try {
            // The URL is the server base joined directly to the path, with no separator added.
            String[] s = {mServerController.getServer(), "/v3/admin/concurrentSessions"};
            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(this::processConcurrentSessionsResponse);
            // Runs asynchronously with the joined URL, method GET, JSON content type and the
            // session's OTAG token.
            task.execute(TextUtils.join("", s), "GET", "", "application/json", AWContainerApp.mSessionController.getOtagToken(), "");

        }
        catch (Exception e) {
            // A failure here is only logged; the screen then shows no sessions and no count.
            DebugLog.d(getClass().getSimpleName(), "Unable to fetch active session details", e);

        }
    }

    /**
     * Each element needs uuid, lastSeen in epoch milliseconds, device and userId. A missing key or
     * invalid JSON throws JSONException, which is logged, and updateUI is skipped. Entries are
     * appended to the existing list, not replacing it.
     */
    private void processConcurrentSessionsResponse(HttpRequestResult result) {
        try {
            String jsonString = result.getResponseBody();
            JSONArray sessionArray = new JSONArray(jsonString);
            for ( int i =0; i< sessionArray.length(); i++) {
                JSONObject sessionObject = sessionArray.getJSONObject(i);
                UUID uuid = UUID.fromString(sessionObject.getString("uuid"));
                Date lastSeen = new Date(sessionObject.getLong("lastSeen"));
                String device = sessionObject.getString("device");
                String userId = sessionObject.getString("userId");

                sessionsList.add(new Sessions(uuid, lastSeen, device, userId));
            }
            updateUI();
        } catch (JSONException e) {
            DebugLog.d(getClass().getSimpleName(), "Error while parsing response", e);
        }

    }

    private void updateUI() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts the width to dp as px * 160 / dpi. For example, 1600 px at 320 dpi is 800 dp
        // and gives one column, while 1800 px is 900 dp and gives two.
        int widthDp = metrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;

        int spanCount = 1;
        if (widthDp > 820) {
            spanCount = 2;
        }

        ConcurrentSessionsAdapter adapter = new ConcurrentSessionsAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(activeSessionsRecyclerView.getContext(), spanCount);
        activeSessionsRecyclerView.setLayoutManager(layoutManager);
        activeSessionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        activeSessionsRecyclerView.setAdapter(adapter);

        // The count shown is the size of the whole session list.
        String description = String.format(getResources().getString(R.string.concurrent_session_discription_message), getSessionsList().size());
        descriptionLabel.setText(description);
    }


    /*
    Getter Methods
     */

    public List<Sessions> getSessionsList() {
        // Returns the live list, not a copy.
        return sessionsList;
    }

     /*
    Callback
     */

    public interface ConcurrentSessionTaskCallback {
        /**
         * Called by the continue button after finish().
         */
        void onContinue();
    }

}
