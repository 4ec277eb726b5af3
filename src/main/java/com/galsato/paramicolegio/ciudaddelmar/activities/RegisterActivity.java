/*
 * Runs the sign-up form: it loads phone country codes on start, pre-fills phone and email from the
 * device once both phone-state and account permissions are granted, and validates the form when
 * the user taps Next. After validation it asks for SMS permission, then either registers at once
 * or asks the service to check the phone number first. RegisterService answers through the
 * callback methods, and each answer picks the next step: show an error, register, open
 * ConfirmSMSActivity or open HomeActivity. The verification message, the selected country code and
 * the device-derived phone and emails are fields that these steps share, and one progress dialog
 * field is reused for every pending request and dismissed by whichever callback answers it.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.adapters.CountryCodeListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.Register;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;
import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Actividad que muestra y gestiona el formulario de registro a la aplicación.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,DialogInterface.OnClickListener, RegisterService.RegisterServiceCallback {
    /**
     * Bundle keys under which onSaveInstanceState stores the loaded country-code map and the
     * selected code id, so that onCreate can rebuild the picker without a new request.
     */
    public static final String STATE_COUNTRY_CODES_MAP = "state_country_codes_map";
    public static final String STATE_COUNTRY_CODE = "state_country_code";
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private TextView tvNext, tvBack, tvPrivacyPolicy, tvCodePhone;
    private EditText etEmail, etPhone, etSurname, etName, etPattern;
    private ProgressDialog progressDialog;
    private RegisterService service;
    private AlertDialog verificationCodeDialog;
    private VerificationMessage verificationMessage;
    /**
     * Codes keyed by id; the label shown after a pick is read through this map using the picked
     * code's id.
     */
    private Map<Integer, CountryCode> countryCodeMap = new HashMap<>();
    /**
     * Same codes as the map's values, in the order the picker dialog lists them;
     * onClick(DialogInterface, int) indexes this list by position, so it must be rebuilt together
     * with the map.
     */
    private List<CountryCode> countryCodes = new ArrayList<>();
    /**
     * Stays null until codes arrive or the user picks one; while null, Next shows the
     * select-country message and removePrefixFromPhone returns numbers unchanged.
     */
    private CountryCode countryCodeSelected;
    private CheckBox cbPrivacyPolicy;
    /**
     * phone1 is the device line number and email1/email2 are the first two email-shaped accounts;
     * all stay empty unless both permissions are granted. phone2 is never assigned here, and
     * clusters comes from the launching intent; all of them are forwarded with every registration.
     */
    private String phone1 = "", phone2 = "", email1 = "", email2 = "", clusters = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        tvNext = (TextView) findViewById(R.id.tvNext);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        cbPrivacyPolicy = (CheckBox) findViewById(R.id.cbPrivacyPolicy);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPhone = (EditText) findViewById(R.id.etPhone);
        tvCodePhone = (TextView) findViewById(R.id.tvCodePhone);
        etSurname = (EditText) findViewById(R.id.etSurname);
        etName = (EditText) findViewById(R.id.etName);
        etPattern = (EditText) findViewById(R.id.etPattern);

        tvPrivacyPolicy.setPaintFlags(tvPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvCodePhone.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);

        // The pattern field is shown only when the show_pattern resource is true, and the hint
        // resource replaces the layout hint only when it is non-empty.
        if(getResources().getBoolean(R.bool.show_pattern)){
            if(!getString(R.string.pattern_hint).isEmpty())
                etPattern.setHint(getString(R.string.pattern_hint));
        }else{
            etPattern.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra(EventellingApplication.EXTRA_CLUSTERS)) {
            clusters = getIntent().getExtras().getString(EventellingApplication.EXTRA_CLUSTERS);
        }

        // Both permissions are needed before device values are read; only allPermissionGranted
        // acts, and the other two callbacks leave the form untouched.
        List<String> permission = new ArrayList<>();
        permission.add(Manifest.permission.READ_PHONE_STATE);
        permission.add(Manifest.permission.GET_ACCOUNTS);

        setPermissionResponse(new PermissionResponse() {
            @Override
            public void permissionGranted(String permission) {

            }

            @Override
            public void permissionDenied() {

            }

            @Override
            public void allPermissionGranted(List<String> permissionsGranted) {
                setDefaultDeviceValues();
                // Stored as the string STATUS_TRUE, not a boolean.
                UserManager.getInstance(RegisterActivity.this).setPermissionTelephony(UserManager.STATUS_TRUE);
            }
        });
        // The response is registered before this check so that the grant result reaches
        // setDefaultDeviceValues.
        checkAllPermission(permission);

        // The activity passes itself both as context and as the callback that receives every
        // service result.
        service = new RegisterService(this, this);

        // On recreation after the codes loaded, the saved map goes through the same callback as a
        // network result, so the UI is rebuilt without a request and without a progress dialog.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_COUNTRY_CODES_MAP)) {
            Map<Integer, CountryCode> countryCodeMap = (Map) savedInstanceState.getSerializable(STATE_COUNTRY_CODES_MAP);
            int defaultId = savedInstanceState.getInt(STATE_COUNTRY_CODE);
            onCountryCodesResult(countryCodeMap, defaultId);
        } else {
            service.getCountryCodes();

            // Indeterminate loading dialog that onCountryCodesResult or onRegisterServiceError
            // dismisses.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving the destroyed activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Codes are saved only once loaded, together with the selected id, so recreation restores
        // the same choice.
        if (!countryCodeMap.isEmpty()) {
            outState.putSerializable(STATE_COUNTRY_CODES_MAP, (Serializable) countryCodeMap);
            outState.putInt(STATE_COUNTRY_CODE, countryCodeSelected.getId());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == tvCodePhone.getId()) {
            showCountryCodesDialog();
        } else if (view.getId() == tvNext.getId()) {
            final String name = etName.getText().toString();
            final String surname = etSurname.getText().toString();
            final String phone = etPhone.getText().toString();
            final String email = etEmail.getText().toString();
            final boolean accept = cbPrivacyPolicy.isChecked();
            // The pattern is read only when the field is visible; otherwise an empty string is
            // sent.
            final boolean isPattern = getResources().getBoolean(R.bool.show_pattern);
            final String pattern;
            if(isPattern)
                pattern = etPattern.getText().toString();
            else
                pattern = "";

            // Checks run in order (required fields, email format, policy box, then pattern), and
            // the first failure shows its dialog and stops. Example: empty surname plus a
            // malformed email reports only the missing field.
            if (name.isEmpty() || surname.isEmpty() || phone.isEmpty() || email.isEmpty()) {
                showTextDialog(getString(R.string.error), getString(R.string.all_fields_required));
            }else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                showTextDialog(getString(R.string.error), getString(R.string.email_not_valid));
            } else if (!accept) {
                showTextDialog(getString(R.string.error), getString(R.string.policy_not_checked));
            } else {
                // matches() needs the whole input to fit the configured expression, so extra
                // trailing characters fail.
                if(isPattern && !Pattern.compile(getString(R.string.pattern)).matcher(pattern).matches()){
                    showTextDialog(getString(R.string.error), getString(R.string.pattern_error_message));
                }else{
                    // Replaces the response set in onCreate, so later permission results come
                    // here; nothing happens if RECEIVE_SMS is denied.
                    setPermissionResponse(new PermissionResponse() {
                        @Override
                        public void permissionGranted(String permission) {
                            // The service is recreated if missing before any request is made.
                            if (service == null) {
                                service = new RegisterService(RegisterActivity.this, RegisterActivity.this);
                            }

                            if (countryCodeSelected != null) {
                                // Loading dialog that the next service callback dismisses.
                                progressDialog = ProgressDialog.show(RegisterActivity.this, null, getString(R.string.loading));

                                // When the device reported a number and the typed phone equals it
                                // after prefix removal (device "3001234567", typed "3001234567"),
                                // phone verification is skipped; otherwise checkPhoneNumber
                                // answers through onVerificationMessageResult.
                                if (!phone1.isEmpty() && phone.equals(phone1)) {
                                    register(name, surname, phone, email, pattern);
                                } else {
                                    service.checkPhoneNumber(countryCodeSelected.getId(), phone);
                                }
                            } else {
                                showTextDialog(getString(R.string.register), getString(R.string.select_country_code));
                            }
                        }

                        @Override
                        public void permissionDenied() {

                        }

                        @Override
                        public void allPermissionGranted(List<String> permissionsGranted) {

                        }
                    });
                    checkPermission(Manifest.permission.RECEIVE_SMS);
                }
            }
        } else if (view.getId() == tvBack.getId()) {
            finish();
        } else if (view.getId() == tvPrivacyPolicy.getId()) {
            // Fetches the privacy-policy address, which arrives in onPrivatePolicyUrlResult.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));

            if (service == null) {
                service = new RegisterService(this, this);
            }

            service.getPrivatePolicyUrl();
        }
    }

    /**
     * Runs only after both permissions are granted; getLine1Number can return null, which becomes
     * an empty string.
     */
    private void setDefaultDeviceValues() {
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        phone1 = tMgr.getLine1Number();
        phone1 = (phone1 == null) ? "" : phone1;

        Account[] accounts = AccountManager.get(this).getAccounts();
        final int MAX_ACCOUNTS = 2;
        int i = 0;
        String[] acc = new String[MAX_ACCOUNTS];

        for (int j = 0; j < accounts.length; j++) {
            if (Patterns.EMAIL_ADDRESS.matcher(accounts[j].name).matches()) {
                acc[i] = accounts[j].name;

                // The counter advances after each store, and the loop breaks when it reaches 2, so
                // acc is never indexed past 1.
                if (++i > (MAX_ACCOUNTS - 1)) {
                    break;
                }
            }
        }

        // Unfilled slots stay null and leave email1 and email2 empty.
        if (acc[0] != null) {
            email1 = acc[0];
        }

        if (acc[1] != null) {
            email2 = acc[1];
        }

        // If codes have not loaded yet, the number is kept as is; onCountryCodesResult strips the
        // prefix from the field later.
        if (!phone1.isEmpty()) {
            phone1 = removePrefixFromPhone(phone1);
            etPhone.setText(phone1);
        }

        if (!email1.isEmpty()) {
            etEmail.setText(email1);
        }
    }

    /**
     * Despliega en pantalla un {@link AlertDialog} con un Listado que contiene los códigos telefónicos
     * de los países.
     */
    private void showCountryCodesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The adapter lists countryCodes, and this activity receives the tapped position.
        builder.setTitle(getString(R.string.select_country_code)).setAdapter(new CountryCodeListAdapter(this, countryCodes), this);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Despliega en pantalla un {@link AlertDialog} que muestra un mensaje al usuario
     *
     * @param title   Título a mostrar en el mensaje
     * @param content Texto que se mostrara como contenido del mensaje
     */
    private void showTextDialog(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Elimina el prefijo ( + codigo país + ) a un número teléfonico.
     *
     * @param phone Número telefónico
     * @return Numero de teléfono sin el prefijo
     */
    private String removePrefixFromPhone(String phone) {
        // The prefix is stripped only when the number starts with "+" and a code is selected.
        // Example: code 57 has 2 digits, so "+573001234567" loses its first 3 characters and
        // becomes "3001234567".
        if (phone.startsWith("+")) {
            if (countryCodeSelected != null) {
                int codeLength = String.valueOf(countryCodeSelected.getCode()).length();

                phone = phone.substring(codeLength + 1, phone.length());
            }
        }

        return phone;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        // The position indexes countryCodes, in the same order the adapter received.
        countryCodeSelected = countryCodes.get(position);

        tvCodePhone.setText("+" + countryCodeMap.get(countryCodeSelected.getId()).getCode());
    }

    /**
     * Callback invocado por el servicio {@link RegisterService}
     * para notificar del resultado de obtener del servidor web, el listado de códigos telefónicos de los paises.
     *
     * @param mapCountryCode Mapa de los códigos telefónicos
     * @param defaultId      Id del código telefónico por defecto
     */
    @Override
    public void onCountryCodesResult(Map<Integer, CountryCode> mapCountryCode, int defaultId) {
        // An empty result keeps the previous codes and selection, but the loading dialog is still
        // dismissed.
        if (!mapCountryCode.isEmpty()) {
            countryCodeMap.clear();
            countryCodeMap.putAll(mapCountryCode);

            countryCodes.clear();
            countryCodes.addAll(countryCodeMap.values());

            // The server's default id chooses the initial code shown beside the phone field.
            countryCodeSelected = countryCodeMap.get(defaultId);

            tvCodePhone.setText("+" + countryCodeSelected.getCode());
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // With a code now known, a number pre-filled before the codes arrived gets its prefix
        // removed.
        String phone = etPhone.getText().toString();

        if (!phone.isEmpty()) {
            phone = removePrefixFromPhone(phone);
            etPhone.setText(phone);
        }
    }

    /**
     * Callback invocado por el servicio {@link RegisterService},
     * para notificar del resultado de verificar el número de telefono del usuario.
     *
     * @param verificationMessage Resultado de la verificación del número de teléfono
     */
    @Override
    public void onVerificationMessageResult(VerificationMessage verificationMessage) {
        // Kept so that register() and the Register object can send its verification id, or "0"
        // when no check has answered.
        this.verificationMessage = verificationMessage;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Status below STATUS_ALREADY_CONFIRMED is shown as an error. STATUS_ALREADY_CONFIRMED
        // registers at once. Above it opens SMS confirmation with the current form values.
        if (verificationMessage.getStatus() < VerificationMessage.STATUS_ALREADY_CONFIRMED) {
            showTextDialog(getString(R.string.error), verificationMessage.getMessage());
        } else if (verificationMessage.getStatus() == VerificationMessage.STATUS_ALREADY_CONFIRMED) {
            // Stays up until onUserRegisteredResult or onRegisterServiceError dismisses it.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);

            final String name = etName.getText().toString();
            final String surname = etSurname.getText().toString();
            final String phone = etPhone.getText().toString();
            final String email = etEmail.getText().toString();
            final boolean isPattern = getResources().getBoolean(R.bool.show_pattern);
            final String pattern;
            if(isPattern)
                pattern = etPattern.getText().toString();
            else
                pattern = "";
            register(name, surname, phone, email, pattern);
        } else if (verificationMessage.getStatus() > VerificationMessage.STATUS_ALREADY_CONFIRMED) {
            String name = etName.getText().toString();
            String surname = etSurname.getText().toString();
            String phone = etPhone.getText().toString();
            String email = etEmail.getText().toString();
            final boolean isPattern = getResources().getBoolean(R.bool.show_pattern);
            final String pattern;
            if(isPattern)
                pattern = etPattern.getText().toString();
            else
                pattern = "";
            // Bundles the same values register() would send, so ConfirmSMSActivity can finish
            // registration after the SMS step; this activity is not finished. phone1.isEmpty() is
            // true when the device number is unknown.
            Register register = new Register(name, surname, countryCodeSelected.getId(), phone, phone1, phone2, email,
                    email1, email2, phone1.isEmpty(), (verificationMessage == null) ? "0" : verificationMessage.getVerificationId(), pattern, clusters);

            Intent intent = new Intent(this, ConfirmSMSActivity.class);
            intent.putExtra(EventellingApplication.EXTRA_VERIFICATION_MESSAGE, verificationMessage);
            intent.putExtra(EventellingApplication.EXTRA_REGISTER, register);

            startActivity(intent);
        }
    }

    /**
     * Hace el llamado al servicio de registro de usuario.
     *
     * @param name    Nombre del usuario.
     * @param surname Apellido del usuario.
     * @param phone   Número de teléfono del usuario.
     * @param email   Cuenta de correo del usuario.
     * @param pattern Valor del campo de patrón, vacío si no se muestra.
     */
    private void register(String name, String surname, String phone, String email, String pattern) {
        if (service == null) {
            service = new RegisterService(this, this);
        }

        // The arguments are positional and must keep this order. The verification id is "0" when
        // no phone check has answered, for example when the device-number shortcut was taken.
        service.registerUser(name, surname, countryCodeSelected.getId(), phone,
                phone1, phone2, email, email1, email2, phone1.isEmpty(), (verificationMessage == null) ? "0" : verificationMessage.getVerificationId(), pattern, clusters);
    }

    /**
     * Callback llamado por el servicio {@link RegisterService}, para notificar
     * del resultado del registro del usuario en la aplicación.
     *
     * @param user    Información del usuario registrado
     * @param message Mensaje que se muestra en el {@link AlertDialog}.
     */
    @Override
    public void onUserRegisteredResult(final User user, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The dialog cannot be cancelled, so only OK continues. With a null user it just closes
        // and the form stays open for another attempt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The form values overwrite the returned user's name, email, phone and surname
                // before it is stored as the current user.
                if (user != null) {
                    user.setName(etName.getText().toString());
                    user.setEmail(etEmail.getText().toString());
                    user.setPhone(etPhone.getText().toString());
                    user.setSurname(etSurname.getText().toString());

                    UserManager.getInstance(RegisterActivity.this).setCurrentUser(user);

                    Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                    intent.putExtra(EventellingApplication.EXTRA_GET_RESOURCES, true);
                    // Starting Home with a new, cleared task means Back cannot return to the
                    // registration screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(intent);

                    finish();
                }
            }
        }).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callback invocado por el servicio {@link RegisterService} para
     * notificar del resultado de obtner la URL de las políticas de privacidad.
     *
     * @param url URL de las políticas de privacidad.
     */
    @Override
    public void onPrivatePolicyUrlResult(String url) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only a non-empty address opens the web view; null or empty shows the policy error.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(EventellingApplication.EXTRA_TITLE, getString(R.string.privacy_policy_));
            intent.putExtra(EventellingApplication.EXTRA_URL, url);

            startActivity(intent);
        } else {
            showTextDialog(getString(R.string.error), getString(R.string.privacy_policy_error_getting));
        }
    }

    /**
     * El servicio {@link RegisterService} llama a este callback
     * para mostrar el error ocurrido durante los llamados al servidor web.
     *
     * @param error Mensaje de error
     */
    @Override
    public void onRegisterServiceError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // An empty message is replaced by the generic text before it is shown and logged.
        if (error.isEmpty()) {
            error = getString(R.string.unexpected_error);
        }

        showTextDialog(getString(R.string.error), error);

        Log.e(TAG, error);
    }
}
