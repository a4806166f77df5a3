/*
 * Collects a PIN one character at a time from the six fields listed in mIds and stores it through
 * PinController. onCreate must inflate the layout before any lookup, because every helper finds
 * its views again by id on each call. Each field gets listeners that move focus forward after an
 * entry, move back on backspace in an empty field, clear the field when it regains focus, and
 * enable the save button only while every field holds text. Saving joins the fields in order,
 * stores the PIN, finishes and records an audit event whose text depends on whether a PIN already
 * existed.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.PinController;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that lets the user set up or change the offline PIN.
 */
public class PinSetupActivity extends Activity {
    // UI references.
    private int[] mIds = new int[]{R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4, R.id.set_pin_5, R.id.set_pin_6};
    /**
     * Used both to ask whether a PIN already exists, which picks the audit text, and to store the
     * new PIN.
     */
    private PinController mPinController = new PinController();

    /**
     * Set only while togglePinSecurity runs; the focus listener reads it to decide whether to wipe
     * a field that gains focus.
     */
    private boolean mIsChangingInputType = false; // flag when changing input type. This prevents onFocusChange from clearing text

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

        // Must run before the listener setup below, since each button and field is found by id in
        // this layout.
        showPinPage();

        showNumbersButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePinSecurity();
            }
        });

        cancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPINValid()) {
                    String auditText;
                    // Asked before savePIN, so the audit text reflects whether a PIN existed
                    // before this save.
                    if (mPinController.isPinSetup())
                        auditText = getString(R.string.audit_changed_pin);
                    else
                        auditText = getString(R.string.audit_setup_pin);

                    // isPINValid has already confirmed that none of the six fields is empty.
                    savePIN(makePin());
                    finish();

                    // finish only schedules the activity to close, so this audit call still runs.
                    AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate, auditText, null, null);

                }
            }
        });

        // Starts disabled because every field is empty; afterTextChanged enables it once
        // isPINValid passes.
        saveButton().setEnabled(false); // wait until pincode entered

        setPinEditTextEvents(pinEditTexts());
    }

    /**
     * Builds a new list on each call, in mIds order, which is also the order makePin joins the
     * digits; an id missing from the layout gives a null entry.
     */
    List<EditText> pinEditTexts() {
        List<EditText> result = new ArrayList<EditText>();
        for (int id : mIds) {
            result.add((EditText) findViewById(id));
        }
        return result;
    }

    private void showPinPage() {
        setContentView(R.layout.pin_setup);
    }

    private TextView showNumbersButton() {
        return (TextView) findViewById(R.id.pin_setup_show_numbers_button);
    }

    private ImageButton cancelButton() {
        return (ImageButton) findViewById(R.id.pin_setup_cancel_button);
    }

    ImageButton saveButton() {
        return (ImageButton) findViewById(R.id.pin_setup_save_button);
    }

    /**
     * Flips each field between masked and plain text on its own, so the label afterwards follows
     * the last field's new state; with all fields masked, each is unmasked, shouldHidePIN ends
     * false and the button offers to hide numbers.
     */
    void togglePinSecurity() {

        mIsChangingInputType = true;

        List<EditText> editTexts = pinEditTexts();
        boolean shouldHidePIN = false;

        for (EditText editText : editTexts) {
            if (editText.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                // PIN should be plain text for visual inspection
                editText.setTransformationMethod(null); // remove password mask, show PIN numbers in plain text
                shouldHidePIN = false;
            } else {
                // PIN should be password-styles
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                shouldHidePIN = true;
            }
        }

        updatePinSecurityButton(shouldHidePIN, showNumbersButton());

        // Cleared so that later focus changes by the user go back to wiping the focused field.
        mIsChangingInputType = false;
    }

    private void updatePinSecurityButton(boolean shouldHidePIN, TextView showNumbers) {
        // The label strings are read from the application's resources, not the activity's.
        Resources resources = AWContainerApp.Application.getResources();

        if (shouldHidePIN) {
            // pin is masked, allow it to "show numbers"
            showNumbers.setText(resources.getString(R.string.pin_setup_show_numbers));
        } else {
            // pin is in the clear, allow it to be hidden
            showNumbers.setText(resources.getString(R.string.pin_setup_hide_numbers));
        }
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
                        // Returning to a field discards its character, so the user must retype it;
                        // during togglePinSecurity the text is kept.
                        if (!mIsChangingInputType) {
                            editText.setText("");
                        }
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
                        saveButton().setEnabled(isPINValid()); // enable button if all digits have been entered
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int action, KeyEvent event) {
                    if (action == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) PinSetupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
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
                        // whose focus listener then clears that neighbour's character as well; in
                        // a field with text the normal delete runs.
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

    void savePIN(String pin) {
        mPinController.setPin(pin);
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
}
