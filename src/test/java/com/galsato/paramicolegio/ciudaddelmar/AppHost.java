package com.galsato.paramicolegio.ciudaddelmar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import wsserver.WebServiceServer;

/**
 * Plays the Android host's part for tests and the start: the replacement web-service server at the
 * address of the setting eventelling.base_url, started services run, started activities launched,
 * background work waited for and the main looper idled.
 */
public class AppHost {

    private static WebServiceServer server;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Every activity intent the app started, those outside the app (browser, store, share) too. */
    public final List<Intent> started = new ArrayList<>();

    /** Starts the replacement server once for the whole run, with the data file of the settings. */
    public static synchronized WebServiceServer server() {
        if (server == null) {
            try {
                int port = new URL(EventellingApplication.BASE_URL).getPort();
                server = WebServiceServer.start(port, new File(System.getProperty("eventelling.data", "stubs/wsserver/data.xml")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public AppHost() {
        server();
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity launched last that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i).get();
        }
        return null;
    }

    /** Runs the host until the condition holds or the time is over; answers the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app's background work end (Home's connection check, say) before a test ends. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        runUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) > 10, 30000);
    }

    /** A fresh account of the replacement server, registered and filled in as RegisterActivity does. */
    public User register(String name, String surname, String centers) {
        long n = Math.floorMod(System.nanoTime(), 100000000L);
        String phone = String.valueOf(600000000L + n);
        String email = name.toLowerCase() + n + "@correo.example";
        User[] user = new User[1];
        new RegisterService(RuntimeEnvironment.getApplication(), new RegisterService.RegisterServiceCallback() {
            public void onCountryCodesResult(Map<Integer, CountryCode> codes, int defaultId) { }
            public void onVerificationMessageResult(VerificationMessage message) { }
            public void onUserRegisteredResult(User registered, String message) { user[0] = registered; }
            public void onPrivatePolicyUrlResult(String url) { }
            public void onRegisterServiceError(String error) { throw new AssertionError(error); }
        }).registerUser(name, surname, 1, phone, "", "", email, null, null, false, "", "", centers);
        if (!runUntil(() -> user[0] != null, 15000)) throw new AssertionError("no registration");
        user[0].setName(name);
        user[0].setEmail(email);
        user[0].setPhone(phone);
        user[0].setSurname(surname);
        return user[0];
    }

    /** Ends a test as the app's logout would: background work done, user and chat signed out. */
    public void signOut() {
        settle();
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        if (users.getCurrentUser() != null) users.logout();
        ChatEventellingManager.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    /** Runs the host for the given time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** One round: the main looper, then each started service and activity, as Android would. */
    @SuppressWarnings("unchecked")
    public void step() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        List<Activity> starters = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) starters.add(c.get());
        for (Activity a : starters) {
            while ((intent = shadowOf(a).getNextStartedActivity()) != null) open(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) open(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        started.add(intent);
        if (intent.getComponent() == null) return; // outside the app: a browser, the store, a share
        try {
            launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
