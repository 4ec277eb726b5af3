/*
 * Walks registration as a user would: the access screen, the centre picker, the form with its
 * runtime-permission prompts, the SMS confirmation screen, and Home. The verification code is read
 * from the confirmation screen's intent extra, where the server's check put it. It is then typed
 * in or delivered as a built incoming-SMS broadcast. Device data such as a Google account and the
 * line number is seeded through Robolectric shadows to check auto-fill. The server's stored
 * extended field is read back after registering. The helpers at the bottom wait for screens, fill
 * the form with fixed names and tick centres by name.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static com.galsato.paramicolegio.ciudaddelmar.AccessSteps.*;
import static com.galsato.paramicolegio.ciudaddelmar.webservices.ServiceTestBase.serverState;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galsato.paramicolegio.ciudaddelmar.activities.*;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.MessageDAO;
import com.galsato.paramicolegio.ciudaddelmar.docs.DocumentsTest;
import com.galsato.paramicolegio.ciudaddelmar.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Registration through the centre picker, the registration form with its SMS phone check and auto-fill, and runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends AccessSteps {

    @Test
    public void registrationGoesThroughTheCentrePickerAndTheAccountGetsTheTickedCentres() {
        AccessActivity access = host.launch(AccessActivity.class, new Intent());
        click(access, R.id.tvRegister);
        assertTrue(host.runUntil(() -> host.current() instanceof ClusterActivity, WAIT));
        ClusterActivity centres = (ClusterActivity) host.current();
        ListView list = (ListView) centres.findViewById(R.id.listCluster);
        // Waits until all three centres have loaded before ticking any.
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 3, WAIT));

        tick(list, "Infantil");
        type(centres, R.id.etSearch, "primaria");
        // The search narrows the adapter to one row while Infantil stays ticked.
        assertEquals(1, list.getAdapter().getCount());
        tick(list, "Primaria");
        click(centres, R.id.tvNext); // the ticked centres, the one the search hides too
        assertTrue(host.runUntil(() -> host.current() instanceof RegisterActivity, WAIT));
        RegisterActivity form = (RegisterActivity) host.current();
        // The form is usable once the country codes have arrived and the default +34 shows.
        assertTrue(host.runUntil(() -> text(form, R.id.tvCodePhone).equals("+34"), WAIT));

        // The email and phone carry unique() so no earlier registration clashes with them.
        fill(form, "centros." + unique() + "@correo.example", "6" + unique());
        click(form, R.id.tvNext);
        // Granting the prompted permissions lets the form go on to the SMS check.
        answerPermissions(host, form, true);
        confirmWithTheCode(confirmScreen());
        // Home fetches what the account's centres receive: the Infantil meeting among them
        MessageDAO messages = DAOFactory.getDAOFactory(app()).getMessageDAO();
        assertTrue(host.runUntil(() -> messages.getAllMessages().size() == 3, WAIT));
        // A message titled for Infantil shows that the centre hidden by the search still reached
        // the account.
        assertTrue(messages.getAllMessages().stream().anyMatch(m -> m.getTitle().equals("Reunión de Infantil")));
    }

    @Test
    public void formPrefilledFromDeviceChecksThePhoneBySmsAndRegisters() {
        String account = "cuenta." + unique() + "@correo.example";
        // Seeds a Google account and a line number on the device; granting permissions then lets
        // the form fill email and phone from them.
        shadowOf(AccountManager.get(app())).addAccount(new Account(account, "com.google"));
        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("611223344");
        RegisterActivity form = openForm();
        answerPermissions(host, form, true);
        assertEquals(account, text(form, R.id.etEmail));
        assertEquals("611223344", text(form, R.id.etPhone));

        click(form, R.id.tvCodePhone);
        AlertDialog codes = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the row named Portugal in the country-code dialog, checking every row by its
        // CountryCode name.
        for (int i = 0; i < codes.getListView().getAdapter().getCount(); i++) {
            if (((CountryCode) codes.getListView().getAdapter().getItem(i)).getCountryName().equals("Portugal")) {
                shadowOf(codes).clickOnItem(i);
            }
        }
        assertEquals("+351", text(form, R.id.tvCodePhone));

        click(form, R.id.tvPrivacyPolicy);
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, WAIT));
        WebView page = (WebView) host.current().findViewById(R.id.wvContent);
        // Only the page path is checked, so any base URL passes.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("pages/privacidad.html"));

        click(form, R.id.tvNext);
        // Next before filling the form gives the required-fields dialog.
        ok(host, dialog(host, app().getString(R.string.all_fields_required)));

        fill(form, account, "9" + unique());
        EditText studentCode = (EditText) form.findViewById(R.id.etPattern);
        // The student-code field is shown with the pattern hint. "ab1" is refused by the format
        // check, and no progress is shown.
        assertTrue(studentCode.isShown());
        assertEquals(app().getString(R.string.pattern_hint), studentCode.getHint().toString());
        type(form, R.id.etPattern, "ab1");
        click(form, R.id.tvNext);
        ok(host, dialog(host, "El valor no tiene el formato requerido"));
        assertTrue(noProgressShown());

        type(form, R.id.etPattern, "ALU2024");
        click(form, R.id.tvNext);
        answerPermissions(host, form, true);
        ConfirmSMSActivity confirm = confirmScreen();
        // A wrong code "x" gives the phone-check error and keeps the screen for the real code.
        type(confirm, R.id.etCode, "x");
        click(confirm, R.id.tvAccess);
        ok(host, dialog(host, app().getString(R.string.error_checking_phone)));

        confirmWithTheCode(confirm);
        assertEquals(account, users().getCurrentUser().getEmail());
        // serverState reads what the replacement server stored for the account: the student code
        // typed.
        assertEquals("ALU2024", serverState(account, "extendedField"));
    }

    @Test
    public void smsWithTheCodeFillsItInAndRegistrationGoesOn() {
        // RECEIVE_SMS is granted up front, and the flow below reaches the confirmation screen
        // without answering a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        RegisterActivity form = openForm();
        String email = "sms." + unique() + "@correo.example";
        fill(form, email, "6" + unique());
        click(form, R.id.tvNext);
        ConfirmSMSActivity confirm = confirmScreen();
        String body = "Su código de verificación de Ciudad del Mar es: " + code(confirm);

        // the system (it holds BROADCAST_SMS) hands the SMS to the apps that may receive SMS
        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // Only receivers holding RECEIVE_SMS get the broadcast. step() runs the delivery, after
        // which the user manager holds the body and the code field shows the code.
        app().sendBroadcast(sms(body), Manifest.permission.RECEIVE_SMS);
        host.step();
        assertEquals(body, users().getVerificationMessage());
        assertEquals(code(confirm), text(confirm, R.id.etCode));

        // The filled code carries on by itself: the completion dialog comes without tapping
        // confirm.
        ok(host, dialog(host, "Registro completado"));
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, WAIT));
        assertEquals(email, users().getCurrentUser().getEmail());
    }

    @Test
    public void deniedPermissionsLeaveTheFormAsItIsAndGrantedOnesLetItGoOn() {
        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("611223344");
        RegisterActivity form = openForm();
        // Denying on open leaves the phone empty even though a line number is set.
        answerPermissions(host, form, false);
        assertEquals("", text(form, R.id.etPhone));

        fill(form, "permisos." + unique() + "@correo.example", "6" + unique());
        click(form, R.id.tvNext);
        // Denying on Next neither shows progress nor leaves the form; granting on the next try
        // reaches the confirmation screen.
        answerPermissions(host, form, false);
        assertTrue(noProgressShown());
        assertTrue(host.current() == form);

        click(form, R.id.tvNext);
        answerPermissions(host, form, true);
        confirmScreen();
    }

    @Test
    public void formTurnedBeforeTheCountryCodesCameAsksForThemAgain() {
        CountDownLatch busy = DocumentsTest.busy(); // the codes come after the turn
        // recreate() turns the activity while the codes are held back. Counting down releases
        // them, and the recreated form must still end up showing +34.
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().recreate().get();
        busy.countDown();
        assertTrue(host.runUntil(() -> text(form, R.id.tvCodePhone).equals("+34"), WAIT));
    }

    /**
     * Opens the form directly and waits for the default +34, so the country codes are in before
     * any typing.
     */
    private RegisterActivity openForm() {
        RegisterActivity form = host.launch(RegisterActivity.class, new Intent());
        assertTrue(host.runUntil(() -> text(form, R.id.tvCodePhone).equals("+34"), WAIT));
        return form;
    }

    /**
     * Fills every field the form needs and ticks the privacy box; the student code is always
     * "ALU2024".
     */
    private static void fill(RegisterActivity form, String email, String phone) {
        type(form, R.id.etName, "Marta");
        type(form, R.id.etSurname, "Ruiz");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPhone, phone);
        type(form, R.id.etPattern, "ALU2024");
        ((CheckBox) form.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
    }

    private ConfirmSMSActivity confirmScreen() {
        assertTrue(host.runUntil(() -> host.current() instanceof ConfirmSMSActivity, WAIT));
        return (ConfirmSMSActivity) host.current();
    }

    /** Types the SMS's code and confirms: the account is made and Home opens. */
    private void confirmWithTheCode(ConfirmSMSActivity confirm) {
        type(confirm, R.id.etCode, code(confirm));
        click(confirm, R.id.tvAccess);
        ok(host, dialog(host, "Registro completado"));
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, WAIT));
    }

    /** The code the SMS brings, as the server sent it with the check. */
    private static String code(Activity confirm) {
        // Reads the VerificationMessage parcelable under that exact key; a screen opened without
        // it throws here.
        return confirm.getIntent().<VerificationMessage>getParcelableExtra(
                "com.galsato.paramicolegio.ciudaddelmar.extra..verification_message").getCode();
    }

    /**
     * Clicks every row whose name contains the text, through performItemClick, so the list's click
     * listener runs as on a tap. Rows hidden by the search are not reached.
     */
    private static void tick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Cluster) list.getAdapter().getItem(i)).getName().contains(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** An incoming SMS as the radio delivers it: one 3GPP SMS-DELIVER PDU, text in UCS-2. */
    private static Intent sms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes for each character of the body.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // Its last byte is the text's length in bytes, cast to a byte: a 40-character body gives
        // 80.
        byte[] head = {0, 0x04, 4, (byte) 0x81, 0x21, 0x43, 0, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0, 0, (byte) text.length};
        pdu.write(head, 0, head.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The PDUs go in the "pdus" array with "format" set to 3gpp, the extras the platform's SMS
        // parsing reads.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
