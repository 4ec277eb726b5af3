/*
 * Runs chat the way a signed-in user would: Home's startup, the chat list, conversations,
 * pictures, emoji and logout. Each test starts from fresh(). There standard output is teed into
 * serverLog so the web-service server's push and connection lines can be awaited, the local chat
 * server is reset, and a receiver counts dialogs-loaded broadcasts in loaded. home() makes a user
 * current and waits for the first load, and chatList() and open() then walk the UI to a
 * conversation. Helpers read bubbles from the conversation's adapter and stored messages straight
 * from QBLocalServer. Every wait uses host.runUntil with a limit and asserts that its condition
 * became true.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.activities.AccessActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChatGroupDialogActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChatPrivateDialogActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ClusterActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.PictureActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.ChatMessageAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.ChatConfig;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;
import com.galsato.paramicolegio.ciudaddelmar.util.Util;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ChatService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.LoginService;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBLocalServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Chat jobs as a user runs them, against the replacement web service and chat server; the other side
 * (the school's QuickBlox users 101 and 103) is played through QBLocalServer. Pushes are seen in the
 * web-service server's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Dialog ids of the group room and the private conversation on the local chat server, used to
     * read stored messages and to look up chat objects.
     */
    static final String GROUP = "5e0a00000000000000000001", PRIVATE = "5e0a00000000000000000002";
    static final String SECRETARIA = "Secretaría", FAMILIAS = "Familias de 3º de Primaria";
    static final PrintStream console = System.out;
    /**
     * Everything printed since setup; home() and pushed() search it for lines starting with
     * "[wsserver]".
     */
    final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * One entry per dialogs_loaded broadcast; the first shows startup finished, and refresh tests
     * count the later ones.
     */
    final List<Intent> loaded = new ArrayList<>();
    AppHost host;

    @Before
    public void fresh() {
        // The tee writes to both the console and serverLog, with autoflush so a printed line is in
        // serverLog at once.
        System.setOut(new PrintStream(new TeeOutputStream(console, serverLog), true));
        // Chat logout and the server reset come before the host is built, so nothing left by an
        // earlier test is seen.
        ChatEventellingManager.getInstance(app).logout();
        QBLocalServer.reset();
        host = new AppHost();
        // The receiver is registered on the application before any activity starts, so the first
        // load's broadcast cannot be missed.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { loaded.add(i); }
        }, new IntentFilter("com.galsato.paramicolegio.ciudaddelmar.action.dialogs_loaded"));
    }

    /** Leaves no signed-in user, as the app's logout does. */
    @After
    public void logout() {
        // Output goes back to the console first, so nothing printed afterwards lands in a log no
        // test reads.
        System.setOut(console);
        ChatEventellingManager.getInstance(app).logout();
        // UserManager logout is skipped when no user is set, as after the logout test.
        if (UserManager.getInstance(app).getCurrentUser() != null) UserManager.getInstance(app).logout();
    }

    User ana() {
        // A one-element array lets the anonymous callback hand the user back to this method; a
        // login error fails the test at once.
        final User[] user = new User[1];
        new LoginService(app, new LoginService.LoginServiceCallback() {
            public void onLoginResult(User u) { user[0] = u; }
            public void onLogoutResult(String m) { }
            public void onLoginServiceError(String e) { throw new AssertionError(e); }
        }).login("ana.garcia@correo.example", "Marina2024");
        assertTrue(host.runUntil(() -> user[0] != null, 15000));
        user[0].setEmail("ana.garcia@correo.example");
        return user[0];
    }

    User newFamily() {
        return host.register("Marta", "Ruiz", "CDM-PRI");
    }

    /** The user becomes the current one, as the access screens leave it; Home opens and the chat starts up. */
    HomeActivity home(User user) {
        UserManager um = UserManager.getInstance(app);
        // The token is read before logout and set back afterwards, so the new current user keeps
        // the token that login or registration left.
        String token = um.getToken();
        if (um.getCurrentUser() != null) um.logout();
        um.setToken(token);
        um.setCurrentUser(user);
        HomeActivity home = host.launch(HomeActivity.class, new Intent());
        // settled: the chat loaded and Home's connection check reported (its ports are closed here)
        assertTrue(host.runUntil(() -> !loaded.isEmpty() && serverLog.toString().contains("[wsserver] UnableToReceivePush"), 15000));
        return home;
    }

    /** The drawer's chat entry, with its rows. */
    ListView chatList(HomeActivity home) {
        ((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, 4, 4);
        // Position 4 of the drawer is the chat section; the list view exists only once that
        // section shows and has rows only after it is filled, hence both checks.
        assertTrue(host.runUntil(() -> home.findViewById(R.id.listChats) != null
                && ((ListView) home.findViewById(R.id.listChats)).getChildCount() > 0, 15000));
        return (ListView) home.findViewById(R.id.listChats);
    }

    static View row(ListView list, String name) {
        // Only rows laid out as children are searched, so a row off screen is not found and the
        // AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tvTitle))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the row's front view; the conversation opens and its loading ends. */
    Activity open(ListView list, String name) {
        // The tap goes to the child tagged "front" inside the row, not to the row itself.
        row(list, name).findViewWithTag("front").performClick();
        // Either conversation type counts, and the loading dialog must also be gone so the history
        // is in the adapter.
        assertTrue(host.runUntil(() -> (host.current() instanceof ChatPrivateDialogActivity
                || host.current() instanceof ChatGroupDialogActivity) && !ShadowDialog.getLatestDialog().isShowing(), 15000));
        return host.current();
    }

    static ChatMessageAdapter bubbles(Activity chat) {
        return (ChatMessageAdapter) ((ListView) chat.findViewById(R.id.listConversation)).getAdapter();
    }

    static QBChatMessage last(Activity chat) {
        // An empty adapter yields a blank message instead of an index error, so runUntil
        // predicates can call getBody() before anything arrives; "x".equals(null) is just false.
        return bubbles(chat).isEmpty() ? new QBChatMessage() : bubbles(chat).getItem(bubbles(chat).getCount() - 1);
    }

    void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etText)).setText(text);
        chat.findViewById(R.id.tvSend).performClick();
        // 200 ms lets the send and its callbacks run before the caller checks the field, the
        // bubbles or the server.
        host.run(200);
    }

    /**
     * save_to_history "1" keeps the message in the dialog's history; dateSent orders that history,
     * e.g. 1000 before 2000.
     */
    static QBChatMessage message(String body, long dateSent) {
        QBChatMessage m = new QBChatMessage();
        m.setBody(body);
        m.setDateSent(dateSent);
        m.setProperty("save_to_history", "1");
        return m;
    }

    static QBChatMessage stored(String dialog, int reader) {
        // Reads the dialog as the given user, which also marks it read for that user, as the
        // refresh check relies on; returns the last message, or a blank one when there is none.
        List<QBChatMessage> all = QBLocalServer.get().messages(dialog, reader, null);
        return all.isEmpty() ? new QBChatMessage() : all.get(all.size() - 1);
    }

    boolean pushed(String line) {
        // Waits up to 15 s for the server to print a push line whose text after "push para "
        // starts with the given line.
        return host.runUntil(() -> serverLog.toString().contains("[wsserver] push para " + line), 15000);
    }

    static Chat named(List<Chat> chats, String name) {
        for (Chat c : chats) if (c.getName().equals(name)) return c;
        throw new AssertionError("no chat " + name);
    }

    Chat onServer(String name) {
        // Asks the web service directly for the chat list, so the answer reflects the server
        // rather than what the app holds.
        final List<Chat> chats = new ArrayList<>();
        new ChatService(app, new ChatService.ChatServiceCallback() {
            public void onChatConfigResult(ChatConfig c) { }
            public void onChatsResult(List<Chat> c) { chats.addAll(c); }
            public void onChatServiceError(String e) { throw new AssertionError(e); }
            public void onUsernamesResult(Map<Integer, String> u) { }
            public void onDialogCreateResult(String d) { }
            public void operationResult(boolean ok) { }
        }).getChats();
        // An empty answer would time out here, so a missing chat list fails the test instead of
        // the name lookup.
        assertTrue(host.runUntil(() -> !chats.isEmpty(), 15000));
        return named(chats, name);
    }

    @Test
    public void startUpFromHomeLogsInMatchesDialogsJoinsRoomsAndLoadsOccupants() {
        home(ana());
        ChatEventellingManager cem = ChatEventellingManager.getInstance(app);
        // The first broadcast reports has_dialog as true.
        assertTrue(loaded.get(0).getBooleanExtra("com.galsato.paramicolegio.ciudaddelmar.extra.has_dialog", false));
        // Chat login happened as user 102, and every chat the app holds has been matched to a
        // QuickBlox dialog.
        assertEquals(102, (int) QBChatService.getInstance().getUser().getId());
        assertTrue(QBChatService.getInstance().isLoggedIn());
        for (Chat chat : cem.getChats()) assertTrue(chat.getName(), chat.getQbDialog() != null);
        // The group room's chat object appears only after joining, so it is waited for on its own.
        assertTrue(host.runUntil(() -> cem.getQBChat(GROUP) != null, 5000));
        assertTrue(((QBGroupChat) cem.getQBChat(GROUP)).isJoined());
        assertTrue(cem.getQBChat(PRIVATE) instanceof QBPrivateChat);
        // Occupant names have been loaded, so user 103 resolves to a full name.
        assertEquals("Luis Pérez Martín", cem.getUserNameById(103));
    }

    @Test
    public void chatSectionShowsRowsRefreshesSilencesOnTheServerAndOpensTheConversation() {
        // Sent before Home opens, so startup finds one unread message and shows its text as the
        // Secretaría row's subtitle with pending 1.
        QBLocalServer.get().sendMessage(101, PRIVATE, message("Buenos días", 0));
        HomeActivity home = home(ana());
        ListView list = chatList(home);
        assertEquals("Buenos días", text(row(list, SECRETARIA), R.id.tvSubtitle));
        assertEquals("1", text(row(list, SECRETARIA), R.id.tvPending));
        assertTrue(host.runUntil(() -> ((ImageView) row(list, SECRETARIA).findViewById(R.id.ivChat)).getDrawable() != null, 15000));

        // Reading as the signed-in user clears the unread count on the server; the refresh must
        // then hide the pending badge.
        QBLocalServer.get().messages(PRIVATE, 102, null); // read on another device
        shadowOf(home).clickMenuItem(R.id.menu_update);
        assertTrue(host.runUntil(() -> row(list, SECRETARIA).findViewById(R.id.tvPending).getVisibility() != View.VISIBLE, 15000));

        // The silence button toggles: the label switches to cancel_silence and the server flag is
        // checked through a fresh request, then both are switched back.
        row(list, FAMILIAS).findViewById(R.id.tvShutUp).performClick();
        assertTrue(host.runUntil(() -> text(row(list, FAMILIAS), R.id.tvShutUp).equals(app.getString(R.string.cancel_silence)), 15000));
        assertTrue(onServer(FAMILIAS).isSilenced());
        row(list, FAMILIAS).findViewById(R.id.tvShutUp).performClick();
        assertTrue(host.runUntil(() -> text(row(list, FAMILIAS), R.id.tvShutUp).equals(app.getString(R.string.shut_up)), 15000));
        assertFalse(onServer(FAMILIAS).isSilenced());

        assertEquals(SECRETARIA, ((ChatPrivateDialogActivity) open(list, SECRETARIA)).getSupportActionBar().getTitle());
    }

    @Test
    public void privateConversationShowsHistorySendsWithPushAndReceivesLive() {
        // History comes in dateSent order: the admin's message at 1000 first, the user's own at
        // 2000 last.
        QBLocalServer.get().sendMessage(101, PRIVATE, message("Primero", 1000));
        QBLocalServer.get().sendMessage(102, PRIVATE, message("Segundo", 2000));
        ListView list = chatList(home(ana()));
        Activity chat = open(list, SECRETARIA);
        assertEquals("Primero", bubbles(chat).getItem(0).getBody());
        assertEquals("Segundo", last(chat).getBody());

        send(chat, "¿A qué hora?");
        // A sent text clears the field, is stored for the admin to read and is announced by a
        // push.
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.etText));
        assertEquals("¿A qué hora?", stored(PRIVATE, 101).getBody());
        assertTrue(pushed("Secretaría Ciudad del Mar (Secretaría): Ana García López: ¿A qué hora?"));

        // A live message reaches both the open conversation and the list row, which shows it as
        // subtitle with pending 1.
        QBLocalServer.get().sendMessage(101, PRIVATE, message("A las cinco", 0));
        assertTrue(host.runUntil(() -> "A las cinco".equals(last(chat).getBody()), 15000));
        assertTrue(host.runUntil(() -> "A las cinco".equals(text(row(list, SECRETARIA), R.id.tvSubtitle))
                && "1".equals(text(row(list, SECRETARIA), R.id.tvPending)), 15000));
    }

    @Test
    public void aTextTheLostConnectionDidNotSendStaysInTheFieldInBothConversations() {
        ListView list = chatList(home(ana()));
        for (String name : new String[]{SECRETARIA, FAMILIAS}) {
            Activity chat = open(list, name);
            int shown = bubbles(chat).getCount();
            // Resetting the local server drops the connection, so the unsent text must stay in the
            // field with no bubble added; back then closes the conversation so the loop can open
            // the other one from the list.
            QBLocalServer.reset(); // the chat server restarts: the connection is lost
            send(chat, "¿Hay clase mañana?");
            assertEquals(shown, bubbles(chat).getCount());
            assertEquals("¿Hay clase mañana?", text(chat.getWindow().getDecorView(), R.id.etText));
            chat.onBackPressed();
        }
    }

    @Test
    public void aCallTheSchoolTurnedOffIsNotOffered() throws Exception {
        // The second chat element of the web service's data is the private chat, checked by name
        // before its videoCall flag is turned off.
        Element secretaria = (Element) StartAccessJobsTest.serverData().getElementsByTagName("chat").item(1);
        assertEquals(SECRETARIA, secretaria.getAttribute("name"));
        secretaria.setAttribute("videoCall", "false");
        try {
            Menu menu = ((Toolbar) open(chatList(home(ana())), SECRETARIA).findViewById(R.id.action_bar)).getMenu();
            // Only the video item disappears; voice is still offered.
            assertNotNull(menu.findItem(ChatPrivateDialogActivity.MENU_ITEM_ID_VOICE));
            assertNull(menu.findItem(ChatPrivateDialogActivity.MENU_ITEM_ID_VIDEO));
        } finally {
            // Restored in finally because the same data serves later tests, which expect the video
            // call to be offered.
            secretaria.setAttribute("videoCall", "true");
        }
    }

    @Test
    public void anEmptyTextIsNotSent() {
        Activity chat = open(chatList(home(ana())), SECRETARIA);
        // An empty text is dropped: no bubble, and nothing stored for the admin.
        send(chat, "");
        assertTrue(bubbles(chat).isEmpty());
        assertTrue(QBLocalServer.get().messages(PRIVATE, 101, null).isEmpty());
    }

    @Test
    public void privateConversationWithoutDialogCreatesItAndTellsTheServer() {
        // A newly registered family has no private dialog yet; opening the conversation creates
        // one, and the server's record must get the same dialog id.
        Activity chat = open(chatList(home(newFamily())), SECRETARIA);
        Chat local = named(ChatEventellingManager.getInstance(app).getChats(), SECRETARIA);
        assertTrue(host.runUntil(() -> local.getQbDialog() != null, 15000));
        assertEquals(local.getQbDialogId(), onServer(SECRETARIA).getQbDialogId());
        send(chat, "Hola");
        assertEquals("Hola", stored(local.getQbDialogId(), 101).getBody());
    }

    @Test
    public void groupConversationShowsNamesAndSendsToTheRoomWithPush() {
        QBLocalServer.get().sendMessage(103, GROUP, message("Hola a todos", 1000));
        Activity chat = open(chatList(home(ana())), FAMILIAS);
        // Builds the first bubble's view from the adapter; group bubbles prefix the sender's full
        // name and ": ".
        View bubble = bubbles(chat).getView(0, null, chat.findViewById(R.id.listConversation));
        assertTrue(text(bubble, R.id.txtInfo).startsWith("Luis Pérez Martín: "));
        send(chat, "Nos vemos");
        assertEquals("Nos vemos", stored(GROUP, 103).getBody());
        assertTrue(pushed("Luis Pérez Martín (Familias de 3º de Primaria): Ana García López: Nos vemos"));
    }

    @Test
    public void liveGroupMessageAfterTheChatsAreRefreshedShowsOnceAndCountsOneUnread() {
        HomeActivity home = home(ana());
        ListView list = chatList(home);
        shadowOf(home).clickMenuItem(R.id.menu_update);
        // Waits for the third dialogs_loaded broadcast since setup, so the refresh has finished
        // before the conversation opens.
        assertTrue(host.runUntil(() -> loaded.size() == 3, 15000));
        Activity chat = open(list, FAMILIAS);
        int shown = bubbles(chat).getCount();
        QBLocalServer.get().sendMessage(103, GROUP, message("Mañana hay excursión", 0));
        assertTrue(host.runUntil(() -> "Mañana hay excursión".equals(last(chat).getBody()), 15000));
        // A further 300 ms gives any second delivery of the same message time to land; then
        // exactly one more bubble and an unread count of 1 are required.
        host.run(300);
        assertEquals(shown + 1, bubbles(chat).getCount());
        assertEquals(1, (int) named(ChatEventellingManager.getInstance(app).getChats(), FAMILIAS).getQbDialog().getUnreadMessageCount());
    }

    static File jpeg(File file) throws IOException {
        // An 8×8 bitmap compressed as JPEG at quality 90: a tiny but real image.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the photo button and the item; answers the intent it starts as the camera or the gallery would. */
    Intent pick(Activity chat, int item, String permission) {
        // Granting before the tap means no permission request comes up and the tap goes straight
        // to the camera or gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The list's size before the tap marks where the intent started by this tap will land.
        int before = host.started.size();
        chat.findViewById(R.id.ivPhoto).performClick();
        // Item 0 is the camera and item 1 the gallery, as the tests use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        assertTrue(host.runUntil(() -> host.started.size() > before, 5000));
        return host.started.get(before);
    }

    static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            // A file that cannot be read counts as empty, so the search over the pictures folder
            // skips it.
            return "";
        }
    }

    @Test
    public void privatePictureFromTheCameraIsSentShownAndOpenedAndAReceivedOneDownloaded() throws IOException {
        Activity chat = open(chatList(home(ana())), SECRETARIA);
        Intent camera = pick(chat, 0, Manifest.permission.CAMERA);
        // Writes the image where the app told the camera to save it, then returns RESULT_OK with
        // no data, as a camera does.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> !last(chat).getAttachments().isEmpty(), 15000));
        // The URL stored with the sent attachment must be the one the picture screen receives when
        // the bubble's image is tapped.
        String url = stored(PRIVATE, 101).getAttachments().iterator().next().getUrl();
        assertTrue(pushed("Secretaría Ciudad del Mar (Secretaría): Ana García López: Imagen"));
        View bubble = bubbles(chat).getView(bubbles(chat).getCount() - 1, null, chat.findViewById(R.id.listConversation));
        bubble.findViewById(R.id.ivAttachment).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof PictureActivity, 15000));
        assertEquals(url, host.current().getIntent().getStringExtra("com.galsato.paramicolegio.ciudaddelmar.extra.url"));

        // A received picture: its bytes go into the local file store and are attached by file id
        // and public URL to a message from the admin.
        QBFile file = QBLocalServer.get().putFile("foto recibida".getBytes("UTF-8"));
        QBAttachment attachment = new QBAttachment("photo");
        attachment.setId(file.getId().toString());
        attachment.setUrl(file.getPublicUrl());
        QBChatMessage received = message("Imagen", 0);
        received.addAttachment(attachment);
        QBLocalServer.get().sendMessage(101, PRIVATE, received);
        assertTrue(host.runUntil(() -> last(chat).getSenderId() != null && !last(chat).getAttachments().isEmpty(), 15000));
        // The pictures folder is the parent of a file Util would create there; the download is
        // recognised by its content.
        File folder = Util.createExternalFile(app, app.getString(R.string.pictures_folder_name)).getParentFile();
        assertTrue(host.runUntil(() -> Arrays.stream(folder.listFiles()).anyMatch(f -> read(f).equals("foto recibida")), 15000));
    }

    /** Picks a gallery picture on the first tap; it reaches the dialog and the picked file is left as it was. */
    void sendFromGallery(Activity chat, String dialog, int reader) throws IOException {
        Intent gallery = pick(chat, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery is opened through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"));
        // The original bytes are kept so that, after sending, the picked file can be shown
        // unchanged.
        byte[] original = FileUtils.readFileToByteArray(picked);
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(host.runUntil(() -> !stored(dialog, reader).getAttachments().isEmpty(), 15000));
        assertArrayEquals(original, FileUtils.readFileToByteArray(picked));
    }

    @Test
    public void pictureFromTheGalleryIsSentInBothConversationsAndThePickedFileKept() throws IOException {
        ListView list = chatList(home(ana()));
        Activity group = open(list, FAMILIAS);
        sendFromGallery(group, GROUP, 103);
        assertTrue(pushed("Luis Pérez Martín (Familias de 3º de Primaria): Ana García López: Imagen"));
        group.onBackPressed();
        sendFromGallery(open(list, SECRETARIA), PRIVATE, 101);
    }

    @Test
    public void emojiKeyboardTogglesTypesAndDeletesInBothConversations() {
        ListView list = chatList(home(ana()));
        Activity chat = open(list, SECRETARIA);
        EditText text = chat.findViewById(R.id.etText);
        text.setText("Hola ");
        // The cursor goes after the five characters of "Hola ", where the emoji is inserted.
        text.setSelection(5);
        chat.findViewById(R.id.tvEmoji).performClick();
        View panel = chat.findViewById(R.id.frgEmoji);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(host.runUntil(() -> panel.findViewById(R.id.gvEmoji) != null, 5000));
        GridView grid = panel.findViewById(R.id.gvEmoji);
        grid.performItemClick(null, 0, 0);
        assertEquals("Hola " + ((EmojiObject) grid.getAdapter().getItem(0)).getEmoji(), text.getText().toString());
        // One delete removes the whole emoji, leaving "Hola " again.
        panel.findViewById(R.id.ivEmojiDelete).performClick();
        assertEquals("Hola ", text.getText().toString());
        // A second tap on the emoji button hides the panel.
        chat.findViewById(R.id.tvEmoji).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        chat.onBackPressed();
        Activity group = open(list, FAMILIAS);
        group.findViewById(R.id.tvEmoji).performClick();
        assertEquals(View.VISIBLE, group.findViewById(R.id.frgEmoji).getVisibility());
        // In the group conversation, tapping the text field also hides the panel.
        group.findViewById(R.id.etText).performClick();
        assertEquals(View.GONE, group.findViewById(R.id.frgEmoji).getVisibility());
    }

    @Test
    public void conversationBackgroundIsDownloadedAndShown() {
        Activity chat = open(chatList(home(ana())), SECRETARIA);
        // The conversation's background is fetched from the server and counts as shown once the
        // ImageView has a drawable.
        assertTrue(host.runUntil(() -> ((ImageView) chat.findViewById(R.id.ivBackground)).getDrawable() != null, 15000));
    }

    @Test
    public void logoutFromTheUserScreenLogsOutOfTheChat() {
        HomeActivity home = home(ana());
        assertTrue(QBChatService.getInstance().isLoggedIn());
        ((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, 5, 5);
        // Position 5 of the drawer opens the user screen, which holds the logout button.
        assertTrue(host.runUntil(() -> home.findViewById(R.id.ibLogout) != null, 15000));
        home.findViewById(R.id.ibLogout).performClick(); // the centre picker: none ticked leads to the logout question
        // The centre picker lists three centres; position 1 is ticked and confirmed.
        assertTrue(host.runUntil(() -> host.current() instanceof ClusterActivity
                && ((ListView) host.current().findViewById(R.id.listCluster)).getCount() == 3, 15000));
        ((ListView) host.current().findViewById(R.id.listCluster)).performItemClick(null, 1, 1); // Ana's Primaria
        host.current().findViewById(R.id.tvNext).performClick();
        host.step();
        Dialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the first question is confirmed, the next dialog that is not a progress dialog is
        // awaited and confirmed too; then the access screen opens and the chat is logged out.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof AccessActivity, 15000));
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }
}
