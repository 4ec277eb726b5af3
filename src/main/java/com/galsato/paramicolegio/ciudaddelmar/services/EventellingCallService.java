/*
 * Long-running service that listens to QuickBlox WebRTC session and connection callbacks. It opens
 * CallActivity for an incoming call and keeps that session in ChatEventellingManager as the
 * current call. Most call events are turned into local broadcasts on one action, tagged by a
 * call-message extra. The callback listeners are registered in onStartCommand and removed in
 * onDestroy.
 */
package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.activities.CallActivity;

import java.util.HashMap;
import java.util.Map;

public class EventellingCallService extends Service implements QBRTCClientSessionCallbacks, QBRTCClientConnectionCallbacks {

    private static final String TAG = EventellingCallService.class.getSimpleName();
    private ChatEventellingManager chatEventellingManager;

    /**
     * Fetches the shared ChatEventellingManager, which tracks the single current call session
     * checked in onReceiveNewSession and onSessionClosed.
     */
    public EventellingCallService() {
        this.chatEventellingManager = ChatEventellingManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is meant only to be started; any bind attempt fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QBRTCClient.getInstance().addSessionCallbacksListener(this);
        QBRTCClient.getInstance().addConnectionCallbacksListener(this);

        // Called after the listeners are added and with the application context, so the client
        // starts processing calls with this service already registered.
        QBRTCClient.getInstance().prepareToProcessCalls(getApplicationContext());

        // Asks the system to recreate the service after it is killed, so incoming calls keep being
        // handled.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters both listeners so the client stops calling back into a destroyed service.
        QBRTCClient.getInstance().removeSessionsCallbacksListener(this);
        QBRTCClient.getInstance().removeConnectionCallbacksListener(this);
        super.onDestroy();
    }

    @Override
    public void onStartConnectToUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onStartConnectToUser");
    }

    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onConnectedToUser");
        // Once the peer is connected, receivers are told to start the call timer.
        sendBroadcast(EventellingApplication.EXTRA_CALL_MESSAGE_START_TIMER);
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onConnectionClosedForUser");
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onDisconnectedFromUser");
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onDisconnectedTimeoutFromUser");
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onConnectionFailedWithUser");
    }

    @Override
    public void onError(QBRTCSession qbrtcSession, QBRTCException e) {
        Log.d(TAG, "onError");
    }

    @Override
    public void onReceiveNewSession(QBRTCSession qbrtcSession) {
        Log.d(TAG, "onReceiveNewSession");
        // Only one call session at a time. The first incoming session becomes current and opens
        // the call screen as incoming; another one is rejected and the current call goes on.
        if (chatEventellingManager.getCurrentCallSession() == null) {
            // No hay sesion previa
            chatEventellingManager.setCurrentCallSession(qbrtcSession);
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra(EventellingApplication.EXTRA_CALL_TYPE,
                    EventellingApplication.EXTRA_CALL_TYPE_INCOMING);

            // Required to start an activity from a service context, which has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (chatEventellingManager.getCurrentCallSession() != null &&
                !qbrtcSession.equals(chatEventellingManager.getCurrentCallSession())) {
            // The extra session is rejected with an empty user-info map; the current session is
            // left untouched.
            qbrtcSession.rejectCall(new HashMap<String, String>());
        }
    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onUserNotAnswer");
        // Each ending event maps to its own call message, so the call screen can tell no answer,
        // rejection and hang-up apart.
        sendBroadcast(EventellingApplication.EXTRA_CALL_MESSAGE_USER_NOT_ANSWER);
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> map) {
        Log.d(TAG, "onCallRejectByUser");
        sendBroadcast(EventellingApplication.EXTRA_CALL_MESSAGE_CALL_REJECTED_BY_USER);
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer integer) {
        Log.d(TAG, "onReceiveHangUpFromUser");
        sendBroadcast(EventellingApplication.EXTRA_CALL_MESSAGE_RECEIVE_HANGUP_FROM_USER);
    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        Log.d(TAG, "onSessionClosed");
        // A second call rejected in onReceiveNewSession closes too, and must not end the current
        // call: only the current session, or any once no call is current, closes the screen.
        if (chatEventellingManager.getCurrentCallSession() == null ||
                qbrtcSession.equals(chatEventellingManager.getCurrentCallSession())) {
            sendBroadcast(EventellingApplication.EXTRA_CALL_MESSAGE_SESSION_CLOSED);
        }
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
        Log.d(TAG, "onSessionStartClose");
    }

    /**
     * Every call event goes out on one action, within the app's process only; receivers tell
     * them apart by the call_message extra.
     */
    private void sendBroadcast(String callMessage) {
        Intent intent = new Intent(EventellingApplication.ACTION_CALL);
        intent.putExtra(EventellingApplication.EXTRA_CALL_MESSAGE, callMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
