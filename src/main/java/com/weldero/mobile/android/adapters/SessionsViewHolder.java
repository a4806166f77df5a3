/*
 * Fills one session card with its device name and last-seen time, and sends a DELETE request to
 * terminate that session when its button is tapped. bind stores the row position on the button,
 * and the click handler uses it to look up the session's client UUID in the activity's list. The
 * response callback then shows the success or failure panel, enables the activity's continue
 * button on success and audits the termination. The holder keeps the bound session and the owning
 * activity, whose server controller and session list it reads.
 */
package com.weldero.mobile.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.models.Sessions;

import java.text.SimpleDateFormat;

/**
 * View holder for one concurrent session card, with its terminate button
 **/
class SessionsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Last bound session; onResponse reads its user id for the audit.
     */
    private Sessions currentSession;
    private Button terminateSessionButton;
    private TextView deviceName;
    private TextView lastSeen;
    private RelativeLayout successMessage;
    private RelativeLayout failureMessage;
    private TextView failureMessageTextView;
    private ConcurrentSessionActivity activity;

    SessionsViewHolder(View itemView, ConcurrentSessionActivity activity) {
        super(itemView);

        this.activity = activity;
        // set the properties of the fields
        this.deviceName = itemView.findViewById(R.id.device_name_label);
        this.lastSeen = itemView.findViewById(R.id.last_seen_label);
        this.successMessage = itemView.findViewById(R.id.sucess_message_container);
        this.failureMessage = itemView.findViewById(R.id.failure_message_container);
        this.terminateSessionButton = itemView.findViewById(R.id.terminate_session_button);
        this.failureMessageTextView = itemView.findViewById(R.id.failure_message_label);
    }

    public void bind(Sessions session, int position) {

        this.currentSession = session;

        // set the device name of the session
        this.deviceName.setText(currentSession.getDevice());

        // format the last seen date for the view
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
        // Day first with a 12-hour clock and an AM/PM marker, in the device's default locale.
        this.lastSeen.setText(sdf.format(currentSession.getLastSeen()));

        // The position is stored on the button so the click handler can find the session to
        // terminate.
        this.terminateSessionButton.setTag(position);

        // Each bind replaces the previous listener, so a recycled card acts on its new row.
        this.terminateSessionButton.setOnClickListener((view) -> onTerminateClick(view));

        // A recycled card starts as the layout does, without the previous row's result.
        this.successMessage.setVisibility(View.GONE);
        // Success and failure panels are hidden and the button shown, so a recycled card starts as
        // the layout does.
        this.failureMessage.setVisibility(View.GONE);
        this.terminateSessionButton.setVisibility(View.VISIBLE);
    }

    private void onTerminateClick(View view) {

        try {

            // The server address, the fixed terminate path and the session's client UUID are
            // joined with no separator, so the server string must not end in a slash and the path
            // supplies the others.
            String[] terminateUrl = new String[]{
                    activity.mServerController.getServer(),
                    "/v3/admin/concurrentSessions/terminate/",
                    activity.getSessionsList().get(Integer.class.cast(view.getTag())).getClientUUID().toString()
            };

            // define the HTTP Task
            HttpRequestTask http = new HttpRequestTask();
            http.setCallback((response) -> onResponse(response));
            // Arguments are the URL, the method, an empty body, the content type, the token from
            // getOtagToken and an empty last value; the result comes back through the callback set
            // above.
            http.execute(
                    TextUtils.join(
                            "",
                            terminateUrl),
                    "DELETE",
                    "",
                    "application/json",
                    AWContainerApp.mSessionController.getOtagToken(),
                    ""
            );
        } catch (Exception e) {
            // Any failure building or sending the request is only logged; the card shows no error.
            DebugLog.d(this.getClass().getSimpleName(), "Unable to terminate Session", e);
        }
    }

    /**
     * Handles the response of the terminate session call made by the terminate button.
     *
     * @param response The HttpResponse
     */
    private void onResponse(HttpRequestResult response) {

        // Handle the success case of 200
        if (response.getResponseCode() == 200) {


            // Set the sucess UI
            this.failureMessage.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the space of the hidden views, so the card keeps
            // its size.
            this.successMessage.setVisibility(View.VISIBLE);
            this.terminateSessionButton.setVisibility(View.INVISIBLE);
            // A terminated session enables the activity's continue button.
            this.activity.continueButton.setEnabled(true);

            // audit the terminated session
            String userConcurrentSessionTerminatedLog = String.format(AWContainerApp.Application.getString(R.string.audit_user_session_terminated), currentSession.getUserId());
            AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.UserConcurrentSessionTerminated, userConcurrentSessionTerminatedLog, null, null);
        } else {

            this.failureMessage.setVisibility(View.VISIBLE);
            String errorMessage = String.format(
                    "%s %s",
                    AWContainerApp.Application.getString(R.string.concurrent_session_cannot_terminate_session),
                    response.getErrorString()
            );

            // A 404 or a -1 code replaces the general text with the server-not-found message; any
            // other code, such as 500, shows the cannot-terminate message and the error string
            // joined by a space.
            if (response.getResponseCode() == 404 || response.getResponseCode() == -1) {
                errorMessage = AWContainerApp.Application.getString(R.string.concurrent_session_server_not_found);
            }

            this.failureMessageTextView.setText(errorMessage);
            this.successMessage.setVisibility(View.INVISIBLE);
            // The button stays visible so the user can try again.
            this.terminateSessionButton.setVisibility(View.VISIBLE);

        }
    }
}
