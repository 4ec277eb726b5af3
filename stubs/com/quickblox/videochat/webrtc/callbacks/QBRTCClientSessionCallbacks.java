/*
 * Stand-in for QuickBlox's session callbacks, written from the app's implementer
 * (EventellingCallService): exactly the methods it overrides.
 */
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public interface QBRTCClientSessionCallbacks {

    void onReceiveNewSession(QBRTCSession session);

    void onUserNotAnswer(QBRTCSession session, Integer userId);

    void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId);

    void onSessionClosed(QBRTCSession session);

    void onSessionStartClose(QBRTCSession session);
}
