package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.galsato.paramicolegio.ciudaddelmar.activities.AccessActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.SplashActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The start from the launcher, as a user's tap opens the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @After
    public void logout() {
        host.settle();
        if (UserManager.getInstance(context).getCurrentUser() != null) UserManager.getInstance(context).logout();
    }

    @Test
    public void freshInstallGoesFromSplashToTheAccessScreen() {
        logout();
        host.launch(SplashActivity.class, launcher());

        assertTrue(host.runUntil(() -> host.current() instanceof AccessActivity, 15000));
    }

    @Test
    public void storedUserGoesToHomeOnTheSectionWithMostPendingItems() {
        final User[] registered = new User[1];
        new RegisterService(context, new RegisterService.RegisterServiceCallback() {
            public void onCountryCodesResult(Map<Integer, CountryCode> countryCodes, int defaultPhonePrefixId) { }
            public void onVerificationMessageResult(VerificationMessage message) { }
            public void onUserRegisteredResult(User currentUser, String message) { registered[0] = currentUser; }
            public void onPrivatePolicyUrlResult(String privatePolicyUrl) { }
            public void onRegisterServiceError(String errorMsg) { }
        }).registerUser("Luis", "Martín", 1, "611" + (System.nanoTime() % 1000000), "", "",
                "luis" + System.nanoTime() + "@correo.example", null, null, true, "", "", "CDM-INF,CDM-PRI,CDM-ESO");
        assertTrue(host.runUntil(() -> registered[0] != null, 15000));
        UserManager.getInstance(context).setCurrentUser(registered[0]);

        host.launch(SplashActivity.class, launcher());
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
        host.run(2000);

        HomeActivity home = (HomeActivity) host.current();
        ListView menu = (ListView) home.findViewById(R.id.listMenu);
        assertEquals(2, menu.getCheckedItemPosition());
        assertEquals(context.getString(R.string.events), home.getSupportActionBar().getTitle());
    }
}
