/*
 * Lets the signed-in user change their password. onClick checks the three fields locally. If they
 * pass, it shows a progress dialog and calls AccessService.changePassword with this activity as
 * the callback. The callback closes the progress dialog and shows the result in a dialog. Only a
 * result titled with the change_password string gets this activity as the dialog listener, so
 * pressing OK on it closes the screen. The restore link instead opens RestorePasswordActivity with
 * the current user's email.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.webservices.AccessService;

/**
 * Activity to change user password
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener,
        AccessService.ChangePasswordServiceCallback, DialogInterface.OnClickListener {

    /**
     * Bound in onCreate; onClick tells the three labels apart by comparing ids against these
     * fields, so they must be set before any click arrives.
     */
    private TextView tvBack;
    private TextView tvRestorePassword;
    private TextView tvChangePassword;
    private EditText etReNewPassword;
    private EditText etNewPassword;
    private EditText etOldPassword;

    /**
     * Created in onClick just before the service call. onPasswordChangedResult dismisses it
     * without a null check, so that callback relies on this branch having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvRestorePassword = (TextView) findViewById(R.id.tvRestorePassword);
        tvChangePassword = (TextView) findViewById(R.id.tvChangePassword);
        etReNewPassword = (EditText) findViewById(R.id.etReNewPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etOldPassword = (EditText) findViewById(R.id.etOldPassword);

        // All three labels share this activity as listener and are dispatched by view id in
        // onClick.
        tvBack.setOnClickListener(this);
        tvRestorePassword.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == tvBack.getId()) {
            finish();
        } else if (view.getId() == tvRestorePassword.getId()) {
            Intent it = new Intent(this, RestorePasswordActivity.class);
            // Sends the current user's email, or an empty string when no user is signed in, so the
            // extra is never null.
            it.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.email",
                    UserManager.getInstance(this).getCurrentUser() != null ?
                            UserManager.getInstance(this).getCurrentUser().getEmail() : "");
            startActivity(it);
        } else if (view.getId() == tvChangePassword.getId()) {
            String oldPassword = etOldPassword.getText().toString();
            String newPassword = etNewPassword.getText().toString();
            String reNewPassword = etReNewPassword.getText().toString();

            // Empty fields are checked before matching, so "abc" and "abd" pass this test and are
            // caught by the next one. Both error dialogs get a null listener, so OK only closes
            // the dialog and the user stays on the screen.
            if (oldPassword.isEmpty() || newPassword.isEmpty() || reNewPassword.isEmpty()) {
                showTextDialog(getString(R.string.error), getString(R.string.all_fields_required),
                        null);
            } else if (!newPassword.equals(reNewPassword)) {
                showTextDialog(getString(R.string.error), getString(R.string.passwords_not_match),
                        null);
            } else {
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
                // The activity is passed as the callback that receives either
                // onPasswordChangedResult or onAccessServiceError.
                AccessService accessService = new AccessService(this, null, null, this);
                accessService.changePassword(oldPassword, newPassword);
            }
        }
    }

    /**
     * Only reached from dialogs built with this activity as listener, which means a result titled
     * with the change_password string; pressing OK then leaves the screen.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Builds a one-button dialog. With a null listener, OK just dismisses it.
     */
    private void showTextDialog(String title, String text,
                                DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok,
                clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPasswordChangedResult(String title, String message) {
        progressDialog.dismiss();
        // Success is recognised by the title alone. Any other title, such as the error title from
        // onAccessServiceError, keeps the screen open so the user can retry.
        if (title.equals(getString(R.string.change_password))) {
            showTextDialog(title, message, this);
        } else {
            showTextDialog(title, message, null);
        }
    }

    @Override
    public void onAccessServiceError(String error) {
        // Sends errors down the normal result path with the error title, so the progress dialog is
        // still dismissed and the screen is not closed.
        onPasswordChangedResult(getString(R.string.error), error);
    }
}
