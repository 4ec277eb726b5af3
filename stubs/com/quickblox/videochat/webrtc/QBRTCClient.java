/*
 * Stand-in for QuickBlox's WebRTC client, written from the app's callers (EventellingCallService,
 * CallActivity, ConversationCallFragment, ChatEventellingManager). No media and no network: one
 * client per user id lives in a static registry of this process, and a call started by one
 * client reaches the clients of its opponents (those that called prepareToProcessCalls) as a new
 * session. getInstance() is the client of the user logged in to the chat
 * (QBChatService.getInstance().getUser()); getInstanceForUser(id) lets code act as another user.
 * Every callback is delivered on the Android main thread.
 */
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.webrtc.VideoCapturerAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBRTCClient {

    /** Time an opponent has to answer before the caller gets onUserNotAnswer. */
    static final long ANSWER_TIMEOUT_MS = 60000;

    private static final Map<Integer, QBRTCClient> clients = new HashMap<>();

    private final Integer userId;
    private boolean processingCalls;
    private final List<QBWebRTCSignaling> signalings = new ArrayList<>();
    private VideoCapturerAndroid.CameraErrorHandler cameraErrorHandler;
    private final List<QBRTCClientSessionCallbacks> sessionCallbacks = new ArrayList<>();
    private final List<QBRTCClientConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<QBRTCClientVideoTracksCallbacks> videoTrackCallbacks = new ArrayList<>();

    private QBRTCClient(Integer userId) {
        this.userId = userId;
    }

    /** The client of the user logged in to the chat (a client for "no user" before login). */
    public static synchronized QBRTCClient getInstance() {
        return getInstanceForUser(currentUserId());
    }

    /** The client of the given user, created on first use. */
    public static synchronized QBRTCClient getInstanceForUser(Integer userId) {
        QBRTCClient client = clients.get(userId);
        if (client == null) {
            client = new QBRTCClient(userId);
            clients.put(userId, client);
        }
        return client;
    }

    private static Integer currentUserId() {
        try {
            QBUser user = QBChatService.getInstance().getUser();
            if (user == null) {
                return null;
            }
            Integer id = user.getId();
            return id;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Integer getUserId() {
        return userId;
    }

    /** From now on, calls to this client's user arrive as onReceiveNewSession. */
    public void prepareToProcessCalls(Context context) {
        processingCalls = true;
    }

    public void addSignaling(QBWebRTCSignaling signaling) {
        if (!signalings.contains(signaling)) {
            signalings.add(signaling);
        }
    }

    /** Kept only: there is no camera, so it is never called. */
    public void setCameraErrorHendler(VideoCapturerAndroid.CameraErrorHandler handler) {
        this.cameraErrorHandler = handler;
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                      QBRTCTypes.QBConferenceType conferenceType) {
        return QBRTCSession.newOutgoing(this, new ArrayList<Integer>(opponents), conferenceType);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (!sessionCallbacks.contains(listener)) {
            sessionCallbacks.add(listener);
        }
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        sessionCallbacks.remove(listener);
    }

    public void addConnectionCallbacksListener(QBRTCClientConnectionCallbacks listener) {
        if (!connectionCallbacks.contains(listener)) {
            connectionCallbacks.add(listener);
        }
    }

    public void removeConnectionCallbacksListener(QBRTCClientConnectionCallbacks listener) {
        connectionCallbacks.remove(listener);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        if (!videoTrackCallbacks.contains(listener)) {
            videoTrackCallbacks.add(listener);
        }
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        videoTrackCallbacks.remove(listener);
    }

    // --- used by QBRTCSession ---

    /** The client of that user if it takes calls, else null. */
    static synchronized QBRTCClient findProcessing(Integer userId) {
        QBRTCClient client = clients.get(userId);
        return client != null && client.processingCalls ? client : null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** One kind of session event, called on each listener present when it runs. */
    interface SessionEvent {
        void on(QBRTCClientSessionCallbacks listener);
    }

    interface ConnectionEvent {
        void on(QBRTCClientConnectionCallbacks listener);
    }

    void fireSession(final SessionEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientSessionCallbacks listener : new ArrayList<>(sessionCallbacks)) {
                    event.on(listener);
                }
            }
        });
    }

    void fireConnection(final ConnectionEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientConnectionCallbacks listener : new ArrayList<>(connectionCallbacks)) {
                    event.on(listener);
                }
            }
        });
    }

    /** peerId null: the local track; otherwise the track coming from that user. */
    void fireVideoTrack(final QBRTCSession session, final Integer peerId) {
        post(new Runnable() {
            @Override
            public void run() {
                for (QBRTCClientVideoTracksCallbacks listener : new ArrayList<>(videoTrackCallbacks)) {
                    if (peerId == null) {
                        listener.onLocalVideoTrackReceive(session, new QBRTCVideoTrack());
                    } else {
                        listener.onRemoteVideoTrackReceive(session, new QBRTCVideoTrack(), peerId);
                    }
                }
            }
        });
    }
}
