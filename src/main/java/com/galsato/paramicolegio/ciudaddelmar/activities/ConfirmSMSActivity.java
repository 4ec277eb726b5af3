/*
 * Second step of registration, checking the SMS verification code. The expected
 * VerificationMessage and the pending Register data come from intent extras, or from saved state
 * after recreation; if either is missing the activity finishes at once. A code is filled in from
 * the SMS already stored by UserManager at creation, and from ACTION_SMS_CODE_RECEIVED broadcasts
 * while the activity is resumed. A code equal to the expected one registers immediately, and the
 * Access label runs the same check on typed input. After a successful registerUser call and OK on
 * the result dialog, the returned user is completed from Register, stored as current, and
 * HomeActivity starts in a fresh task.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.Register;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import java.util.Map;

/**
 * Activity to confirm SMS sent. If a broadcast with a received SMS containing
 * a verification code arrives, this activity set automatically the code received.
 */

public class ConfirmSMSActivity extends BaseActivity implements View.OnClickListener,
        RegisterService.RegisterServiceCallback {

    private TextView tvAccess;
    private TextView tvBack;
    private EditText etCode;
    /**
     * Holds the expected code that register compares input against; it is also written to saved
     * state.
     */
    private VerificationMessage verificationMessage;
    /**
     * Data gathered in the earlier step. It is forwarded field by field to registerUser and later
     * copied onto the returned User.
     */
    private Register register;
    private ProgressDialog progressDialog;
    /**
     * Last SMS body seen, either stored or from a broadcast; null means none has arrived yet.
     */
    private String sms;


    /**
     * Registered in onResume and unregistered in onPause, so it only fills the code while the
     * screen is in the foreground.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EventellingApplication.ACTION_SMS_CODE_RECEIVED)) {
                sms = intent.getExtras().getString(EventellingApplication.EXTRA_SMS_BODY);
                setVerificationCodeFromSms();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_sms);

        tvAccess = (TextView) findViewById(R.id.tvAccess);
        tvBack = (TextView) findViewById(R.id.tvBack);
        etCode = (EditText) findViewById(R.id.etCode);

        // Intent extras take precedence over saved state. onSaveInstanceState writes both values
        // under the same keys the intent uses. With neither source, return stops setup before the
        // listeners are attached.
        if (getIntent().hasExtra(EventellingApplication.EXTRA_VERIFICATION_MESSAGE)) {
            verificationMessage = getIntent().getParcelableExtra
                    (EventellingApplication.EXTRA_VERIFICATION_MESSAGE);
        } else if (savedInstanceState != null) {
            verificationMessage = savedInstanceState.getParcelable(EventellingApplication.EXTRA_VERIFICATION_MESSAGE);
        } else {
            finish();
            return;
        }

        if (getIntent().hasExtra(EventellingApplication.EXTRA_REGISTER)) {
            register = getIntent().getParcelableExtra(EventellingApplication.EXTRA_REGISTER);
        } else if (savedInstanceState != null) {
            register = savedInstanceState.getParcelable(EventellingApplication.EXTRA_REGISTER);
        } else {
            finish();
            return;
        }

        // Picks up an SMS that UserManager already holds, so the code can be filled in without
        // waiting for a broadcast.
        sms =  UserManager.getInstance(this).getVerificationMessage();
        setVerificationCodeFromSms();

        tvAccess.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_SMS_CODE_RECEIVED);
        registerReceiver(br, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(br);
        super.onPause();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EventellingApplication.EXTRA_VERIFICATION_MESSAGE,
                verificationMessage);
        outState.putParcelable(EventellingApplication.EXTRA_REGISTER, register);
        super.onSaveInstanceState(outState);
    }

    private void setVerificationCodeFromSms() {
        if (sms != null) {
            // Takes the text between the first and second colon, trimmed. For example, "Code:
            // 1234" gives "1234".
            String vCode = sms.split(":")[1].trim();
            etCode.setText(vCode);

            // Only an exact match registers automatically; any other code is left in the field for
            // the user to edit.
            if (vCode.equals(verificationMessage.getCode())) {
                register(vCode);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tvBack.getId()) {
            finish();
        } else if (v.getId() == tvAccess.getId()) {
            String vc = etCode.getText().toString();
            register(vc);
        }
    }

    private void register(String vc) {
        // The typed text is compared exactly, with no trimming, so "1234 " does not match "1234".
        if (vc.equals(verificationMessage.getCode())) {

            // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
            // in flight.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true,
                    false);
            RegisterService service = new RegisterService(this, this);

            // Every Register field, including the verification id and pattern, is passed through
            // unchanged; the response arrives in onUserRegisteredResult or onRegisterServiceError.
            service.registerUser(register.getName(), register.getSurname(),
                    register.getCountryCodeId(), register.getPhone(), register.getPhone1(),
                    register.getPhone2(), register.getEmail(), register.getEmail1(),
                    register.getEmail2(), register.isPhoneNumberVerified(),
                    register.getVerificationId(), register.getPattern(), register.getClusters());

        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string
                    .verification_code).setMessage(R.string.error_checking_phone).
                    setPositiveButton(android.R.string.ok, null).create();
            dialog.show();
        }
    }

    /**
     * This screen only registers users; the other RegisterService callbacks are left empty.
     */
    @Override
    public void onCountryCodesResult(Map<Integer, CountryCode> map, int i) {

    }

    @Override
    public void onVerificationMessageResult(VerificationMessage verificationMessage) {

    }

    @Override
    public void onUserRegisteredResult(final User user, String message) {
        // The progress dialog exists only if register reached the service call, hence the null
        // check.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The dialog cannot be cancelled, so OK is the only way out. When user is null, OK just
        // closes the dialog and the screen stays open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.register)
                .setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (user != null) {
                            // The fields entered during registration overwrite the returned user's
                            // values before it is stored as current.
                            user.setName(register.getName());
                            user.setEmail(register.getEmail());
                            user.setPhone(register.getPhone());
                            user.setSurname(register.getSurname());
                            UserManager.getInstance(ConfirmSMSActivity.this).setCurrentUser(user);
                            Intent it = new Intent(ConfirmSMSActivity.this, HomeActivity.class);
                            it.putExtra(EventellingApplication.EXTRA_GET_RESOURCES, true);
                            // NEW_TASK together with CLEAR_TASK removes the registration screens
                            // from the back stack, so Back from Home does not return here.
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(it);
                            finish();
                        }

                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    @Override
    public void onPrivatePolicyUrlResult(String s) {

    }

    @Override
    public void onRegisterServiceError(String s) {
        // On error the activity stays open, so the user can press Access again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.register)
                .setMessage(s).setPositiveButton(android.R.string.ok,
                        null).setCancelable(false).create();
        dialog.show();
    }
}
