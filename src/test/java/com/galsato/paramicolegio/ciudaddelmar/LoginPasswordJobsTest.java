/*
 * Drives the login, password-restore and password-change screens through the inherited steps,
 * tapping and typing as a user would. It checks the dialog each step shows and who the user
 * manager holds afterwards. Every wait goes through the host with a limit. Tests that change a
 * password first register a fresh account with a unique address, so the fixed account used for
 * plain login is never changed by them.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static com.galsato.paramicolegio.ciudaddelmar.AccessSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.galsato.paramicolegio.ciudaddelmar.activities.*;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, the forgotten-password link, restoring and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordJobsTest extends AccessSteps {

    @Test
    public void loginFromAccessOpensHomeWithMessagesAndAppointments() {
        AccessActivity access = host.launch(AccessActivity.class, new Intent());
        click(access, R.id.tvAccess);
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, WAIT));
        Activity login = host.current();

        click(login, R.id.tvAccess);
        // Submitting with both fields empty gets the required-fields dialog, which is dismissed
        // before typing.
        ok(host, dialog(host, app().getString(R.string.all_fields_required)));

        type(login, R.id.etEmail, "ana.garcia@correo.example");
        type(login, R.id.etPassword, "otra");
        click(login, R.id.tvAccess);
        ok(host, dialog(host, "La contraseña no es correcta"));
        // A refused password must leave nobody signed in.
        assertEquals(null, users().getCurrentUser());

        type(login, R.id.etPassword, "Marina2024");
        click(login, R.id.tvAccess);
        DAOFactory dao = DAOFactory.getDAOFactory(app());
        // Success is judged by both the locally stored messages and appointments becoming
        // non-empty; only then is the screen checked to be Home.
        assertTrue(host.runUntil(() -> !dao.getMessageDAO().getAllMessages().isEmpty()
                && !dao.getAppointmentDAO().getAllAppointments().isEmpty(), WAIT));
        assertTrue(host.current() instanceof HomeActivity);
        assertEquals("ana.garcia@correo.example", users().getCurrentUser().getEmail());
    }

    @Test
    public void forgottenPasswordIsRestoredAndLoginTakesTheNewOne() {
        String email = "olvido." + unique() + "@correo.example";
        String first = register(host, email);

        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        type(login, R.id.etEmail, email);
        click(login, R.id.tvRestorePassword);
        assertTrue(host.runUntil(() -> host.current() instanceof RestorePasswordActivity, WAIT));
        RestorePasswordActivity restore = (RestorePasswordActivity) host.current();
        assertEquals(email, text(restore, R.id.etEmail));

        click(restore, R.id.tvAccess);
        // The answer dialog is found by the email it mentions. Its text ends with the new password
        // after the last colon, so "...: Xy7" gives "Xy7".
        Dialog answer = dialog(host, email);
        String text = message(answer);
        String password = text.substring(text.lastIndexOf(':') + 1).trim();
        assertFalse(password.equals(first));
        // Clears the login field before dismissing, so an email found there afterwards can only
        // have come back from the restore screen.
        type(login, R.id.etEmail, "");
        ok(host, answer);
        assertTrue(restore.isFinishing());
        assertEquals(email, text(login, R.id.etEmail)); // the restore screen's result

        login(host, email, password);
        assertEquals(email, users().getCurrentUser().getEmail());
    }

    @Test
    public void changedPasswordIsTheOneLoginTakes() {
        String email = "cambio." + unique() + "@correo.example";
        String old = register(host, email);
        login(host, email, old);

        ChangePasswordActivity change = host.launch(ChangePasswordActivity.class, new Intent());
        // Submitting with nothing typed must show the required-fields dialog and keep the screen
        // open.
        click(change, R.id.tvChangePassword);
        ok(host, dialog(host, app().getString(R.string.all_fields_required)));
        assertFalse(change.isFinishing());

        type(change, R.id.etOldPassword, old);
        type(change, R.id.etNewPassword, "Nueva2025");
        type(change, R.id.etReNewPassword, "Nueva2052"); // mistyped
        click(change, R.id.tvChangePassword);
        ok(host, dialog(host, app().getString(R.string.passwords_not_match)));
        assertFalse(change.isFinishing());
        type(change, R.id.etReNewPassword, "Nueva2025");
        click(change, R.id.tvChangePassword);
        ok(host, dialog(host, "La contraseña se ha cambiado"));
        // Only a successful change finishes the screen.
        assertTrue(change.isFinishing());

        loggedOut();
        // The login must now succeed with the new password.
        login(host, email, "Nueva2025");
        User user = users().getCurrentUser();
        assertEquals(email, user.getEmail());
    }
}
