/*
 * Exercises the account services against the host's server through the recording listeners of
 * ServiceTestBase: each test calls a service method, then result or await runs the host until the
 * named callback arrives and hands back its arguments. Most tests first register a fresh account
 * with newUser, which stores it as the current user. The password test chains restore, change and
 * login, so each step depends on the server state the step before left behind.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galsato.paramicolegio.ciudaddelmar.AppHost;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, registration, token, passwords and log out, through the app's services. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest extends ServiceTestBase {

    @Test
    public void loginStoresTheTokenAndAWrongPasswordReachesTheErrorCallback() {
        // The listener records every callback under its method name; result("onLoginResult") then
        // runs the host until that name is recorded and returns the callback's first argument.
        LoginService service = new LoginService(context, listener(LoginService.LoginServiceCallback.class));
        service.login("ana.garcia@correo.example", "Marina2024");
        User ana = result("onLoginResult");
        assertEquals(1001, ana.getReceiverId());
        // Login must also store the returned token in UserManager, so the token the service
        // answered and the stored token are compared.
        assertEquals(ana.getToken(), UserManager.getInstance(context).getToken());

        // The password differs only in the case of its first letter, and the test expects the
        // error callback for it.
        service.login("ana.garcia@correo.example", "marina2024");
        assertEquals("La contraseña no es correcta", result("onLoginServiceError"));
    }

    @Test
    public void registrationWithTheSmsCode() {
        RegisterService service = new RegisterService(context, listener(RegisterService.RegisterServiceCallback.class));
        // "12" is too short for a phone number, so the status arrives in the ordinary verification
        // result rather than through an error callback.
        service.checkPhoneNumber(1, "12");
        assertEquals(VerificationMessage.STATUS_PHONE_NUMBER_FORMAT_ERROR, this.<VerificationMessage>result("onVerificationMessageResult").getStatus());

        // unique() gives up to nine digits, and padding with zeros before cutting to eight keeps
        // the length fixed: "4821" gives "48210000" and the phone "648210000".
        String phone = "6" + (unique() + "00000000").substring(0, 8);
        service.checkPhoneNumber(1, phone);
        VerificationMessage sms = result("onVerificationMessageResult");
        assertEquals(VerificationMessage.STATUS_SMS_DELIVERED_TO_MOBILE, sms.getStatus());
        // The code the server sent is visible to the test and must be exactly four digits.
        assertTrue(sms.getCode().matches("\\d{4}"));

        String email = "w4.sms" + unique() + "@correo.example";
        // The verification id from the SMS answer links this registration to the checked phone,
        // and a new e-mail is used on each run.
        service.registerUser("Pedro", "Ruiz", 1, phone, "", "", email, "", "", true, sms.getVerificationId(), "", "CDM-INF");
        User user = result("onUserRegisteredResult");
        assertEquals(email, user.getEmail());
        assertEquals(user.getToken(), UserManager.getInstance(context).getToken());
    }

    @Test
    public void privacyPolicyUrl() {
        new RegisterService(context, listener(RegisterService.RegisterServiceCallback.class)).getPrivatePolicyUrl();
        // The expected URL is built from the server's own base URL, so the test does not depend on
        // the host's address.
        assertEquals(AppHost.server().getBaseUrl() + "pages/privacidad.html", result("onPrivatePolicyUrlResult"));
    }

    @Test
    public void tokenOfAStoredUser() {
        User user = newUser();
        // newUser already stored this user, and its token must be the one the server issued at
        // registration.
        new TokenService(context, listener(TokenService.TokenServiceCallback.class)).getToken(user);
        assertEquals(user.getToken(), result("onTokenResult"));
    }

    @Test
    public void restoredThenChangedPasswordIsWhatLoginAccepts() {
        User user = newUser();
        RestorePasswordService restore = new RestorePasswordService(context, listener(RestorePasswordService.RestorePasswordServiceCallback.class));
        restore.restorePassword("nadie." + unique() + "@correo.example");
        assertEquals("No existe ninguna cuenta con ese correo electrónico", result("onRestorePasswordServiceError"));
        restore.restorePassword(user.getEmail());
        String message = result("onRestorePasswordResult");
        // The restored password is the text after the last ": " of the success message; the +2
        // skips the colon and the space.
        String restored = message.substring(message.lastIndexOf(": ") + 2);

        // Only the change-password callback is wired; the other two listener slots are null.
        AccessService access = new AccessService(context, null, null, listener(AccessService.ChangePasswordServiceCallback.class));
        access.changePassword("mal", "Nueva2025");
        assertEquals("La contraseña actual no es correcta", result("onAccessServiceError"));
        access.changePassword(restored, "Nueva2025");
        // await returns all the arguments, and the confirmation text is the second one.
        assertEquals("La contraseña se ha cambiado correctamente.", await("onPasswordChangedResult")[1]);

        LoginService login = new LoginService(context, listener(LoginService.LoginServiceCallback.class));
        login.login(user.getEmail(), restored);
        // After the change the restored password must be refused, so only the arrival of the error
        // callback is checked.
        await("onLoginServiceError");
        login.login(user.getEmail(), "Nueva2025");
        assertEquals(user.getUserId(), this.<User>result("onLoginResult").getUserId());
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        User user = newUser();
        new LoginService(context, listener(LoginService.LoginServiceCallback.class)).logout();
        assertNotNull(result("onLogoutResult"));
        // The server session has ended; clearing the local user and token as well leaves no stored
        // token for the next request.
        UserManager.getInstance(context).logout();

        // the old token is gone: the server hands out a new one
        new TokenService(context, listener(TokenService.TokenServiceCallback.class)).getToken(user);
        assertNotEquals(user.getToken(), result("onTokenResult"));
    }
}
