/*
 * Plays Google Cloud Messaging pushes into a signed-in app and checks the posted notification, the
 * Home section its tap opens, and the confirmation the replacement server records. Each push is an
 * ordered RECEIVE broadcast. The app has handled it once a local broadcast with the push action
 * arrives, counted in a shared field. New notifications are found by diffing the notification
 * manager's list before and after a push. Confirmations are read by reflection from the server's
 * user list, matched by the current user's email. setUp signs in and registers the counter before
 * each test, and signOut runs after it.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.fragments.ChatFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.DocsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.EventsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.NewsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.UserFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** GCM pushes: the notification, what tapping it opens, the confirmation to the server, chat pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    AppHost host;
    Application app;
    NotificationManager notifications;
    /**
     * Bumped by the local receiver registered in setUp. push compares it with its value before
     * sending, so each call waits for its own broadcast rather than an earlier one.
     */
    int pushBroadcasts;

    @After
    public void signOut() {
        host.signOut();
    }

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CallTest.signIn(app, host);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { pushBroadcasts++; }
        }, new IntentFilter("com.galsato.paramicolegio.ciudaddelmar.action.notification_push"));
    }

    /** GCM hands a push to the app: an ordered RECEIVE broadcast with the data as String extras. */
    void push(String... keyValues) {
        // Package and category both name the app, so the broadcast goes to this app's receiver for
        // the action.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName());
        // Arguments come as key, value pairs: ("title", "Colegio") puts the extra title=Colegio.
        // An odd count throws on the last key's missing value.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        int before = pushBroadcasts;
        app.sendOrderedBroadcast(intent, null);
        // Fails if the push broadcast does not arrive within 15000 ms.
        assertTrue(host.runUntil(() -> pushBroadcasts > before, 15000));
    }

    /** Plays the push and answers the one notification it posted. */
    Notification pushNotified(String... keyValues) {
        // The push must add exactly one notification not present before; posting none or two fails
        // the count check.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        push(keyValues);
        List<Notification> after = shadowOf(notifications).getAllNotifications();
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    /** Taps the notification and answers the section Home opens on. */
    Fragment tap(Notification notification) throws Exception {
        // Fires the notification's PendingIntent as a tap would. It then waits until Home is
        // current and has placed a fragment in its content frame.
        notification.contentIntent.send();
        assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity
                && ((HomeActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.frmContent) != null, 15000));
        return ((HomeActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.frmContent);
    }

    /** The confirmations the replacement server holds for the current user (it offers no call to read them). */
    @SuppressWarnings("unchecked")
    List<String> confirmed() {
        // The current user's email picks the server's record; a user the server does not hold
        // fails with "no such user".
        String email = UserManager.getInstance(app).getCurrentUser().getEmail();
        for (Object u : (List<Object>) field(AppHost.server(), "users")) {
            if (email.equals(field(u, "email"))) return (List<String>) field(u, "confirmedNotifications");
        }
        throw new AssertionError("no such user");
    }

    /**
     * Reads a field declared on the object's own class by reflection. An inherited or misspelt
     * field ends as IllegalStateException.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void typedPushShowsNotificationOpensItsSectionAndIsConfirmed() throws Exception {
        // Each pair is a message type and the notification text, and case i must open sections[i].
        String[][] cases = {{"1", "Nueva circular"}, {"2", "Nueva cita"}, {"5", "Nuevo documento"}, {"3", "Revise sus datos"}};
        Class<?>[] sections = {NewsFragment.class, EventsFragment.class, DocsFragment.class, UserFragment.class};
        Notification[] shown = new Notification[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Ids N0 to N3 keep each push's confirmation apart from the others.
            shown[i] = pushNotified("messagetype", cases[i][0], "payload", cases[i][1], "notificationId", "N" + i, "title", "Colegio");
            assertEquals(cases[i][1], shadowOf(shown[i]).getContentText().toString());
            // Confirmations are recorded as id:type, so case 1 gives "N1:2".
            String expected = "N" + i + ":" + cases[i][0];
            assertTrue(host.runUntil(() -> confirmed().contains(expected), 15000));
        }
        for (int i = 0; i < cases.length; i++) assertEquals(sections[i], tap(shown[i]).getClass()); // each opens its own section
    }

    @Test
    public void typedPushWithoutIdIsShownAndLaterPushesAreStillConfirmed() {
        pushNotified("messagetype", "1", "payload", "Nueva circular", "title", "Colegio"); // the sender gave no notificationId
        pushNotified("messagetype", "2", "payload", "Nueva cita", "notificationId", "N9", "title", "Colegio");
        assertTrue(host.runUntil(() -> confirmed().contains("N9:2"), 15000));
        // The push without an id is shown but adds no confirmation, so "N9:2" is the only one.
        assertEquals(1, confirmed().size());
    }

    @Test
    public void notificationOpensItsSectionWhenTheCountsCannotBeHad() {
        UserManager users = UserManager.getInstance(app);
        // Replaces the signed-in user with one the school's server does not know, so fetching the
        // counts fails.
        users.logout();
        users.setCurrentUser(new User("CDM-0", 0, "Nadie", "Prueba", "600000000", "nadie@correo.example")); // unknown to the school
        HomeActivity home = host.launch(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.gcm_show", "1")); // as the notification's tap opens it
        // Once the host settles, the failure shows the unexpected-error toast, yet the content
        // frame still holds the news section for type 1.
        host.settle();
        assertEquals(app.getString(R.string.unexpected_error), ShadowToast.getTextOfLatestToast());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frmContent) instanceof NewsFragment);
    }

    @Test
    public void chatPushNotifiesAndAnOpenChatListTakesIt() throws Exception {
        Notification n = pushNotified("message", "Secretaría: ¿Viene mañana?", "dialog_id", "5e0a", "create_notif", "true");
        // A chat push with create_notif posts its notification under id 803.
        assertEquals(n, shadowOf(notifications).getNotification(803));
        assertEquals("Secretaría: ¿Viene mañana?", shadowOf(n).getContentText().toString());
        assertEquals(ChatFragment.class, tap(n).getClass());
        // A second chat push while the chat list is open is taken by it. Notification 803 is gone,
        // and neither chat push recorded a confirmation.
        push("message", "Secretaría: Le esperamos");
        assertEquals(null, shadowOf(notifications).getNotification(803));
        assertTrue(confirmed().isEmpty());
    }
}
