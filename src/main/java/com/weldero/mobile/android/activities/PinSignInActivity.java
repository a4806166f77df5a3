/*
 * Offers offline sign-in by checking a PIN typed into the six fields in mIds against
 * PinController. Field handling matches the PIN setup screen: focus moves forward after each
 * entry, backspace in an empty field steps back, any field that gains focus is cleared, and the
 * sign-in button is enabled only while every field holds text. A match sets the shared session
 * controller to the offline signed-in state and returns RESULT_OK. Cancelling or confirming the
 * security-upgrade alert returns RESULT_CANCELED, while a wrong PIN shows an error dialog and
 * keeps the screen open.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.SessionController;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that offers offline sign-in via PIN.
 */
public class PinSignInActivity extends AWActivity {
    // UI references.
    private int[] mIds = new int[]{R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4, R.id.signin_pin_5, R.id.signin_pin_6};
    private PinController mPinController = new PinController();

    /**
     * Taken from the static field in AWContainerApp when the activity is constructed, so
     * doOfflineSignin changes that same controller's state.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced unless the configuration allows rotation for this device class, which
        // the isTablet resource decides.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (!AWContainerApp.appConfig.getAllowRotationTablet()) {
                /* tablet - lock in portrait */
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (!AWContainerApp.appConfig.getAllowRotationPhone()) {
                /* phone - lock in portrait */
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must run before the listeners below, since the buttons and fields are looked up in this
        // layout.
        showPinPage();

        cancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView(false);
            }
        });

        signInButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPINValid()) {

                    // Boolean.valueOf on a String is true only for "true" in any letter case, so
                    // any other result from testPin counts as a failed match.
                    Boolean res = Boolean.valueOf(testPin(makePin(), mPinController));
                    // On no match the PIN is rebuilt and tested a second time; a result of
                    // securityUpgradeRequired shows the re-login alert, and any other value shows
                    // the incorrect PIN dialog.
                    if (res.equals(Boolean.TRUE)) {
                        /* logon with pin was successful */
                        doOfflineSignin();
                    } else if (testPin(makePin(), mPinController).equals("securityUpgradeRequired"))
                        showReLoginAlertForOfflineAccessAppUpdate();
                    else
                        showSignInError();
                }
            }
        });

        // Starts disabled because every field is empty; afterTextChanged enables it once
        // isPINValid passes.
        signInButton().setEnabled(false); // wait until pincode entered

        setPinEditTextEvents(pinEditTexts());
    }


    private ImageButton cancelButton() {
        return (ImageButton) findViewById(R.id.pin_signin_cancel_button);
    }

    Button signInButton() {
        return (Button) findViewById(R.id.pin_signin_button);
    }

    /**
     * Builds a new list on each call, in mIds order, which is also the order makePin joins the
     * digits.
     */
    List<EditText> pinEditTexts() {
        List<EditText> result = new ArrayList<EditText>();
        for (int id : mIds) {
            result.add((EditText) findViewById(id));
        }
        return result;
    }


    private void showPinPage() {
        setContentView(R.layout.pin_signin);

        // The gradient drawable is set first and the view is then handed to
        // AWContainerApp.setBackgroundGradient, so the layout must contain pin_signin_gradient.
        ViewGroup mainLayout = ((ViewGroup) findViewById(R.id.pin_signin_gradient));
        mainLayout.setBackgroundResource(R.drawable.login_gradient);
        AWContainerApp.setBackgroundGradient(mainLayout);
    }

    private void setPinEditTextEvents(List<EditText> editTexts) {
        for (EditText editText : editTexts) {
            addDigitEventHandlers(editText);
        }
    }

    /**
     * A null field gets no handlers, so a missing id is skipped without failing.
     */
    private void addDigitEventHandlers(final EditText editText) {
        if (editText != null) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    final Handler handler = new Handler();
                    if (hasFocus) {
                        // Posted rather than run at once, so the keyboard request is made after
                        // the focus change has been handled.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final InputMethodManager inputMethodManager =
                                        (InputMethodManager)AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                        // No toggle guards this, so every field gaining focus loses its character,
                        // including a field reached by backspace.
                        editText.setText("");
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0) {
                        // Focus follows the layout's nextFocusForward chain; a field without a
                        // forward target keeps focus.
                        int nextId = editText.getNextFocusForwardId();
                        if (nextId != View.NO_ID)
                            ((EditText) findViewById(nextId)).requestFocus();
                        // Rechecked after each entered character, so the button turns on once the
                        // last empty field is filled.
                        signInButton().setEnabled(isPINValid()); // enable button if all digits have been entered
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                    if (action == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) PinSignInActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    // False lets the default editor action handling still run after the keyboard
                    // is hidden.
                    return false; // event status
                }
            });

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Backspace in an already empty field moves focus to the left neighbour,
                        // whose focus listener then clears it too.
                        if (keyCode == KeyEvent.KEYCODE_DEL && editText.getText().length() == 0) {
                            // Backspace has been pressed

                            int leftId = editText.getNextFocusLeftId();
                            if (leftId != View.NO_ID)
                                ((EditText) findViewById(leftId)).requestFocus();
                        }
                    }
                    // False leaves the key event to normal handling, so backspace still deletes
                    // text.
                    return false;
                }
            });

        }
    }

    /**
     * Only emptiness is checked, not what each field holds or how long it is.
     */
    boolean isPINValid() {
        // every pin digit must be filled in.
        for (EditText editText : pinEditTexts()) {
            String text = editText.getText().toString();
            if (text.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Passes the PIN straight to the given controller and returns its result string unchanged.
     */
    String testPin(String pin, PinController pinController) {
        return pinController.testPin(pin);
    }


    /**
     * The session state is set before closing, so a caller receiving RESULT_OK already finds the
     * offline signed-in state.
     */
    private void doOfflineSignin() {
        mSessionController.setSessionState(SessionController.SessionState.LOGGEDINOFFLINE);
        // close Pin dialog and pass back intent
        closeView(true);
    }

    /**
     * Joins the field texts in mIds order; fields holding 4, 7, 0, 1, 9, 3 give the string 470193.
     */
    String makePin() {
        StringBuilder result = new StringBuilder();
        for (EditText editText : pinEditTexts()) {
            result.append(editText.getText().toString());
        }
        return result.toString();
    }

    //   popup error dialog when the PIN sign-in fails
    private void showSignInError() {
        // Its only button has no listener, so dismissing it leaves the screen open for another
        // attempt.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_offline_pin))
                .setMessage(getString(R.string.app_error_incorrect_pin))
                .setNegativeButton(getString(R.string.settings_alert_ok), null)
                .create()
                .show();
    }
    /**
     * The only button closes the screen with RESULT_CANCELED; the title is read through the
     * application context.
     */
    private void showReLoginAlertForOfflineAccessAppUpdate ()
    {
               final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(AWContainerApp.Application.getApplicationContext().getString(R.string.concurrent_session_signin_offline_access));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeView(false);
                    }
                });

                builder.create().show();
    }
    /**
     * setResult comes before finish so the chosen result reaches the caller.
     */
    private void closeView(boolean signedIn) {
        // close Pin dialog and pass back the result
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);

        super.finish();
    }

    /**
     * Results delivered to this screen are ignored.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
    }
}
