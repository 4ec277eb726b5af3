/*
 * Stand-in for QuickBlox's WebRTC session, written from the app's callers (CallActivity,
 * ConversationCallFragment, IncomingCallFragment, EventellingCallService). Each participant has its
 * own session object (equals is identity); the objects of one call share its state. Events go to
 * the participants' clients on the main thread:
 * - startCall: the caller gets its local video track (video calls); each opponent whose client takes
 *   calls gets onReceiveNewSession; one not answering within QBRTCClient.ANSWER_TIMEOUT_MS gives
 *   the caller onUserNotAnswer and ends its ringing session.
 * - acceptCall: both ends get onStartConnectToUser and onConnectedToUser (the peer's id), and for
 *   video the tracks (callee: local and remote; caller: remote).
 * - rejectCall: the caller gets onCallRejectByUser; the rejecting session closes.
 * - hangUp: the other end(s) get onReceiveHangUpFromUser, onConnectionClosedForUser if connected,
 *   and close; the local session closes.
 * Closing a session fires onSessionStartClose then onSessionClosed; the caller's session closes
 * once no opponent is left.
 */
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the real SDK session, which signals peers over the network and carries WebRTC audio and
 * video, this one moves no media and only fires callbacks between clients in the same process.
 */
public class QBRTCSession {

    /** State shared by the sessions of one call. */
    private static class Call {
        Integer callerId;
        List<Integer> opponents;
        QBRTCTypes.QBConferenceType conferenceType;
        Map<String, String> userInfo = new HashMap<>();
        boolean started;
        final Map<Integer, QBRTCSession> sessions = new HashMap<>();
        final Set<Integer> connected = new HashSet<>();
        final Set<Integer> gone = new HashSet<>();
    }

    private final QBRTCClient client;
    private final Integer userId;
    private final Call call;
    private boolean closed;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private boolean speakerphone = true;
    private boolean frontCamera = true;

    private QBRTCSession(QBRTCClient client, Integer userId, Call call) {
        this.client = client;
        this.userId = userId;
        this.call = call;
        call.sessions.put(userId, this);
    }

    static QBRTCSession newOutgoing(QBRTCClient client, List<Integer> opponents,
                                    QBRTCTypes.QBConferenceType conferenceType) {
        Call call = new Call();
        call.callerId = client.getUserId();
        call.opponents = opponents;
        call.conferenceType = conferenceType;
        return new QBRTCSession(client, client.getUserId(), call);
    }

    public Map<String, String> getUserInfo() {
        return call.userInfo;
    }

    public List<Integer> getOpponents() {
        return call.opponents;
    }

    public Integer getCallerID() {
        return call.callerId;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return call.conferenceType;
    }

    public void startCall(Map<String, String> userInfo) {
        if (!isCaller() || call.started || closed) {
            return;
        }
        call.started = true;
        if (userInfo != null) {
            call.userInfo = userInfo;
        }
        if (isVideo()) {
            client.fireVideoTrack(this, null);
        }
        for (final Integer opponent : call.opponents) {
            QBRTCClient other = QBRTCClient.findProcessing(opponent);
            if (other != null && !call.sessions.containsKey(opponent)) {
                final QBRTCSession incoming = new QBRTCSession(other, opponent, call);
                other.fireSession(new QBRTCClient.SessionEvent() {
                    public void on(QBRTCClientSessionCallbacks l) {
                        l.onReceiveNewSession(incoming);
                    }
                });
            }
            QBRTCClient.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notAnswered(opponent);
                }
            }, QBRTCClient.ANSWER_TIMEOUT_MS);
        }
    }

    public void acceptCall(Map<String, String> userInfo) {
        if (isCaller() || closed || call.connected.contains(userId) || call.gone.contains(userId)) {
            return;
        }
        call.connected.add(userId);
        connectedTo(call.callerId);
        if (isVideo()) {
            client.fireVideoTrack(this, null);
            client.fireVideoTrack(this, call.callerId);
        }
        QBRTCSession caller = callerSession();
        if (caller != null) {
            caller.connectedTo(userId);
            if (isVideo()) {
                caller.client.fireVideoTrack(caller, userId);
            }
        }
    }

    public void rejectCall(Map<String, String> userInfo) {
        if (isCaller()) {
            hangUp(userInfo);
            return;
        }
        if (closed || call.gone.contains(userId)) {
            return;
        }
        call.gone.add(userId);
        final Map<String, String> info = userInfo != null ? userInfo : new HashMap<String, String>();
        final QBRTCSession caller = callerSession();
        if (caller != null) {
            caller.client.fireSession(new QBRTCClient.SessionEvent() {
                public void on(QBRTCClientSessionCallbacks l) {
                    l.onCallRejectByUser(caller, userId, info);
                }
            });
        }
        close();
        if (caller != null) {
            caller.closeIfNoOpponentLeft();
        }
    }

    public void hangUp(Map<String, String> userInfo) {
        if (closed) {
            return;
        }
        if (isCaller()) {
            for (Integer opponent : call.opponents) {
                if (call.gone.add(opponent)) {
                    QBRTCSession other = call.sessions.get(opponent);
                    boolean wasConnected = call.connected.contains(opponent);
                    if (other != null && !other.closed) {
                        other.hungUpBy(userId, wasConnected);
                    }
                    if (wasConnected) {
                        connectionClosedFor(opponent);
                    }
                }
            }
            close();
        } else {
            boolean wasConnected = call.connected.contains(userId);
            call.gone.add(userId);
            QBRTCSession caller = callerSession();
            if (caller != null) {
                caller.hungUpBy(userId, wasConnected);
            }
            if (wasConnected) {
                connectionClosedFor(call.callerId);
            }
            close();
            if (caller != null) {
                caller.closeIfNoOpponentLeft();
            }
        }
    }

    /**
     * This stub only stores the audio, video, speaker and camera flags, and nothing reads them,
     * whereas the real session mutes or enables its local tracks and switches the audio output or
     * camera.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void switchAudioOutput() {
        speakerphone = !speakerphone;
    }

    /** Switches between front and back camera; the callback, if any, runs afterwards. */
    public void switchCapturePosition(Runnable done) {
        frontCamera = !frontCamera;
        if (done != null) {
            QBRTCClient.post(done);
        }
    }

    // --- internals ---

    private boolean isCaller() {
        return call.sessions.get(call.callerId) == this;
    }

    private boolean isVideo() {
        return call.conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
    }

    /** The caller's session while it is open. */
    private QBRTCSession callerSession() {
        QBRTCSession caller = call.sessions.get(call.callerId);
        return caller != null && !caller.closed ? caller : null;
    }

    private void connectedTo(final Integer peerId) {
        final QBRTCSession session = this;
        client.fireConnection(new QBRTCClient.ConnectionEvent() {
            public void on(QBRTCClientConnectionCallbacks l) {
                l.onStartConnectToUser(session, peerId);
            }
        });
        client.fireConnection(new QBRTCClient.ConnectionEvent() {
            public void on(QBRTCClientConnectionCallbacks l) {
                l.onConnectedToUser(session, peerId);
            }
        });
    }

    private void connectionClosedFor(final Integer peerId) {
        final QBRTCSession session = this;
        client.fireConnection(new QBRTCClient.ConnectionEvent() {
            public void on(QBRTCClientConnectionCallbacks l) {
                l.onConnectionClosedForUser(session, peerId);
            }
        });
    }

    /** The peer hung up: tell this end; a callee's session then closes. */
    private void hungUpBy(final Integer peerId, boolean wasConnected) {
        final QBRTCSession session = this;
        client.fireSession(new QBRTCClient.SessionEvent() {
            public void on(QBRTCClientSessionCallbacks l) {
                l.onReceiveHangUpFromUser(session, peerId);
            }
        });
        if (wasConnected) {
            connectionClosedFor(peerId);
        }
        if (!isCaller()) {
            close();
        }
    }

    private void notAnswered(Integer opponent) {
        final QBRTCSession caller = callerSession();
        if (caller == null || call.connected.contains(opponent) || !call.gone.add(opponent)) {
            return;
        }
        final Integer id = opponent;
        caller.client.fireSession(new QBRTCClient.SessionEvent() {
            public void on(QBRTCClientSessionCallbacks l) {
                l.onUserNotAnswer(caller, id);
            }
        });
        QBRTCSession ringing = call.sessions.get(opponent);
        if (ringing != null && ringing != caller) {
            ringing.close();
        }
        caller.closeIfNoOpponentLeft();
    }

    private void closeIfNoOpponentLeft() {
        for (Integer opponent : call.opponents) {
            if (!call.gone.contains(opponent)) {
                return;
            }
        }
        close();
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        final QBRTCSession session = this;
        client.fireSession(new QBRTCClient.SessionEvent() {
            public void on(QBRTCClientSessionCallbacks l) {
                l.onSessionStartClose(session);
            }
        });
        client.fireSession(new QBRTCClient.SessionEvent() {
            public void on(QBRTCClientSessionCallbacks l) {
                l.onSessionClosed(session);
            }
        });
    }
}
