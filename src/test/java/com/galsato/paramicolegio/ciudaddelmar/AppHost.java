package com.galsato.paramicolegio.ciudaddelmar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.VerificationMessage;
import com.galsato.paramicolegio.ciudaddelmar.webservices.RegisterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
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
    /** Running services by class name; each service's latest start id. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ServiceController<? extends Service>, Integer> startIds = new HashMap<>();
    private int startId;
    /** The request code of each started intent; who started each activity for a result, with its code. */
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    private final Map<Activity, Activity> starters = new IdentityHashMap<>();
    private final Map<Activity, Integer> requests = new IdentityHashMap<>();
    /** Every activity intent the app started, those outside the app (browser, store, share) too. */
    public final List<Intent> started = new ArrayList<>();

    /** The device's WebView, for every run (robolectric.properties): restoreState(null) restores nothing, where Robolectric's throws. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        protected WebBackForwardList restoreState(Bundle state) {
            return state == null ? null : super.restoreState(state);
        }
    }

    /** The device's media scanner: a camera intent's file Uri is scanned when it starts (targets before 30). */
    public static class MediaScanner extends ContentProvider {
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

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
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        freshProcess();
    }

    /** Each test is a new app process: no local broadcast receivers of an earlier test's screens (a static of the support library). */
    private static void freshProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
                ServiceController<? extends Service> running = services.get(intent.getComponent().getClassName());
                if (running == null) {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                    services.put(intent.getComponent().getClassName(), running);
                }
                running.withIntent(intent).startCommand(0, ++startId);
                startIds.put(running, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // a service stops once it stops itself, by stopSelf() or by stopSelf(id) of its latest start
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> s = i.next();
            int id = shadowOf(s.get()).getStopSelfId();
            if (shadowOf(s.get()).isStoppedBySelf() && (id == 0 || id == startIds.get(s))) {
                i.remove();
                s.destroy();
            }
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(app).getNextStartedActivityForResult()) != null) requestCodes.put(forResult.intent, forResult.requestCode);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) open(intent);
        // a finished activity hands its result to the one that started it for a result, and is destroyed
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity done = c.get();
            if (!done.isFinishing()) continue;
            activities.remove(c);
            Activity starter = starters.remove(done);
            if (starter != null && !starter.isFinishing()) {
                shadowOf(starter).callOnActivityResult(requests.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        started.add(intent);
        if (intent.getComponent() == null) return; // outside the app: a browser, the store, a share
        Activity starter = current();
        Integer request = requestCodes.remove(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : activities) c.get().finish();
        }
        try {
            Activity opened = launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            if (starter != null && request != null && request >= 0) {
                starters.put(opened, starter);
                requests.put(opened, request);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
