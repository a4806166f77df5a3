package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.SessionController;

import org.apache.cordova.device.Device;

/**
 * Username and password sign-in for the "normal" login type. Started for result by
 * StartupActivity: RESULT_OK once the gateway accepted the credentials, RESULT_CANCELED on Back.
 * A refused sign-in stays on this screen, shows the reason and is audited as LoginFailure.
 */
public class LoginActivity extends AWActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mUsernameField;
    private EditText mPasswordField;
    private Button mSignInButton;
    private TextView mErrorText;
    private ProgressBar mProgress;
    private Device mDevice = new Device();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AWContainerApp.setBackgroundGradient(findViewById(R.id.login_screen));

        mUsernameField = (EditText) findViewById(R.id.login_username);
        mPasswordField = (EditText) findViewById(R.id.login_password);
        mSignInButton = (Button) findViewById(R.id.login_sign_in_button);
        mErrorText = (TextView) findViewById(R.id.login_error_text);
        mProgress = (ProgressBar) findViewById(R.id.login_progress);

        // The last signed-in user is offered again; only the password has to be typed.
        mUsernameField.setText(getSessionController().getUsername());

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Sends the typed credentials to the gateway. The button stays disabled until the answer
     * arrives, so one attempt runs at a time.
     */
    private void signIn() {
        final String username = mUsernameField.getText().toString().trim();
        String password = mPasswordField.getText().toString();

        showBusy(true);
        mErrorText.setVisibility(View.GONE);

        AWContainerApp.mSessionController.doLogin(username, password, "normal", new SessionController.NormalLoginCompleteCallback() {
            @Override
            public void onSuccess() {
                DebugLog.d(TAG, "Sign in succeeded");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String error) {
                DebugLog.d(TAG, "Sign in failed: " + error);
                showBusy(false);
                showError(error);
                auditLoginFailure(username, error);
            }
        });
    }

    private void showBusy(boolean busy) {
        mSignInButton.setEnabled(!busy);
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showError(String error) {
        mErrorText.setText(StringUtil.isNullOrEmpty(error) ? getString(R.string.login_error_generic) : error);
        mErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Records the refused attempt with the typed username and the device, as the UserLogin audit
     * does for a successful one.
     */
    private void auditLoginFailure(String username, String error) {
        String deviceInfo = mDevice.getManufacturer() + " " + mDevice.getModel();
        String auditMessage = String.format(getString(R.string.audit_login_failure), username, deviceInfo, error);
        AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.LoginFailure,
                auditMessage, null, null);
    }

    @Override
    public void onBackPressed() {
        // Back abandons the sign-in; StartupActivity then checks the session again.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // This screen starts no other screen for a result, so there is nothing to act on.
        DebugLog.d(TAG, "Ignoring result " + resultCode + " for request " + requestCode);
    }
}
