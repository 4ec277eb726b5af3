/*
 * Drives voice and video calls end to end under Robolectric. Before each test a new account is
 * made the current user, Home starts the chat layer and the private conversation is opened. The
 * other end is a QuickBlox call client running as user 101. Its session callbacks fill adminEvents
 * and adminSession, so tests can wait on what reached it. Outgoing calls go through the
 * conversation's menu and the permission round trip in call(), while incoming ones are placed by
 * adminCalls(). Every wait uses host.runUntil with a time limit and asserts that its condition
 * became true.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.activities.CallActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChatPrivateDialogActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBLocalServer;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Voice and video calls: outgoing from a private conversation, incoming, in-call controls. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * User id the far-end call client runs as, in both outgoing and incoming tests.
     */
    static final int ADMIN = 101; // QuickBlox user of the "Secretaría" private chat
    AppHost host;
    Application app;
    /**
     * Names written by the admin's session callbacks in arrival order; most tests check them with
     * contains, and one asserts the list is exactly ["new"] to show the call was never ended.
     */
    final List<String> adminEvents = new ArrayList<>();
    /**
     * Set by onReceiveNewSession; stays null until an outgoing call reaches the admin, which is
     * what the runUntil waits poll for.
     */
    QBRTCSession adminSession;
    ChatPrivateDialogActivity chat;

    /**
     * Runs after every test so the next setUp starts with nobody signed in on the host.
     */
    @After
    public void signOut() {
        host.signOut();
    }

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // the device's ringtone, as a phone has one
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Signing in comes before Home launches, so Home finds a current user and starts the chat
        // layer, which must report ready within 15 s.
        signIn(app, host);
        host.launch(HomeActivity.class, new Intent());
        assertTrue(host.runUntil(() -> ChatEventellingManager.getInstance(app).isReady(), 15000));
        // Every test starts inside this conversation, so its voice and video menu items are there
        // for call().
        chat = openPrivateChat();
    }

    /** A fresh account of the replacement server as the current user, as registration leaves it. */
    static void signIn(Application app, AppHost host) {
        // The account is registered first; only then is each signed-in layer closed, each guarded
        // by its own check so a start with nobody logged in also works.
        User user = host.register("Eva", "Call", "CDM-PRI");
        // the previous user closes the session (no looper turn in between: never without a user)
        UserManager users = UserManager.getInstance(app);
        if (users.getCurrentUser() != null) users.logout();
        ChatEventellingManager.getInstance(app).logout();
        // The chat-service logout takes a callback whose outcome is not awaited here.
        if (QBChatService.getInstance().isLoggedIn()) QBChatService.getInstance().logout(new QBEntityCallbackImpl());
        users.setToken(user.getToken());
        users.setCurrentUser(user);
    }

    /** The admin's call client, taking calls and noting what reaches it. */
    QBRTCClient admin() {
        // The client is fetched by user id, so it acts as the admin rather than as the app's user,
        // and it is then prepared to take calls.
        QBRTCClient client = QBRTCClient.getInstanceForUser(ADMIN);
        client.prepareToProcessCalls(app);
        // Only the outcomes the tests assert on are recorded; the start of closing is ignored.
        client.addSessionCallbacksListener(new QBRTCClientSessionCallbacks() {
            public void onReceiveNewSession(QBRTCSession s) { adminSession = s; adminEvents.add("new"); }
            public void onUserNotAnswer(QBRTCSession s, Integer id) { adminEvents.add("not_answer"); }
            public void onCallRejectByUser(QBRTCSession s, Integer id, Map<String, String> info) { adminEvents.add("rejected"); }
            public void onReceiveHangUpFromUser(QBRTCSession s, Integer id) { adminEvents.add("hang_up"); }
            public void onSessionClosed(QBRTCSession s) { adminEvents.add("closed"); }
            public void onSessionStartClose(QBRTCSession s) { }
        });
        return client;
    }

    /** Opens the private conversation with the admin and waits until it is ready. */
    ChatPrivateDialogActivity openPrivateChat() {
        Chat privateChat = null;
        // Keeps the last chat of type 3 in the manager's list; if there is none, the assertNotNull
        // below fails.
        for (Chat c : ChatEventellingManager.getInstance(app).getChats()) if (c.getChatType() == 3) privateChat = c;
        assertNotNull(privateChat);
        Intent intent = new Intent(app, ChatPrivateDialogActivity.class);
        intent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra..eventelling_chat", privateChat);
        ChatPrivateDialogActivity chat = host.launch(ChatPrivateDialogActivity.class, intent);
        // Ready means the latest dialog, shown while the conversation loads, has been dismissed.
        assertTrue(host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        return chat;
    }

    /** Taps a call item of the conversation and grants the permissions it asks for, as the user would. */
    CallActivity call(ChatPrivateDialogActivity chat, int item, String... permissions) {
        shadowOf(chat).clickMenuItem(item);
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        // Checks the exact permissions and their order: the voice item 11221 asks only
        // RECORD_AUDIO, the video item 11222 asks CAMERA then RECORD_AUDIO.
        assertEquals(Arrays.asList(permissions), Arrays.asList(asked));
        shadowOf(app).grantPermissions(asked);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so the result handed back
        // reports every asked permission as granted.
        int[] granted = new int[asked.length];
        chat.onRequestPermissionsResult(11, asked, granted);
        assertTrue(host.runUntil(() -> host.current() instanceof CallActivity, 15000));
        return (CallActivity) host.current();
    }

    /**
     * Throws a NullPointerException when the view is absent, which is why the waits on tvTime
     * check for null first.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingVoiceCallStartsTimerOnAnswerAndClosesOnHangUp() {
        admin();
        // The call screen shows the conversation's name before anyone answers.
        CallActivity call = call(chat, 11221, Manifest.permission.RECORD_AUDIO);
        assertEquals("Secretaría", text(call, R.id.tvName));
        assertTrue(host.runUntil(() -> adminSession != null, 15000));
        User me = UserManager.getInstance(app).getCurrentUser();
        // The caller's display name travels in the session's user info as name and surname joined
        // by a space, e.g. "Eva Call" for the account signIn registers.
        assertEquals(me.getName() + " " + me.getSurname(), adminSession.getUserInfo().get("name"));
        adminSession.acceptCall(new HashMap<String, String>());
        // The timer shows 00:00 only once the admin accepts; moving the main looper's clock on by
        // 1100 ms, just over a second, turns it to 00:01.
        assertTrue(host.runUntil(() -> text(call, R.id.tvTime).equals("00:00"), 15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(call, R.id.tvTime));
        call.findViewById(R.id.tvHangUpPhone).performClick();
        // Hanging up finishes the call screen and sends hang_up to the admin.
        assertTrue(host.runUntil(call::isFinishing, 15000));
        assertTrue(adminEvents.contains("hang_up"));
    }

    /** The admin calls this user, as the other end would. */
    QBRTCSession adminCalls() {
        // The app's own chat user id, read from the signed-in chat service so the admin dials this
        // device.
        Integer me = QBChatService.getInstance().getUser().getId();
        // Opens a signalling path from the admin to this user on the local server before the
        // session is created.
        QBLocalServer.get().openSignaling(ADMIN, me);
        QBRTCSession session = admin().createNewSessionWithOpponents(new ArrayList<>(Arrays.asList(me)),
                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        Map<String, String> info = new HashMap<>();
        // The name placed in the user info is what the incoming call screen shows, as checked just
        // below.
        info.put("name", "Secretaría Ciudad del Mar");
        session.startCall(info);
        assertTrue(host.runUntil(() -> host.current() instanceof CallActivity, 15000));
        assertEquals("Secretaría Ciudad del Mar", text(host.current(), R.id.tvName));
        return session;
    }

    @Test
    public void incomingCallRingsCallerHangUpClosesAndPickUpShowsConversation() {
        QBRTCSession ringing = adminCalls();
        CallActivity unanswered = (CallActivity) host.current();
        // The caller ends the call while it still rings; the screen closes and shows the "Llamada
        // finalizada" toast.
        ringing.hangUp(new HashMap<String, String>());
        assertTrue(host.runUntil(unanswered::isFinishing, 15000));
        assertEquals("Llamada finalizada", ShadowToast.getTextOfLatestToast());
        QBRTCSession session = adminCalls();
        CallActivity call = (CallActivity) host.current();
        call.findViewById(R.id.tvPickUpPhone).performClick();
        // tvTime may not exist while the ringing layout is shown, so the null check comes first;
        // 00:00 means the answered layout is up.
        assertTrue(host.runUntil(() -> call.findViewById(R.id.tvTime) != null && text(call, R.id.tvTime).equals("00:00"), 15000));
        assertEquals("Secretaría Ciudad del Mar", text(call, R.id.tvName));
        session.hangUp(new HashMap<String, String>());
        assertTrue(host.runUntil(call::isFinishing, 15000));
    }

    @Test
    public void secondCallerIsTurnedAwayAndTheCallGoesOn() {
        adminCalls();
        CallActivity call = (CallActivity) host.current();
        call.findViewById(R.id.tvPickUpPhone).performClick();
        assertTrue(host.runUntil(() -> call.findViewById(R.id.tvTime) != null && text(call, R.id.tvTime).equals("00:00"), 15000));
        Integer me = QBChatService.getInstance().getUser().getId();
        // User 103 calls while this device is already in a call.
        QBLocalServer.get().openSignaling(103, me);
        QBRTCClient.getInstanceForUser(103).createNewSessionWithOpponents(new ArrayList<>(Arrays.asList(me)),
                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO).startCall(new HashMap<String, String>());
        // Gives the second call 500 ms; the same call screen must still be on top, so the second
        // caller never replaced it.
        host.run(500);
        assertSame(call, host.current());
        call.findViewById(R.id.tvHangUpPhone).performClick();
        // Ending from this side still sends hang_up to the admin, so the first call stayed
        // connected through the second caller's attempt.
        assertTrue(host.runUntil(() -> call.isFinishing() && adminEvents.contains("hang_up"), 15000));
    }

    @Test
    public void incomingCallRejectedOrNotAnsweredCloses() {
        adminCalls();
        CallActivity ringing = (CallActivity) host.current();
        // Tapping hang up while the call rings rejects it, so the admin records rejected rather
        // than hang_up.
        ringing.findViewById(R.id.tvHangUpPhone).performClick();
        assertTrue(host.runUntil(() -> ringing.isFinishing() && adminEvents.contains("rejected"), 15000));
        adminCalls();
        CallActivity unanswered = (CallActivity) host.current();
        // Moves the fake clock on 61 seconds with nobody answering; the screen must close and the
        // admin get not_answer, so the app's limit for an unanswered call has to stay under that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.runUntil(() -> unanswered.isFinishing() && adminEvents.contains("not_answer"), 15000));
    }

    @Test
    public void inCallControlsChangeTheVideoSession() {
        admin();
        CallActivity call = call(chat, 11222, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The current call session is read from the chat manager so its state can be checked after
        // the controls are tapped.
        QBRTCSession session = ChatEventellingManager.getInstance(app).getCurrentCallSession();
        assertEquals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, session.getConferenceType());
        assertTrue(host.runUntil(() -> adminSession != null, 15000));
        adminSession.acceptCall(new HashMap<String, String>());
        // llSources turns visible once the video call connects, and by then a remote video track
        // must be attached.
        assertTrue(host.runUntil(() -> call.findViewById(R.id.llSources).getVisibility() == View.VISIBLE, 15000));
        assertNotNull(((QBGLVideoView) call.findViewById(R.id.remoteVideoView)).getVideoTrack());
        // Each control is tapped once: microphone, video, camera switch, audio output; the
        // microphone and video buttons turn selected while they are off.
        call.findViewById(R.id.ivEnableMicrophone).performClick();
        call.findViewById(R.id.ivEnableVideo).performClick();
        call.findViewById(R.id.ivChangeCamera).performClick();
        call.findViewById(R.id.ivAudioSource).performClick();
        assertTrue(call.findViewById(R.id.ivEnableMicrophone).isSelected());
        assertTrue(call.findViewById(R.id.ivEnableVideo).isSelected());
        // the session's state as the stand-in keeps it (no media to observe)
        assertEquals(false, PushTest.field(session, "audioEnabled"));
        assertEquals(false, PushTest.field(session, "videoEnabled"));
        assertEquals(false, PushTest.field(session, "frontCamera"));
        assertEquals(false, PushTest.field(session, "speakerphone"));
        // A second microphone tap turns audio back on and clears the selection, so the button
        // follows the session's flag both ways.
        call.findViewById(R.id.ivEnableMicrophone).performClick();
        assertEquals(true, PushTest.field(session, "audioEnabled"));
        assertTrue(!call.findViewById(R.id.ivEnableMicrophone).isSelected());
    }

    @Test
    public void deniedMicrophoneOpensNoCall() {
        shadowOf(chat).clickMenuItem(11221);
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        // Denies RECORD_AUDIO; one looper step is enough for any activity start to be recorded in
        // host.started.
        chat.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_DENIED});
        host.step();
        // Compares components, so no call screen was even requested, and the manager holds no call
        // session.
        assertTrue(host.started.stream().noneMatch(i -> new Intent(app, CallActivity.class).getComponent().equals(i.getComponent())));
        assertEquals(null, ChatEventellingManager.getInstance(app).getCurrentCallSession());
    }

    /** The user leaves the app and comes back to it, then turns the phone, during a video call. */
    @Test
    public void callGoesOnWhenTheUserLeavesAndReturnsOrTurnsThePhone() {
        admin();
        CallActivity call = call(chat, 11222, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<?> screen = null;
        // Finds, in the host's private activity list, the controller that created this call
        // screen, so lifecycle steps can be driven on it directly.
        for (Object c : (List<?>) PushTest.field(host, "activities")) if (((ActivityController<?>) c).get() == call) screen = (ActivityController<?>) c;
        assertTrue(host.runUntil(() -> adminSession != null, 15000));
        // Leaving and returning while the call still rings must not end it: the admin then accepts
        // and the timer starts.
        screen.pause().stop().restart().resume();
        adminSession.acceptCall(new HashMap<String, String>());
        assertTrue(host.runUntil(() -> text(call, R.id.tvTime).equals("00:00"), 15000));
        assertNotNull(((QBGLVideoView) call.findViewById(R.id.remoteVideoView)).getVideoTrack());
        // A second leave-and-return during the connected call; the timer keeps counting and
        // reaches 00:01 after 1100 ms.
        screen.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(call, R.id.tvTime));
        // Switches to landscape and sends the configuration change to the same controller;
        // assertSame then shows the call screen was not replaced.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        host.step();
        assertSame(call, host.current());
        // Exactly ["new"]: the admin never saw a hang-up, rejection or close, so the call outlived
        // every step.
        assertEquals(Arrays.asList("new"), adminEvents);
    }
}
