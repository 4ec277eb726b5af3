/*
 * Runs start-up and access-screen scenarios through AppHost and the inherited AccessSteps helpers.
 * Each test launches an activity, answers any dialog by its message text, then polls host.runUntil
 * until the expected screen or state appears within WAIT. Two reflection helpers reach into
 * private fields. One opens the preferences file through UserManager's own context, so
 * older-install data can be seeded. The other edits the server's root element, so the server
 * publishes a different app version. That edit is undone in a finally block because the element
 * belongs to the server object from AppHost.server(), not to this test.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static com.galsato.paramicolegio.ciudaddelmar.AccessSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galsato.paramicolegio.ciudaddelmar.activities.*;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.docs.DocumentsTest;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import wsserver.WebServiceServer;

/** Start-up when no token can be had, migration of an older install, and the access screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAccessJobsTest extends AccessSteps {

    @Test
    public void tokenThatCannotBeHadLeadsThroughTheWarningToAccess() {
        // The user set here is expected to get no token from the server. The splash should then
        // show the do_login_again dialog and, once it is confirmed, end on AccessActivity.
        users().setCurrentUser(new User("CDM-0", 1, "Nadie", "Prueba", "600000000", "nadie@correo.example"));

        host.launch(SplashActivity.class, new Intent());
        ok(host, dialog(host, app().getString(R.string.do_login_again)));

        assertTrue(host.runUntil(() -> host.current() instanceof AccessActivity, WAIT));
        // The failed attempt must leave no token stored.
        assertNull(users().getToken());
    }

    @Test
    public void olderInstallLogsInSilentlyAndDropsTheOldEntry() throws Exception {
        SharedPreferences old = oldAppPreferences();
        // Seeds the three keys the older app kept. commit() writes synchronously, so the values
        // are on disk before the splash reads them.
        old.edit().putBoolean("isUserLoggedIn", true).putString("userEmailAddress", "ana.garcia@correo.example")
                .putString("userPassword", "Marina2024").commit();

        host.launch(SplashActivity.class, new Intent());
        // Waiting for stored messages as well as HomeActivity makes sure the silent login has
        // finished a sync before the user is checked.
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity
                && !DAOFactory.getDAOFactory(app()).getMessageDAO().getAllMessages().isEmpty(), WAIT));

        assertEquals("ana.garcia@correo.example", users().getCurrentUser().getEmail());
        assertNull(users().getOldVersionUser());
        // Reading back the default "" shows the old e-mail entry was removed or emptied by the
        // migration.
        assertEquals("", old.getString("userEmailAddress", ""));
    }

    @Test
    public void accessOffersTheUpdateAndRotatesTheSponsors() throws Exception {
        Element data = serverData();
        // Raises the published version from 806, the value the finally block restores, to 807 so
        // the access screen offers the update.
        data.setAttribute("latestAppVersion", "807");
        AccessActivity access;
        try {
            access = host.launch(AccessActivity.class, new Intent());
            ok(host, dialog(host, app().getString(R.string.new_update_text)));
        } finally {
            // Restored even when the launch or dialog lookup throws, so later tests see the server
            // publish 806 again.
            data.setAttribute("latestAppVersion", "806");
        }
        assertTrue(host.runUntil(AccessSteps::noProgressShown, WAIT));
        // host.started keeps each started intent in order. Confirming the dialog should have added
        // a VIEW intent on the store address.
        Intent store = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.eventelling_google_play_url), store.getDataString());

        // The first sponsor shown links to pages/ampa.html. The click's activity start is only
        // recorded after host.step().
        access.findViewById(R.id.ivSponsor).performClick();
        host.step();
        assertTrue(host.started.get(host.started.size() - 1).getDataString().endsWith("pages/ampa.html"));

        // Moving the main looper clock on by 5000 ms lets the sponsor rotation fire, so the same
        // image now links to pages/comedor.html.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        access.findViewById(R.id.ivSponsor).performClick();
        host.step();
        assertTrue(host.started.get(host.started.size() - 1).getDataString().endsWith("pages/comedor.html"));
    }

    @Test
    public void accessTurnedBeforeTheServerAnswersAsksAgainAndShowsTheSponsors() {
        CountDownLatch busy = DocumentsTest.busy(); // the answers come after the turn
        // setup() followed by recreate() rotates the screen while busy() still holds the server
        // answers back. The latch is released only afterwards.
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class, new Intent()).setup().recreate().get();
        busy.countDown();
        assertTrue(host.runUntil(AccessSteps::noProgressShown, WAIT));
        access.findViewById(R.id.ivSponsor).performClick();
        host.step();
        assertTrue(host.started.get(host.started.size() - 1).getDataString().endsWith("pages/ampa.html"));
    }

    /** The "preferences" file the older app wrote, as UserManager's own context opens it. */
    private static SharedPreferences oldAppPreferences() throws Exception {
        // Reflection on the private field named "context". A rename of that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field context = UserManager.class.getDeclaredField("context");
        context.setAccessible(true);
        return ((Context) context.get(users())).getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The replacement server's data, so that it can publish a newer app version for one test. */
    static Element serverData() throws Exception {
        // The Element returned is the live object the server reads. Attribute changes made by a
        // test take effect on the next request without restarting anything.
        Field root = WebServiceServer.class.getDeclaredField("root");
        root.setAccessible(true);
        return (Element) root.get(AppHost.server());
    }
}
