/*
 * Hosts a single voice or video call inside the frmCall container. An incoming call starts on the
 * incoming-call fragment; an outgoing call creates a session with one opponent and goes straight
 * to the conversation fragment. The current session lives in the shared ChatEventellingManager,
 * where the ICallListener methods (pick up, reject, hang up) read it and clear it. A local
 * broadcast receiver, active only while the activity is resumed, ends the activity on no-answer,
 * rejection, remote hang-up or session close, clearing the stored session first. It also forwards
 * a start-timer event to the conversation fragment.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.quickblox.videochat.webrtc.view.VideoCallBacks;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.fragments.calls.BaseCallFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.calls.ConversationCallFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.calls.ICallListener;
import com.galsato.paramicolegio.ciudaddelmar.fragments.calls.IncomingCallFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;

public class CallActivity extends BaseActivity implements ICallListener {

    private static final String TAG = CallActivity.class.getSimpleName();
    private QBGLVideoView localVideoView;
    private QBGLVideoView remoteVideoView;
    private QBRTCTypes.QBConferenceType conferenceType;
    private ChatEventellingManager chatEventellingManager;
    private BaseCallFragment currentCallFragment;
    /**
     * -1 means no opponent; it is set only from the outgoing call's user chat id extra.
     */
    private int opponent;

    private BroadcastReceiver brCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a call message extra are ignored; the message value selects the
            // branch below.
            if(intent.getAction().equals(EventellingApplication.ACTION_CALL) && intent.hasExtra(EventellingApplication.EXTRA_CALL_MESSAGE)) {
                if(intent.getStringExtra(EventellingApplication.EXTRA_CALL_MESSAGE).equals(EventellingApplication.EXTRA_CALL_MESSAGE_USER_NOT_ANSWER)) {
                    Toast.makeText(CallActivity.this,"Llamada no respondida",Toast.LENGTH_SHORT).show();
                    // The stored session is cleared before finishing, so the manager no longer
                    // holds this call.
                    chatEventellingManager.setCurrentCallSession(null);
                    finish();
                } else if(intent.getStringExtra(EventellingApplication.EXTRA_CALL_MESSAGE).equals(EventellingApplication.EXTRA_CALL_MESSAGE_CALL_REJECTED_BY_USER)) {
                    Toast.makeText(CallActivity.this,"Llamada rechazada",Toast.LENGTH_SHORT).show();
                    chatEventellingManager.setCurrentCallSession(null);
                    finish();
                } else if(intent.getStringExtra(EventellingApplication.EXTRA_CALL_MESSAGE).equals(EventellingApplication.EXTRA_CALL_MESSAGE_RECEIVE_HANGUP_FROM_USER)) {
                    Toast.makeText(CallActivity.this,"Llamada finalizada",Toast.LENGTH_SHORT).show();
                    chatEventellingManager.setCurrentCallSession(null);
                    finish();
                } else if(intent.getStringExtra(EventellingApplication.EXTRA_CALL_MESSAGE).equals(EventellingApplication.EXTRA_CALL_MESSAGE_SESSION_CLOSED)) {
                    chatEventellingManager.setCurrentCallSession(null);
                    finish();
                } else if(intent.getStringExtra(EventellingApplication.EXTRA_CALL_MESSAGE).equals(EventellingApplication.EXTRA_CALL_MESSAGE_START_TIMER)) {
                    // The timer signal only matters once the conversation fragment is showing; it
                    // is ignored on the incoming screen.
                    if(currentCallFragment instanceof ConversationCallFragment) {
                        ((ConversationCallFragment) currentCallFragment).startTimer();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        chatEventellingManager = ChatEventellingManager.getInstance(this);

        // The toast is posted with runOnUiThread so it is shown on the main thread whichever
        // thread reports the camera error.
        QBRTCClient.getInstance().setCameraErrorHendler(new VideoCapturerAndroid.CameraErrorHandler() {
            @Override
            public void onCameraError(final String s) {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CallActivity.this, s, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        opponent = -1;

        // A missing or unrecognised call type finishes the activity at once.
        if(getIntent().hasExtra(EventellingApplication.EXTRA_CALL_TYPE)) {
            String type = getIntent().getStringExtra(EventellingApplication.EXTRA_CALL_TYPE);
            if(type.equals(EventellingApplication.EXTRA_CALL_TYPE_INCOMING)) {
                // For an incoming call the session is expected to be in the manager already;
                // onPickUpCall reads it from there.
                currentCallFragment = IncomingCallFragment.newInstance(this,"");
                getSupportFragmentManager().beginTransaction().replace(R.id.frmCall, currentCallFragment).commit();
            } else if(type.equals(EventellingApplication.EXTRA_CALL_TYPE_OUTGOING)) {

                // The boolean extra picks video when true and audio when false.
                conferenceType = getIntent().getExtras().getBoolean(EventellingApplication.EXTRA_IS_VIDEOCALL)
                        ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                        : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

                QBRTCSession currentSession = null;

                if(getIntent().hasExtra(EventellingApplication.EXTRA_USER_CHAT_ID)) {

                    opponent = getIntent().getIntExtra(EventellingApplication.EXTRA_USER_CHAT_ID, -1);

                    // The session's opponent list holds just the one user from the extra.
                    currentSession = QBRTCClient.getInstance().createNewSessionWithOpponents(new ArrayList<Integer>(Arrays.asList(opponent)), conferenceType);

                    // Stored in the manager so that hang-up, reject and the broadcast receiver all
                    // act on this session.
                    chatEventellingManager.setCurrentCallSession(currentSession);

                } else finish();

                // Outgoing calls pass TYPE_OUTGOING here; onPickUpCall passes TYPE_INCOMING for an
                // answered incoming call.
                currentCallFragment = ConversationCallFragment.newInstance(this, currentSession, ConversationCallFragment.TYPE_OUTGOING, getIntent().getStringExtra(EventellingApplication.EXTRA_USER_CHAT_NAME) , conferenceType);
                getSupportFragmentManager().beginTransaction().replace(R.id.frmCall, currentCallFragment).commit();

            } else finish();
        } else finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed and paired with the unregister in onPause. Broadcasts sent
        // while paused are not received. Local: only the app's own call service reaches it.
        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_CALL);
        LocalBroadcastManager.getInstance(this).registerReceiver(brCall, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brCall);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_call, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPickUpCall() {
        // With no stored session (the call already ended), tapping pick up does nothing.
        if(chatEventellingManager.getCurrentCallSession() != null) {
            Integer myId = QBChatService.getInstance().getUser().getId();

            ArrayList<Integer> opponentsWithoutMe = new ArrayList<>(chatEventellingManager.getCurrentCallSession().getOpponents());
            opponentsWithoutMe.remove(new Integer(myId));

            opponentsWithoutMe.add(chatEventellingManager.getCurrentCallSession().getCallerID());

            // The answered call reuses the stored session, takes the display name from its user
            // info under the "name" key and keeps its conference type.
            currentCallFragment = ConversationCallFragment.newInstance(this, chatEventellingManager.getCurrentCallSession(), ConversationCallFragment.TYPE_INCOMING, chatEventellingManager.getCurrentCallSession().getUserInfo().get("name") , chatEventellingManager.getCurrentCallSession().getConferenceType());
            getSupportFragmentManager().beginTransaction().replace(R.id.frmCall, currentCallFragment).commit();

        }
    }

    @Override
    public void onRejectCall() {
        if(chatEventellingManager.getCurrentCallSession() != null) {
            // The session's own user info is sent along with the rejection, then the stored
            // session is cleared.
            chatEventellingManager.getCurrentCallSession().rejectCall(chatEventellingManager.getCurrentCallSession().getUserInfo());
            chatEventellingManager.setCurrentCallSession(null);
        }
    }

    @Override
    public void onHangUpCall() {
        if(chatEventellingManager.getCurrentCallSession() != null) {
            // Hangs up with the session's user info and clears it, so later hang-up or reject
            // calls find no session and do nothing.
            chatEventellingManager.getCurrentCallSession().hangUp(chatEventellingManager.getCurrentCallSession().getUserInfo());
            chatEventellingManager.setCurrentCallSession(null);
        }
    }

    private class EventellingQBRTCClientVideoTracksCallbacks implements QBRTCClientVideoTracksCallbacks {
        @Override
        public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack) {
            localVideoView = (QBGLVideoView) findViewById(R.id.localVideoView);

            Log.d(TAG, "localVideoView is " + localVideoView);

            if (localVideoView != null) {
                qbrtcVideoTrack.addRenderer(new VideoRenderer(new VideoCallBacks(localVideoView, QBGLVideoView.Endpoint.LOCAL)));
                localVideoView.setVideoTrack(qbrtcVideoTrack, QBGLVideoView.Endpoint.LOCAL);

                Log.d(TAG, "onLocalVideoTrackReceive() is rune");
            }
        }

        @Override
        public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack, Integer integer) {
            remoteVideoView = (QBGLVideoView) findViewById(R.id.remoteVideoView);

            Log.d(TAG, "remoteVideoView is " + remoteVideoView);

            if (remoteVideoView != null) {
                VideoRenderer remoteRenderer = new VideoRenderer(new VideoCallBacks(remoteVideoView, QBGLVideoView.Endpoint.REMOTE));
                qbrtcVideoTrack.addRenderer(remoteRenderer);
                remoteVideoView.setVideoTrack(qbrtcVideoTrack, QBGLVideoView.Endpoint.REMOTE);

                Log.d(TAG, "onRemoteVideoTrackReceive() is rune");
            }

        }
    }
}
