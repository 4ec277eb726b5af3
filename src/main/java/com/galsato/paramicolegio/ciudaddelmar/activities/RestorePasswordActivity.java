package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RestorePasswordService;

/**
 * Actividad, encargada de mostrar y gestionar el formulario de recuperación de clave del usuario.
 */
public class RestorePasswordActivity extends BaseActivity implements View.OnClickListener,
        RestorePasswordService.RestorePasswordServiceCallback {
    private TextView tvBack, tvAccess;
    private EditText etEmail;

    private ProgressDialog progressDialog;
    private RestorePasswordService service;

    /**
     * Becomes true only after a successful restore, so just the result dialog returns to the
     * caller. Error dialogs before that only close.
     */
    private boolean goBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        tvBack = (TextView) findViewById(R.id.tvBack);
        tvAccess = (TextView) findViewById(R.id.tvAccess);
        etEmail = (EditText) findViewById(R.id.etEmail);

        tvAccess.setOnClickListener(this);
        tvBack.setOnClickListener(this);

        // The caller can prefill the email field.
        if (getIntent().hasExtra("com.galsato.paramicolegio.ciudaddelmar.extra.email")) {
            String email = getIntent().getStringExtra("com.galsato.paramicolegio.ciudaddelmar.extra.email");
            etEmail.setText(email);
        }

        service = new RestorePasswordService(this, this);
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
            String email = etEmail.getText().toString();

            // Empty input is reported before the format check.
            if (email.isEmpty()) {
                showTextDialog(getString(R.string.error), getString(R.string.all_fields_required));
            } else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                showTextDialog(getString(R.string.error), getString(R.string.email_not_valid));
            } else {
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));

                service.restorePassword(email);
            }
        } else if (view.getId() == tvBack.getId()) {
            finish();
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
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Returns the email as typed to the caller with RESULT_OK. Once goBack is
                        // set, every later dialog's OK does this.
                        if (goBack) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.email", etEmail.getText().toString());

                            setResult(RESULT_OK, resultIntent);

                            finish();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callback invocado por el servicio {@link RestorePasswordService}, para notificar de la restauración
     * de clave del usuario.
     *
     * @param message Mensaje desplegado en la vista
     */
    @Override
    public void onRestorePasswordResult(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        goBack = true;

        showTextDialog(getString(R.string.new_password), message);
    }

    /**
     * El servicio {@link RestorePasswordService} llama a este callback
     * para mostrar el error ocurrido durante los llamados al servidor web.
     *
     * @param error Mensaje de error
     */
    @Override
    public void onRestorePasswordServiceError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // With an empty error, no dialog appears, but the progress dialog is still dismissed and
        // the form stays usable.
        if (!error.isEmpty()) {
            showTextDialog(getString(R.string.error), error);
        }
    }
}
