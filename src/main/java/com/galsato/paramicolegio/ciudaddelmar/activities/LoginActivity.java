package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.webservices.LoginService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.UpdateGCMService;

/**
 * Login form: e-mail and password. On success the user is stored and Home opens, fetching all
 * messages and appointments; the forgotten-password link returns here with the e-mail used.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        LoginService.LoginServiceCallback {

    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final int REQUEST_CODE_RESTORE_PASSWORD = 8791;
    private static final String EXTRA_EMAIL = "com.galsato.paramicolegio.ciudaddelmar.extra.email";

    private TextView tvAccess;
    private TextView tvBack;
    private TextView tvRestorePassword;
    private EditText etEmail;
    private EditText etPassword;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        tvAccess = (TextView) findViewById(R.id.tvAccess);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvRestorePassword = (TextView) findViewById(R.id.tvRestorePassword);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);

        tvAccess.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvRestorePassword.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog doesn't outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == tvAccess.getId()) {
            String email = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString();

            // Empty fields are reported before the e-mail format, as in the other forms.
            if (email.isEmpty() || password.isEmpty()) {
                showTextDialog(getString(R.string.error), getString(R.string.all_fields_required));
            } else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                showTextDialog(getString(R.string.error), getString(R.string.email_not_valid));
            } else {
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));

                LoginService loginService = new LoginService(this, this);
                loginService.login(email, password);
            }
        } else if (view.getId() == tvRestorePassword.getId()) {
            // The restore screen is prefilled with the typed e-mail and gives it back on success.
            Intent intent = new Intent(this, RestorePasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, etEmail.getText().toString().trim());
            startActivityForResult(intent, REQUEST_CODE_RESTORE_PASSWORD);
        } else if (view.getId() == tvBack.getId()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The new password was sent to this e-mail, so it is left ready in the form.
        if (requestCode == REQUEST_CODE_RESTORE_PASSWORD && resultCode == RESULT_OK
                && data != null && data.hasExtra(EXTRA_EMAIL)) {
            etEmail.setText(data.getStringExtra(EXTRA_EMAIL));
            etPassword.setText("");
        }
    }

    /**
     * Despliega en pantalla un {@link AlertDialog} utilizando los parametros pasados.
     *
     * @param title   Titulo a mostrar en el {@link AlertDialog}.
     * @param content Contenido a mostrar en el {@link AlertDialog}.
     */
    private void showTextDialog(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Callback del {@link LoginService}: el usuario ha iniciado sesión. LoginService has already
     * stored the new token.
     *
     * @param user Usuario devuelto por el servidor
     */
    @Override
    public void onLoginResult(User user) {
        dismissProgressDialog();

        if (user != null) {
            UserManager userManager = UserManager.getInstance(this);

            // The stored user is the first row of the table, so a previous user is removed
            // first. logout also clears the token, which is then put back.
            if (userManager.getCurrentUser() != null) {
                Log.d(TAG, "Borrando usuario anterior");
                userManager.logout();
                userManager.setToken(user.getToken());
            }

            // Later calls send the e-mail as the user name, so the typed one is kept when the
            // server did not send it.
            if (user.getEmail() == null || user.getEmail().isEmpty()) {
                user.setEmail(etEmail.getText().toString().trim());
            }

            userManager.setCurrentUser(user);

            // The server copy of the GCM id is refreshed only if a registration id is already
            // stored locally.
            if (!userManager.getGCMRegId().isEmpty()) {
                Log.d(TAG, "Update gcm");
                UpdateGCMService updateGCMService = new UpdateGCMService(this, null);
                updateGCMService.updateGCM();
            }

            Intent intent = new Intent(this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK drops Access and Login from the back stack.
            intent.putExtra(EventellingApplication.EXTRA_GET_RESOURCES, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reached only if the server answers a login with an OkMessage and no user: the message is
     * shown as is.
     */
    @Override
    public void onLogoutResult(String message) {
        dismissProgressDialog();

        showTextDialog(getString(R.string.app_name), message);
    }

    /**
     * El servicio {@link LoginService} llama a este callback para mostrar el error ocurrido
     * durante la llamada al servidor web (p. ej. usuario o clave incorrectos).
     *
     * @param error Mensaje de error
     */
    @Override
    public void onLoginServiceError(String error) {
        dismissProgressDialog();

        showTextDialog(getString(R.string.error),
                (error == null || error.isEmpty()) ? getString(R.string.unexpected_error) : error);
    }
}
