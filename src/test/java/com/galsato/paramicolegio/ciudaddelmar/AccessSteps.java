/*
 * Base class for the access-screen tests. Each test starts logged out and ends with the AppHost's
 * background work settled and the user logged out again. Static helpers fill in and click views by
 * id, read dialogs, and wait through AppHost.runUntil with WAIT as the limit. Others answer
 * permission requests and log in or register an account against the server the AppHost starts.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.LoginActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.*;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A user's steps on the access screens, shared by the access, login and registration tests. */
abstract class AccessSteps {

    /**
     * Limit in milliseconds for each wait on the host.
     */
    static final long WAIT = 15000;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host.
     */
    protected final AppHost host = new AppHost();

    @Before
    public void setUp() {
        loggedOut();
    }

    /** Lets the app's background work end (e.g. Home's connection check) before the next test. */
    @After
    public void tearDown() {
        host.settle();
        loggedOut();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UserManager users() {
        return UserManager.getInstance(app());
    }

    /** No stored user, token, messages nor appointments, as after the app's own logout. */
    static void loggedOut() {
        // A placeholder user makes getCurrentUser non-null, so logout runs at least once even when
        // no user was stored.
        users().setCurrentUser(new User("-", 0, "", "", "", ""));
        while (users().getCurrentUser() != null) users().logout();
    }

    /** A fresh e-mail or phone suffix for this run. */
    static String unique() {
        // Eight digits taken from the clock, e.g. nanoTime 123456789012 gives "56789012".
        return String.format("%08d", System.nanoTime() % 100000000L);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String message(Dialog d) {
        // A null dialog or one without a message view gives "", so this can be called on whatever
        // dialog was shown last.
        TextView tv = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return tv == null ? "" : tv.getText().toString();
    }

    /** Waits for a shown dialog whose message holds the text, and answers it. */
    static Dialog dialog(AppHost host, String text) {
        assertTrue("dialog \"" + text + "\"", host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && message(d).contains(text);
        }, WAIT));
        // Returns the latest dialog, which is the one matched unless another was shown after the
        // check.
        return ShadowDialog.getLatestDialog();
    }

    static boolean noProgressShown() {
        // Looks at every dialog shown in the test, not only the latest.
        return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    static void ok(AppHost host, Dialog d) {
        // button1 is the positive button; the step runs whatever the click started.
        d.findViewById(android.R.id.button1).performClick();
        host.step();
    }

    /** Answers the last permission request as the user does in the system dialog. */
    static void answerPermissions(AppHost host, Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are the granted and denied results.
        for (int i = 0; i < results.length; i++) results[i] = grant ? 0 : -1;
        // Granting also updates the application, so later permission checks see it.
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        host.step();
    }

    static HomeActivity login(AppHost host, String email, String password) {
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.tvAccess);
        // Login has succeeded only once a HomeActivity is the current screen.
        assertTrue("home", host.runUntil(() -> host.current() instanceof HomeActivity, WAIT));
        return (HomeActivity) host.current();
    }

    /** Registers a fresh account on the server, as the registration screens do; answers its password. */
    static String register(AppHost host, String email) {
        String[] password = {null};
        new RegisterService(app(), new RegisterService.RegisterServiceCallback() {
            public void onCountryCodesResult(Map<Integer, CountryCode> codes, int defaultId) { }
            public void onVerificationMessageResult(VerificationMessage message) { }
            public void onUserRegisteredResult(User user, String message) {
                // The password is the text after the last colon, e.g. a message ending in ":
                // abc123" gives "abc123".
                password[0] = message.substring(message.lastIndexOf(':') + 1).trim();
            }
            public void onPrivatePolicyUrlResult(String url) { }
            public void onRegisterServiceError(String error) {
                // Setting a value on error also ends the wait, and the caller gets the error text
                // back.
                password[0] = "error: " + error;
            }
        }).registerUser("Lucía", "Prueba", 1, "7" + unique(), "", "", email, "", "", false, "0", "", "");
        assertTrue(host.runUntil(() -> password[0] != null, WAIT));
        // Clears the token that registration stores, so the next login starts without one.
        users().setToken(null);
        return password[0];
    }
}
