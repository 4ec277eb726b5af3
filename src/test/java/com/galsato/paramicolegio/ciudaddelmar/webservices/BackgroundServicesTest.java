/*
 * Starts the app's background services by Intent under Robolectric and lets host.runUntil drive
 * the host, for up to 15 seconds, until an effect can be seen. Depending on the test, that effect
 * is a broadcast caught by a registered receiver, a value stored in UserManager, or state that
 * only the server keeps, read through serverState. Each test registers a fresh account first, so
 * the services have a current user to act for.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.services.CheckConnectionService;
import com.galsato.paramicolegio.ciudaddelmar.services.ConfirmNotificationIntentService;
import com.galsato.paramicolegio.ciudaddelmar.services.GCMGetRegisterId;
import com.galsato.paramicolegio.ciudaddelmar.services.GetTokenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The background services, started as the app starts them and run by the host. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest extends ServiceTestBase {

    /**
     * Prefix of the extra keys that the services read and write; the key name is appended, e.g.
     * EXTRA + "got_token".
     */
    private static final String EXTRA = "com.galsato.paramicolegio.ciudaddelmar.extra..";

    @Test
    public void getTokenServiceStoresATokenForTheStoredUser() {
        User user = newUser();
        UserManager users = UserManager.getInstance(context);
        // Clearing the token first means that any token stored afterwards can only have come from
        // the service.
        users.setToken(null);
        List<Boolean> got = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The flag defaults to false, so a broadcast without it counts as a failure
                // instead of being mistaken for success.
                got.add(intent.getBooleanExtra(EXTRA + "got_token", false));
            }
        }, new IntentFilter("com.galsato.paramicolegio.ciudaddelmar.action.get_token"));
        context.startService(new Intent(context, GetTokenService.class));
        // got is filled when the broadcast is delivered while the host runs; once it is non-empty,
        // the service has reported.
        assertTrue(host.runUntil(() -> !got.isEmpty(), 15000));
        assertEquals(true, got.get(0));
        assertEquals(user.getToken(), users.getToken());
    }

    @Test
    public void gcmRegistrationStoresTheNewIdAndSendsIt() {
        UserManager users = UserManager.getInstance(context);
        String old = "old-" + unique();
        // The old id is set before registering, so newUser sends it to the server, as the next
        // assert confirms.
        users.setGCMRegId(old);
        User user = newUser();
        assertEquals(old, serverState(user.getEmail(), "pushId"));

        context.startService(new Intent(context, GCMGetRegisterId.class));
        // Both conditions must hold together: the id has changed locally, and the server holds
        // that same new value.
        assertTrue(host.runUntil(() -> !users.getGCMRegId().equals(old)
                && users.getGCMRegId().equals(serverState(user.getEmail(), "pushId")), 15000));
    }

    @Test
    public void confirmNotificationServiceConfirmsThePush() {
        User user = newUser();
        String id = "N-" + unique();
        context.startService(new Intent(context, ConfirmNotificationIntentService.class)
                .putExtra(EXTRA + "notification_id", id).putExtra(EXTRA + "messagetype", "1"));
        // The server keeps confirmations as "id:type" entries, and exactly one entry is expected;
        // serverState copies lists, so toString reads a snapshot.
        assertTrue(host.runUntil(() -> serverState(user.getEmail(), "confirmedNotifications").toString().equals("[" + id + ":1]"), 15000));
    }

    @Test
    public void checkConnectionServiceReportsTheFailingPort() {
        User user = newUser();
        context.startService(new Intent(context, CheckConnectionService.class));
        // With a null e-mail, serverState reads a field of the server itself, here the port it
        // keeps closed.
        String closed = String.valueOf(serverState(null, "closedPort"));
        // Passes once the account's unreachablePorts holds exactly the text of that port.
        assertTrue(host.runUntil(() -> closed.equals(serverState(user.getEmail(), "unreachablePorts")), 15000));
    }
}
