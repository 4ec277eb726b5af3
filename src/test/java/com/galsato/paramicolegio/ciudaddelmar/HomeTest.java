/*
 * Drives HomeActivity through Robolectric, with an AppHost that launches activities, runs queued
 * work and plays the server (registration, base URL, stored answers). Each test stores a fresh
 * account through freshUser and store, which first log out any earlier one. It then opens Home as
 * after login (GET_RESOURCES set) or as a plain start, and waits with until, which fails unless
 * host.runUntil meets the condition within its 15000 limit. Helpers read the screen as a user
 * would: drawer rows and their counts, list rows after a layout pass, dialogs by message text.
 * Server state is read back by calling ResourcesService with proxy callbacks. After each test,
 * cleanUp drains the app's AsyncTasks and drops the account, chat session and documents.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.galsato.paramicolegio.ciudaddelmar.activities.*;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.fragments.*;
import com.galsato.paramicolegio.ciudaddelmar.model.*;
import com.galsato.paramicolegio.ciudaddelmar.webservices.*;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBLocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Home area as a user runs it: the section chosen at start, the drawer, web pages, news, events, the user screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest {

    /**
     * GET_RESOURCES is the extra Home reads to fetch everything; the titles are subjects the
     * server holds for the centres used below.
     */
    private static final String GET_RESOURCES = "com.galsato.paramicolegio.ciudaddelmar.extra.get_resources",
            WELCOME = "Bienvenidos al nuevo curso", TRIP = "Excursión al puerto", TUTORING = "Tutoría de 3º de Primaria",
            HOLIDAY = "Fiesta del Pilar: no lectivo", ROBOTICS = "Taller de robótica", MEETING = "Reunión de Infantil";

    /**
     * JUnit builds a new test instance per test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** The device's calendar: one calendar (_ID, NAME); inserted events and reminders are kept. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the provider instance received; it outlives tests and
         * is cleared before use.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Selection and sort are ignored: one calendar row always comes back, so the projection
         * must have exactly two columns or addRow throws.
         */
        public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            MatrixCursor calendars = new MatrixCursor(projection);
            calendars.addRow(new Object[]{1, "Familia"});
            return calendars;
        }
        /**
         * The new row's id is the list size, so the first insert gets id 1 and the second id 2.
         */
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Once the app's queued work is over, no account or documents stay stored. */
    @After
    public void cleanUp() {
        // Under the default serial executor, a no-op task finishes only after the tasks queued
        // before it. Repeating lets work queued by the tasks that just finished run as well.
        for (int i = 0; i < 4; i++) {
            // A one-element array so the anonymous task can set the flag the wait reads.
            boolean[] done = new boolean[1];
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) { return null; }
                protected void onPostExecute(Void none) { done[0] = true; }
            }.execute();
            // The runUntil result is ignored here, so cleanup goes on even if a round times out.
            host.runUntil(() -> done[0], 15000);
        }
        forget();
        // Documents are deleted separately from the account cleared by forget.
        DAOFactory.getDAOFactory(app()).getDocumentDAO().deleteAllDocuments();
    }

    @Test
    public void afterLoginEverythingIsStoredAndTheBusiestSectionShows() {
        freshUser("CDM-INF"); // 3 messages, 2 appointments
        HomeActivity home = home(true);
        DAOFactory dao = DAOFactory.getDAOFactory(home);
        assertEquals(3, dao.getMessageDAO().getAllMessages().size());
        assertEquals(2, dao.getAppointmentDAO().getAllAppointments().size());
        // With more messages than appointments, News is chosen and its row (1) is checked.
        assertTrue(shown(home) instanceof NewsFragment);
        assertEquals(1, menu(home).getCheckedItemPosition());
        assertEquals(home.getString(R.string.news), home.getSupportActionBar().getTitle());
    }

    @Test
    public void plainStartOpensTheDrawerAndTheServersCountsChooseTheSection() {
        freshUser("CDM-PRI"); // 2 messages, 3 appointments, 3 documents
        HomeActivity home = home(false);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.START));
        // No dialog with the update text is expected at start.
        assertNull(showing(home.getString(R.string.new_update_text))); // up to date
        // Events and documents both have 3, and Events wins the tie.
        assertTrue(shown(home) instanceof EventsFragment); // a tie with documents
        assertEquals(2, menu(home).getCheckedItemPosition());
        assertEquals(home.getString(R.string.events), home.getSupportActionBar().getTitle());
        // Row 0 shows 8, the sum of 2 messages, 3 appointments and 3 documents; rows 1 to 3 show
        // each section, and the chat row shows nothing.
        assertEquals(asList("8", "2", "3", "3", ""), asList(count(home, 0), count(home, 1), count(home, 2), count(home, 3), count(home, 4)));
    }

    @Test
    public void drawerRowsOpenTheirSectionsAndShutdownAsksBeforeClosing() {
        // An empty string subscribes the account to no centre.
        freshUser("");
        HomeActivity home = home(true);
        // Rows 0 to 6 each open a BaseFragment whose title becomes the action bar title; row 7 is
        // the exit entry, which needs the dialog confirmed before Home finishes.
        for (int row = 0; row < 7; row++) assertEquals(((BaseFragment) open(home, row)).getTitle(), home.getSupportActionBar().getTitle());
        menu(home).performItemClick(null, 7, 7);
        ok(home.getString(R.string.exite_dialog_text));
        until(home::isFinishing);
    }

    @Test
    public void backGoesBackInThePageThenOpensTheDrawerThenLeaves() {
        freshUser("");
        HomeActivity home = home(true);
        WebView page = web(open(home, 0));
        // The shadow WebView records no history on its own, so each loaded URL is pushed by hand:
        // the first page, then the one loaded for the same-view link.
        ShadowWebView web = shadowOf(page); // the device's WebView keeps a history
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(page, "https://ws.service.example/x?target=_self");
        web.pushEntryToHistory(web.getLastLoadedUrl());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawerLayout);

        // The first back only goes back in the page and leaves the drawer shut.
        home.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        home.onBackPressed();
        // frame always returns true, so only an open drawer ends the wait; each check advances 16
        // ms and draws, which moves the drawer.
        until(() -> frame(home) && drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());
        // With the drawer open, the third back finishes Home.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeAndDonatePagesLoadWithTheUserIdReloadAndTakeAPickedFile() throws Exception {
        User user = freshUser("");
        HomeActivity home = home(true);
        WebView page = web(open(home, 0));
        // The home page carries the stored user's id in its query.
        assertEquals("https://ws.service.example/AppMobile/Home.aspx?userId=" + user.getUserId(), shadowOf(page).getLastLoadedUrl());
        // The update icon in the action bar's custom view reloads the shown page.
        home.getSupportActionBar().getCustomView().findViewById(R.id.ivUpdate).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // A real file in the cache directory, returned as the picker's result.
        Uri file = Uri.fromFile(File.createTempFile("autorizacion", ".pdf", app().getCacheDir()));
        Uri[][] given = new Uri[1][];
        // The chooser callback stores the Uris it is handed. The result sent to the started picker
        // activity must come back through it, with the picked file first.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> given[0] = uris, null);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, given[0][0]);

        // Row 6 loads the donation page with the same user id.
        WebView donate = web(open(home, 6));
        assertEquals("https://ws.service.example/AppMobile/Donate.aspx?userId=" + user.getUserId(), shadowOf(donate).getLastLoadedUrl());
    }

    @Test
    public void theChatCountFollowsWhenChatsAreLoaded() {
        // The local chat server is reset before and after, since its state outlives the test.
        QBLocalServer.reset(); // as the data file has it
        try {
            Object[] ana = new Object[1];
            // The proxy keeps the User passed to onLoginResult; store makes it the only account.
            new LoginService(app(), keep(LoginService.LoginServiceCallback.class, "onLoginResult", ana))
                    .login("ana.garcia@correo.example", "Marina2024");
            store((User) await(ana));
            HomeActivity home = home(false);
            until(() -> ChatEventellingManager.getInstance(home).isReady());
            // Chat row 4 shows no count while nothing is unread.
            assertEquals("", count(home, 4));

            QBChatMessage message = new QBChatMessage(); // the office writes to Ana
            message.setBody("Recuerde traer la autorización firmada");
            message.setProperty("save_to_history", "1");
            // A message saved to history is sent to the user's chat; the count only changes once
            // row 4 reloads the chats.
            QBLocalServer.get().sendMessage(101, "5e0a00000000000000000002", message);
            open(home, 4); // which loads the chats again
            until(() -> "1".equals(count(home, 4)));
        } finally {
            // cleanUp drains queued work and logs chat out before the server reset; @After runs it
            // once more.
            cleanUp();
            QBLocalServer.reset();
        }
    }

    @Test
    public void newsListsSearchesOpensAMessageAndDeletesAnother() {
        freshUser("CDM-INF");
        // Nothing is stored with a plain start, so the News list must come from the server.
        HomeActivity home = home(false); // nothing stored yet
        open(home, 1);
        until(() -> rows(home).equals(asList(MEETING, TRIP, WELCOME))); // newest first
        assertEquals("3", count(home, 1));
        search(home, "PUERTO");
        assertEquals(singletonList(TRIP), rows(home));
        search(home, "lunes 8"); // in the body only
        assertEquals(singletonList(WELCOME), rows(home));
        // Clearing the search brings back the full list, needed before tapping by title.
        search(home, "");

        tap(home, TRIP);
        NewsActivity news = screen(NewsActivity.class);
        String url = AppHost.server().getBaseUrl() + "pages/excursion.html";
        until(() -> url.equals(shadowOf((WebView) news.findViewById(R.id.wvContent)).getLastLoadedUrl()));
        // Opening the message marked it read on the server: 3 pending became 2.
        assertEquals(2, serverPending().getMessages());
        shadowOf(news).clickMenuItem(R.id.action_share);
        // The share goes through a chooser; the wrapped intent's text holds the subject and part
        // of the body.
        String text = ((Intent) shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(TRIP) && text.contains("visitarán el puerto"));
        back(home, news);
        // After the detail closes, the list re-sorts with unread messages first and the read one
        // last; the drawer count drops from 3 to 2.
        assertEquals(asList(MEETING, WELCOME, TRIP), rows(home)); // unread first
        assertEquals("2", count(home, 1));

        delete(home, WELCOME);
        // The deleted message was unread, so the server's pending count goes from 2 to 1.
        until(() -> rows(home).size() == 2);
        assertEquals(asList(MEETING, TRIP), rows(home)); // still sorted
        assertEquals(1, serverPending().getMessages());
    }

    @Test
    public void eventsListSearchOpenWithTabsRejectAndDelete() {
        freshUser("CDM-PRI");
        // A plain start chooses Events for these centres (see the test above), so its list shows
        // at once.
        HomeActivity home = home(false); // nothing stored; events shown
        until(() -> rows(home).equals(asList(HOLIDAY, ROBOTICS, TUTORING))); // latest first
        // Upper case with an accent still matches the lower-case title.
        search(home, "ROBÓTICA");
        assertEquals(singletonList(ROBOTICS), rows(home));
        search(home, "");
        assertEquals("3", count(home, 2));

        tap(home, TUTORING);
        EventActivity event = screen(EventActivity.class);
        // The event screen has three tabs; the third loads the map page from the server.
        assertEquals(3, event.getSupportActionBar().getTabCount());
        event.getSupportActionBar().getTabAt(2).select();
        WebView map = (WebView) page(event, 2).findViewById(R.id.wvContent);
        assertEquals(AppHost.server().getBaseUrl() + "pages/mapa.html", shadowOf(map).getLastLoadedUrl());
        // Opening the event marked it read on the server: 3 pending became 2.
        assertEquals(2, serverPending().getAppointments());
        // Rejecting updates the status text and stores "false" as the server's answer.
        page(event, 0).findViewById(R.id.tvReject).performClick();
        until(() -> event.getString(R.string.event_rejected).equals(text(page(event, 0), R.id.tvStatus)));
        assertEquals("false", serverAnswer(TUTORING));
        back(home, event);
        assertEquals("2", count(home, 2));

        // The deleted event was unread, so the server's pending count goes from 2 to 1.
        delete(home, HOLIDAY);
        until(() -> rows(home).size() == 2);
        assertEquals(asList(ROBOTICS, TUTORING), rows(home)); // still sorted
        assertEquals(1, serverPending().getAppointments());
    }

    @Test
    public void eventsListTakesAStartSentWithoutSeconds() {
        freshUser("CDM-PRI");
        // Start and end lack seconds; the event must still be parsed and listed. Its place last
        // means it sorts as the earliest.
        DAOFactory.getDAOFactory(app()).getAppointmentDAO().insertAppointment(singletonList(new Appointment("2025-10-20T09:30",
                "2025-10-20T10:30", "", "", "", 0, false, 90, "", "", false, "Jornada de puertas abiertas", "", "", "", "")));
        HomeActivity home = home(false);
        until(() -> rows(home).equals(asList(HOLIDAY, ROBOTICS, TUTORING, "Jornada de puertas abiertas")));
    }

    @Test
    public void acceptingAsksForTheCalendarThenStoresTheAnswerAndAddsTheEvent() {
        // The fake calendar serves the calendar authority; its static rows are cleared since an
        // earlier test may have filled them.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        DeviceCalendar.rows.clear();
        freshUser("");
        tap(home(true), TUTORING);
        EventActivity event = screen(EventActivity.class);
        String advice = event.getString(R.string.event_to_calendar_advise);

        page(event, 0).findViewById(R.id.tvAccept).performClick(); // the mistake: calendar refused
        // Without the calendar permission, Accept asks for WRITE_CALENDAR first.
        String[] asked = shadowOf(event).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked[0]);
        // The refusal is delivered by hand; then no advice dialog shows and the server's answer
        // stays empty.
        event.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(showing(advice));
        assertEquals("", serverAnswer(TUTORING));

        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // With the permission granted, Accept shows the advice, then the confirmation, and sets
        // the accepted status.
        page(event, 0).findViewById(R.id.tvAccept).performClick();
        ok(advice);
        dialog(event.getString(R.string.event_confirmed));
        assertEquals(event.getString(R.string.event_accepted), text(page(event, 0), R.id.tvStatus));
        // Two rows reach the calendar in order: the event with the subject as title, then a
        // reminder of 60 minutes.
        assertEquals(TUTORING, DeviceCalendar.rows.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(60, (int) DeviceCalendar.rows.get(1).getAsInteger(CalendarContract.Reminders.MINUTES));
        assertEquals("true", serverAnswer(TUTORING));
    }

    @Test
    public void userScreenShowsTheAccountRotatesTheSponsorsAndSharesTheApp() {
        User user = freshUser("");
        HomeActivity home = home(true);
        View screen = open(home, 5).getView();
        // The user screen shows the first name, the phone and the email of the stored account.
        assertEquals(asList("Marta", user.getPhone(), user.getEmail()),
                asList(text(screen, R.id.tvUsername), text(screen, R.id.tvPhone), text(screen, R.id.tvEmail)));
        String sponsors = AppHost.server().getBaseUrl() + "pages/";
        assertEquals(sponsors + "ampa.html", tapBanner(home, screen));
        // After 5000 ms the banner has moved on to the next sponsor, whose page opens instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(sponsors + "comedor.html", tapBanner(home, screen));

        screen.findViewById(R.id.tvShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share offers a chooser wrapping the app's share text resource.
        assertEquals(home.getString(R.string.share_app_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void userScreenTurnedBeforeTheSponsorsCameAsksForThemAgain() {
        // Even after a turn, the banner leads to a sponsor page served by the server.
        assertTrue(bannerAfterATurn().contains("/pages/")); // a sponsor's page from the server
    }

    @Test
    public void withNoSponsorsTheDefaultBannerOpensTheSchoolsSite() {
        // The server's XML root is read by reflection and its sponsors element removed; finally
        // puts it back for later tests.
        Element school = (Element) PushTest.field(AppHost.server(), "root");
        Node sponsors = school.getElementsByTagName("sponsors").item(0);
        school.removeChild(sponsors); // the school offers none
        try {
            // With no sponsors, the banner falls back to the school site string.
            assertEquals(app().getString(R.string.url_client_2), bannerAfterATurn());
            // The reply to the request made before the turn also arrives and is let through before
            // the sponsors return.
            host.settle(); // the answer to the screen before the turn comes too
        } finally {
            school.appendChild(sponsors);
        }
    }

    /** Where the user screen's banner leads, the phone turned before the sponsors arrive. */
    private String bannerAfterATurn() {
        freshUser("");
        // Built through a controller so the activity can be recreated as on a turn.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app(), HomeActivity.class).putExtra(GET_RESOURCES, true)).setup();
        until(() -> shown(controller.get()) != null);
        menu(controller.get()).performItemClick(null, 5, 5);
        // The user screen is opened, then recreated at once, before its sponsors can arrive.
        controller.recreate();
        // recreate gives a new activity instance, so it is fetched again from the controller.
        HomeActivity home = controller.get();
        until(() -> shown(home) instanceof UserFragment);
        return tapBanner(home, shown(home).getView());
    }

    @Test
    public void userScreenUpdatesTheCentresThroughThePicker() {
        freshUser("CDM-INF");
        HomeActivity home = home(true);
        View screen = open(home, 5).getView();
        assertEquals(home.getString(R.string.logout_user_text), text(screen, R.id.tvLogout));
        ListView centres = picker(screen);
        // The first centre, the account's own, is the only one ticked.
        assertEquals(asList(true, false, false), ticks(centres)); // the user's centre: Infantil
        centres.performItemClick(null, 2, 2);
        host.current().findViewById(R.id.tvNext).performClick();
        // Update returns to Home; the wait also covers every dialog closing, so the picker reopens
        // on the server's new state.
        until(() -> host.current() == home && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(asList(true, false, true), ticks(picker(screen))); // as the server now has them
    }

    @Test
    public void logoutAsksTellsTheServerClearsTheDataAndShowsTheAccessScreen() {
        freshUser("");
        HomeActivity home = home(true);
        View screen = open(home, 5).getView();
        // Waits for the sponsor image, then clicks the banner; the started intent is taken off the
        // queue.
        tapBanner(home, screen);
        picker(screen); // no centre ticked: Update leads to the logout question
        host.current().findViewById(R.id.tvNext).performClick();
        ok(home.getString(R.string.logout_dialog_text));
        String closed = "Se ha cerrado la sesión en este dispositivo."; // the server's answer
        // The server's reply is shown as a dialog, by which time the account and its stored data
        // are gone.
        dialog(closed);
        assertNull(UserManager.getInstance(app()).getCurrentUser());
        assertNull(UserManager.getInstance(app()).getToken());
        DAOFactory dao = DAOFactory.getDAOFactory(app());
        assertTrue(dao.getMessageDAO().getAllMessages().isEmpty() && dao.getAppointmentDAO().getAllAppointments().isEmpty());
        // The instance is kept to show that logout replaces it.
        ChatEventellingManager chat = ChatEventellingManager.getInstance(app());
        ok(closed);
        until(() -> host.current() instanceof AccessActivity);
        // The access screen starts in a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started(AccessActivity.class).getFlags());
        assertNotSame(chat, ChatEventellingManager.getInstance(app())); // chat session dropped
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private void until(BooleanSupplier condition) {
        // Fails the test when the condition is not met within the limit.
        assertTrue(host.runUntil(condition, 15000));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A service callback keeping the first argument of the named method. */
    @SuppressWarnings("unchecked")
    private static <T> T keep(Class<T> type, String method, Object[] into) {
        // A dynamic proxy for a callback interface: calls to the named method keep their first
        // argument. hashCode gives 0 and equals compares identity; every other call returns null,
        // so a method with another primitive return would throw.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) into[0] = args[0];
            return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? proxy == args[0] : null;
        });
    }

    /**
     * Waits until a callback delivered a value; a callback delivering null never ends the wait.
     */
    private Object await(Object[] kept) {
        until(() -> kept[0] != null);
        return kept[0];
    }

    /** A new account subscribed to the given centres, stored as registration does. */
    private User freshUser(String centers) {
        // The host registers the account with the given centre codes; an empty string gives none.
        return store(host.register("Marta", "Ruiz", centers));
    }

    /** The only stored account, as on a fresh install: the previous one goes as logout clears it. */
    private static User store(User user) {
        // Logout of the previous account also clears its stored messages and appointments.
        forget();
        UserManager.getInstance(app()).setCurrentUser(user);
        UserManager.getInstance(app()).setToken(user.getToken());
        return user;
    }

    private static void forget() {
        UserManager users = UserManager.getInstance(app());
        // Logout is called only when an account is stored; pending items and the chat session are
        // reset either way.
        if (users.getCurrentUser() != null) users.logout();
        users.setPendingItems(null);
        ChatEventellingManager.getInstance(app()).logout();
    }

    /** Home opened by login (fetch everything) or by a plain start, once a section shows. */
    private HomeActivity home(boolean getResources) {
        Intent intent = new Intent(app(), HomeActivity.class);
        if (getResources) intent.putExtra(GET_RESOURCES, true);
        // The wait ends once a section fragment has a view.
        HomeActivity home = host.launch(HomeActivity.class, intent);
        until(() -> shown(home) != null);
        return home;
    }

    private static Fragment shown(HomeActivity home) {
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.frmContent);
        // A fragment counts only once its view exists, so callers can read the section's widgets.
        return f != null && f.getView() != null ? f : null;
    }

    private static WebView web(Fragment page) {
        return (WebView) page.getView().findViewById(R.id.wvContent);
    }

    private static ListView menu(HomeActivity home) {
        return (ListView) home.findViewById(R.id.listMenu);
    }

    private Fragment open(HomeActivity home, int row) {
        menu(home).performItemClick(null, row, row);
        // The drawer adapter's items are the section fragments, so the wait ends when that row's
        // own fragment shows.
        until(() -> shown(home) == menu(home).getAdapter().getItem(row));
        return shown(home);
    }

    private <T extends Activity> T screen(Class<T> cls) {
        // The helper waits until the host's current activity has the given class.
        until(() -> cls.isInstance(host.current()));
        return cls.cast(host.current());
    }

    private Intent started(Class<?> cls) {
        // The first started intent aimed at the class, or null when none was.
        for (Intent i : host.started) if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** The device's layout pass. */
    private static void layout(Activity activity) {
        // Measures and lays out the window at its current size, so list children exist after data
        // changes.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), screen.getBottom());
    }

    /** A frame of the device: 16 ms pass and the screen is drawn (the drawer slides while drawn). */
    private static boolean frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The pending count a drawer row shows ("" when none). */
    private static String count(HomeActivity home, int row) {
        layout(home);
        // Child views are indexed from the first visible row, so a row scrolled out of view has no
        // child here.
        TextView pending = (TextView) menu(home).getChildAt(row - menu(home).getFirstVisiblePosition()).findViewById(R.id.tvPending);
        return pending.getVisibility() == View.VISIBLE ? pending.getText().toString() : "";
    }

    private static Dialog showing(String message) {
        // Any dialog shown so far that still shows with that exact message; null when none does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.contentEquals(text.getText())) return d;
        }
        return null;
    }

    private void dialog(String message) {
        until(() -> showing(message) != null);
    }

    private void ok(String message) {
        dialog(message);
        ((AlertDialog) showing(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static ListView list(HomeActivity home) {
        return (ListView) shown(home).getView().findViewById(R.id.listResources);
    }

    private static List<String> rows(HomeActivity home) {
        layout(home);
        List<String> titles = new ArrayList<>();
        // Only rows laid out on the screen size set in @Config are read.
        for (int i = 0; i < list(home).getChildCount(); i++) titles.add(text(list(home).getChildAt(i), R.id.tvTitle));
        return titles;
    }

    private static void search(HomeActivity home, String text) {
        ((EditText) shown(home).getView().findViewById(R.id.etSearch)).setText(text);
    }

    private static void tap(HomeActivity home, String title) {
        // The row's position is found by title in the shown rows.
        int position = rows(home).indexOf(title);
        list(home).performItemClick(null, position, position);
    }

    private static void delete(HomeActivity home, String title) {
        list(home).getChildAt(rows(home).indexOf(title)).findViewById(R.id.tvDelete).performClick();
    }

    private static View page(EventActivity event, int tab) {
        layout(event);
        // getItem must hand back the tab's live fragment, since its view is read after the layout
        // pass.
        return ((FragmentPagerAdapter) ((ViewPager) event.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
    }

    /** Up from a detail screen; the list gets the result. */
    private void back(HomeActivity home, Activity detail) {
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
        // One host step lets Home take the detail's result and refresh.
        host.step();
    }

    /** The user screen's button opens the centre picker, with the user's centres from the server. */
    private ListView picker(View screen) {
        // The user screen's logout button opens the centre picker, whose action reads Update.
        screen.findViewById(R.id.ibLogout).performClick();
        ClusterActivity picker = screen(ClusterActivity.class);
        assertEquals(picker.getString(R.string.update), ((TextView) picker.findViewById(R.id.tvNext)).getText().toString());
        ListView list = (ListView) picker.findViewById(R.id.listCluster);
        // The three centres come from the server, so the wait ends once all are listed.
        until(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    private static List<Boolean> ticks(ListView centres) {
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < centres.getAdapter().getCount(); i++) ticks.add(((Cluster) centres.getAdapter().getItem(i)).isSubscribed());
        return ticks;
    }

    /** The page the sponsor banner opens, once its image shows. */
    private String tapBanner(Activity activity, View screen) {
        ImageView banner = (ImageView) screen.findViewById(R.id.ivSponsor);
        // The click is only made once the image has loaded.
        until(() -> banner.getDrawable() != null);
        banner.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The banner opens a web view intent; its data is the page opened.
        return web.getDataString();
    }

    private PendingItems serverPending() {
        Object[] items = new Object[1];
        // Only the pending-items callback is given; the result holds the server's unread message
        // and appointment counts.
        new ResourcesService(app(), null, null, keep(ResourcesService.PendingItemsToReadServiceCallback.class, "onPendingItemsToReadResult", items))
                .getPendingItemsNumber();
        return (PendingItems) await(items);
    }

    @SuppressWarnings("unchecked")
    private String serverAnswer(String subject) {
        Object[] all = new Object[1];
        new ResourcesService(app(), null, keep(ResourcesService.AppointmentsServiceCallback.class, "onAppointmentsResult", all))
                .getAppointments(SOAPMethod.GET_ALL_APP_APPOINTMENT_LIST);
        // The answers seen are "" before one is given, then "true" or "false"; a missing subject
        // fails with its name.
        for (Appointment a : (List<Appointment>) await(all)) if (a.getSubject().equals(subject)) return a.getIsAccepted();
        throw new AssertionError(subject);
    }
}
