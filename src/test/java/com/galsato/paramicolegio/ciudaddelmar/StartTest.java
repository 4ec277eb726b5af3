/*
 * Starts the app with the package manager's launch intent, as a launcher tap would. Each test sets
 * up the stored user state, launches or builds SplashActivity, then polls up to 15000 ms for the
 * activity that should follow. The @After method signs out through AppHost, so a user stored by
 * one test does not decide where the next test's start leads.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galsato.paramicolegio.ciudaddelmar.activities.AccessActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The start from the launcher, as a user's tap opens the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    private Intent launcher() {
        // Uses the same launch intent the system gives the launcher for this package.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @After
    public void signOut() {
        host.signOut();
    }

    @Test
    public void freshInstallGoesFromSplashToTheAccessScreen() {
        // Logs out only when a user is stored, so the start behaves as on a fresh install.
        if (UserManager.getInstance(context).getCurrentUser() != null) UserManager.getInstance(context).logout();
        host.launch(SplashActivity.class, launcher());

        assertTrue(host.runUntil(() -> host.current() instanceof AccessActivity, 15000));
    }

    @Test
    public void homePressedDuringTheSplashAndBackStillLeadsToTheAccessScreen() {
        if (UserManager.getInstance(context).getCurrentUser() != null) UserManager.getInstance(context).logout();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // One step lets the token request answer before the Home press is simulated.
        host.step(); // the token service answers
        // Pause, save state and stop reproduce leaving with Home. Restart and resume reproduce
        // coming back, and the splash must still route on.
        splash.pause().saveInstanceState(new Bundle()).stop(); // Home
        splash.restart().resume(); // back to the app

        assertTrue(host.runUntil(() -> host.current() instanceof AccessActivity, 15000));
    }

    @Test
    public void storedUserGoesToHomeOnTheSectionWithMostPendingItems() {
        // The user belongs to three centres, so pending counts come from all of them.
        UserManager.getInstance(context).setCurrentUser(host.register("Luis", "Martín", "CDM-INF,CDM-PRI,CDM-ESO"));

        host.launch(SplashActivity.class, launcher());
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
        // Extra time lets HomeActivity pick its section after the pending counts arrive.
        host.run(2000);

        HomeActivity home = (HomeActivity) host.current();
        ListView menu = (ListView) home.findViewById(R.id.listMenu);
        // Position 2, titled events, is expected to be the section with the most pending items for
        // this user.
        assertEquals(2, menu.getCheckedItemPosition());
        assertEquals(context.getString(R.string.events), home.getSupportActionBar().getTitle());
    }
}
