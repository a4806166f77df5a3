/*
 * Tracks idle time shared across activities through a static timer and a static last-interaction
 * timestamp. Each user interaction records the time and restarts a one-shot Timer. When the timer
 * fires it moves to the current activity's UI thread and shows a non-cancelable countdown dialog.
 * Stay connected resets the timestamp and reschedules the timer. Logout, or the end of the
 * countdown, logs off and clears the task back to the startup activity. On start, the remaining
 * time is recomputed from idle time spent away, and nothing is scheduled unless a session is
 * logged in and auto logout is enabled.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Idle logout. The timer fires LOGOUT_TIME - TIMER_DURATION after the last interaction (at once when
 * LOGOUT_TIME is not above TIMER_DURATION) and shows a dialog counting down TIMER_DURATION, then logs
 * off. For example, 300 s gives a warning after 240000 ms and a 60 s countdown.
 */
public class AutoLogoutActivity extends Activity {
    /**
     * Constants
     */
    private static int LOGOUT_TIME = (AWContainerApp.mAutoLogoutModel.getAutoLogoutTime() * 1000); //milliseconds
    /**
     * Not final: performOnStartActions may shorten it to the time left, and setPreviousTime
     * restores 60000.
     */
    private static long TIMER_DURATION = 60000; //milliseconds
    private static final long TIMER_INTERVAL = 1000; // milliseconds
    /**
     * Holds the most recently created instance.
     */
    public static AutoLogoutActivity sharedInstance;

    /**
     * Member Variables
     */
    private static Timer logoutTimer = null;
    /**
     * Static, so idle time is measured across activity switches; 0 means no time has been recorded
     * yet in this process.
     */
    private static long previousTime = 0 ;
    private CountDownTimer mCountDownTimer;
    /**
     * While this is true, startLogoutTimer schedules nothing, so interactions during a countdown
     * do not restart the timer.
     */
    private boolean isCounterRunning = false;
    private boolean isAlertDisplayed = false;
    private AlertDialog mDialog;

    /**
     * Always cancels any pending timer first, so each interaction pushes the warning back. For
     * example, a 120 s logout time gives a 60000 ms delay, while 45 s gives a delay of 0 and the
     * warning shows at once.
     */
    public synchronized void startLogoutTimer() {
        stopLogoutTimer(); //Just incase if there is any existing timer.

        //Early exit conditions
        if(isLoginPage() || isCounterRunning) {
            return;
        }
        if(!AWContainerApp.mAutoLogoutModel.isAutoLogOutTimeEnabled()) {
            return;
        }

        stopCountDownTimer();

        if(logoutTimer == null) {
            logoutTimer = new Timer();
            logoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. The dialog is posted to the current activity's UI
                    // thread because it must be built on the main thread.
                    stopLogoutTimer();
                    AWContainerApp.Application.currentActivity.runOnUiThread(( )->{
                                showConfirmationDialog();
                     });
                }
            }, Math.max(0, LOGOUT_TIME - TIMER_DURATION));
        }
    }

    public synchronized void stopLogoutTimer() {
        if(logoutTimer != null) {
            logoutTimer.cancel();
            logoutTimer = null;
        }
    }

    private void showConfirmationDialog() {

        // Prevents a second dialog and suppresses the warning once the session is no longer logged
        // in.
        if(isLoginPage() || isAlertDisplayed){
            return;
        }
        isAlertDisplayed = true;

        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.create(AWContainerApp.Application.currentActivity);
        // Back or an outside tap cannot close the dialog; only its buttons or the end of the
        // countdown do.
        alertDialogBuilder.setCancelable(false);

        AutoLogoutActivity that= this;
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.auto_logout_dialog, null);
        alertDialogBuilder.setView(view);

        TextView descriptionText  = view.findViewById(R.id.session_logout_popup_text);
        /*
        Start count down timer.
         */
        mCountDownTimer = getCountDownTimer(descriptionText);

        Button stayConnectedButton = view.findViewById(R.id.auto_logout_stay_connected_button);
        // Stay connected resets the timestamp and durations before rescheduling; the countdown is
        // stopped first so that startLogoutTimer is not blocked by isCounterRunning.
        stayConnectedButton.setOnClickListener((View v) -> {
            mDialog.dismiss();
            that.stopCountDownTimer();
            that.setPreviousTime();
            that.startLogoutTimer();
            that.isAlertDisplayed = false;
        });

        Button logoutButton = view.findViewById(R.id.auto_logout_button);
        logoutButton.setOnClickListener((View v) -> {
            mDialog.dismiss();
            that.doAutoLogoff();
            that.isAlertDisplayed = false;
        });

        mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    /**
     * Records the time and stops the countdown before logging off, so a later start does not count
     * the old idle span.
     */
    private void doAutoLogoff() {
        setPreviousTime();
        stopCountDownTimer();
        AWContainerApp.mSessionController.doLogoff();
        redirectLogin();
    }

    private void redirectLogin() {
        Intent i = new Intent(this, StartupActivity.class);
        // Clearing the task means back navigation cannot return to the logged-out screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(i);
    }
    private CountDownTimer getCountDownTimer(TextView descriptionText){
        return new CountDownTimer(TIMER_DURATION, TIMER_INTERVAL) {

            @Override
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;
                // Ticks with less than one second left are skipped, so the label never shows 0
                // seconds.
                if (leftTimeInMilliseconds < 1000) {
                    return;
                }

                String timeoutMessage = String.format(
                        getResources().getString(R.string.session_timeout_content),
                        seconds
                );

                descriptionText.setText(timeoutMessage);
                // Set on the first tick as well as before the dialog, so interactions during the
                // countdown schedule no timer.
                isCounterRunning = true;
            }

            @Override
            public void onFinish() {
                // Closes the dialog and logs off when the countdown ends without a button press.
                mDialog.dismiss();
                doAutoLogoff();
            }
        }.start();
    }
    /**
     * Any session state other than LOGGEDIN counts as the login page, which disables the timer and
     * the dialog.
     */
    protected boolean isLoginPage(){
        return (AWContainerApp.mSessionController.getSessionState() !=  SessionController.SessionState.LOGGEDIN);
    }

    private void stopCountDownTimer() {
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCounterRunning = false;
            mCountDownTimer = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedInstance = this;
    }


    @Override
    protected void onStart() {
        super.onStart();
        performOnStartActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the activity was left, so the next onStart can measure time away; the timer
        // stops while paused.
        setPreviousTime();
        stopLogoutTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        setPreviousTime();
        startLogoutTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For example, with LOGOUT_TIME 300000 and TIMER_DURATION 60000: idle 350000 logs off; idle
     * 270000 shows a 30000 ms countdown; idle 100000 cuts LOGOUT_TIME to 200000, so the warning
     * comes after 140000 ms; idle exactly 240000 falls to a normal start.
     */
    private void performOnStartActions() {
        // The gateway's interval may have arrived after the last read (it is fetched after sign-in).
        LOGOUT_TIME = (AWContainerApp.mAutoLogoutModel.getAutoLogoutTime() * 1000);
        if(previousTime > 0) {
            // A non-positive idle time, or a logout time no longer than the countdown, takes the
            // normal schedule.
            if(!(getIdleTime() > 0) || LOGOUT_TIME <= TIMER_DURATION) {
                startLogoutTimer();
                return;
            }

            if(getIdleTime() > LOGOUT_TIME) {
                doAutoLogoff();
            } else if (getIdleTime() > (LOGOUT_TIME - TIMER_DURATION)) {
                // Count down only the time left until the logout
                TIMER_DURATION = LOGOUT_TIME - getIdleTime();
                stopLogoutTimer();
                // Set before the dialog so timer restarts from interactions are skipped during
                // this shortened countdown.
                isCounterRunning = true;
                showConfirmationDialog();
            } else if (getIdleTime() < (LOGOUT_TIME - TIMER_DURATION)){
                LOGOUT_TIME = LOGOUT_TIME - (int) getIdleTime();
                startLogoutTimer();
            } else {
                startLogoutTimer();
            }
        } else {
            startLogoutTimer();
        }
    }

    /**
     * Besides the timestamp, resets both durations to their configured values, undoing the
     * adjustments made by performOnStartActions.
     */
    private void setPreviousTime() {
        Time myTime = new Time(Time.getCurrentTimezone());
        myTime.setToNow();
        // toMillis(false) gives epoch milliseconds, so the timezone does not affect the idle
        // difference.
        previousTime = myTime.toMillis(false);
        TIMER_DURATION = 60000;
        LOGOUT_TIME = (AWContainerApp.mAutoLogoutModel.getAutoLogoutTime() * 1000);
    }

    private long getCurrentTime() {
        Time myTime = new Time(Time.getCurrentTimezone());
        myTime.setToNow();
        return myTime.toMillis(false);
    }

    private long getIdleTime() {
        long currentTime = getCurrentTime();
        // Negative if the clock moved backwards; performOnStartActions treats that as a normal
        // start.
        return currentTime - previousTime;
    }
}
