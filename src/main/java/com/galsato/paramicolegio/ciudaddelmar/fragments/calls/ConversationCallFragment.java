/*
 * Runs the screen of a live audio or video call on a QuickBlox WebRTC session handed in by
 * newInstance. The first onStart either accepts an incoming session or starts an outgoing one,
 * sending the local user's name. After that the buttons toggle microphone and video, switch camera
 * or audio output, or pass hang-up to the ICallListener. While its view exists the fragment is
 * registered with QBRTCClient, so local and remote video tracks are drawn into its two GL views.
 * startTimer shows 00:00 and starts a chain of one-second timers that updates the elapsed time
 * until the view is destroyed.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.quickblox.videochat.webrtc.view.VideoCallBacks;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.R;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.VideoRenderer;

public class ConversationCallFragment extends BaseCallFragment implements View.OnClickListener,
        QBRTCClientVideoTracksCallbacks{

    private static final String TAG = ConversationCallFragment.class.getSimpleName();

    /**
     * In the first onStart, TYPE_INCOMING accepts the session and TYPE_OUTGOING starts it; any
     * other value does neither.
     */
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 0;

    private LinearLayout llSources;
    private Button ivAudioSource;
    private ImageView tvHangUpPhone;
    private TextView tvName;
    private TextView tvTime;
    private ImageView ivMicrophone;
    private ImageView ivVideo;
    private Button ivChangeCamera;
    /**
     * Compared with TYPE_INCOMING and TYPE_OUTGOING; it also decides whether tvTime first shows
     * the connecting text.
     */
    private int type;
    private String userCallName;
    private IntentFilter intentFilter;
    /**
     * True while audio is sent; it is flipped in onClick only after the session has been told the
     * new state.
     */
    private boolean audioEnable = true;
    private boolean videoEnable = true;
    /**
     * For audio-only calls, onCreateView hides the video toggle, the camera switch and the local
     * preview; any other value shows the preview.
     */
    private QBRTCTypes.QBConferenceType conferenceType;
    private AudioStreamReceiver audioStreamReceiver;
    /**
     * Null until startTimer runs, which is why onDestroyView checks it before cancelling.
     */
    private CallTime callTime;
    /**
     * Stays false only until the end of the first onStart, whatever the type.
     */
    private boolean callStarted;

    private QBGLVideoView remoteVideoView;
    private QBGLVideoView localVideoView;

    /**
     * Values go straight into fields; no Bundle arguments are set. CallActivity takes rotation
     * itself (its configChanges in the manifest), so the fragment is not made anew without them.
     */
    public static ConversationCallFragment newInstance(ICallListener listener, QBRTCSession qbrtcSession,
                                                       int type, String userCallName, QBRTCTypes.QBConferenceType conferenceType) {
        ConversationCallFragment fragment = new ConversationCallFragment();
        fragment.listener = listener;
        fragment.qbrtcSession = qbrtcSession;
        fragment.type = type;
        fragment.userCallName = userCallName;
        fragment.conferenceType = conferenceType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_call, container, false);

        tvHangUpPhone = (ImageView) view.findViewById(R.id.tvHangUpPhone);
        tvName = (TextView) view.findViewById(R.id.tvName);
        ivMicrophone = (ImageView) view.findViewById(R.id.ivEnableMicrophone);
        ivVideo = (ImageView) view.findViewById(R.id.ivEnableVideo);
        ivChangeCamera = (Button) view.findViewById(R.id.ivChangeCamera);
        ivAudioSource = (Button) view.findViewById(R.id.ivAudioSource);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        llSources = (LinearLayout) view.findViewById(R.id.llSources);

        localVideoView = (QBGLVideoView) view.findViewById(R.id.localVideoView);
        remoteVideoView = (QBGLVideoView) view.findViewById(R.id.remoteVideoView);

        tvName.setText(userCallName);

        tvHangUpPhone.setOnClickListener(this);
        ivMicrophone.setOnClickListener(this);
        ivVideo.setOnClickListener(this);
        ivChangeCamera.setOnClickListener(this);
        ivAudioSource.setOnClickListener(this);

        // Incoming calls show the connecting text until startTimer replaces it with 00:00;
        // outgoing calls keep the layout's text.
        if (type == TYPE_INCOMING) {
            tvTime.setText(R.string.connecting);
        }

        // Only the local preview is hidden here; the remote view stays visible in audio calls.
        if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
            ivVideo.setVisibility(View.GONE);
            ivChangeCamera.setVisibility(View.GONE);
            view.findViewById(R.id.localVideoView).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.localVideoView).setVisibility(View.VISIBLE);
        }

        // Paired with the removal in onDestroyView.
        QBRTCClient.getInstance().addVideoTrackCallbacksListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() from " + TAG);
        super.onCreate(savedInstanceState);
        // The filter and receiver are built once per fragment, registered on every onStart and
        // unregistered on every onStop.
        intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        audioStreamReceiver = new AudioStreamReceiver();
    }


    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(audioStreamReceiver, intentFilter);

        // Only the first onStart accepts or starts the session; a fragment that is stopped and
        // started again keeps the call it has.
        if (type == TYPE_INCOMING && !callStarted) {
            // Accepting sends the session's own user info back, and the source panel appears at
            // once; outgoing calls wait for startTimer to show it.
            qbrtcSession.acceptCall(qbrtcSession.getUserInfo());
            llSources.setVisibility(View.VISIBLE);
        } else if (type == TYPE_OUTGOING && !callStarted) {
            Map<String, String> userInfo = new HashMap<>();
            // Stored under "name", the key IncomingCallFragment reads from a session's user info
            // to show the caller.
            userInfo.put("name", ChatEventellingManager.getInstance(getActivity()).getChatConfig().getChatUserName());
            qbrtcSession.startCall(userInfo);
        }
        callStarted = true;
    }

    @Override
    public void onStop() {
        // Matches the registration in onStart; unregistering a receiver that is not registered
        // throws, so the pair must stay in step.
        getActivity().unregisterReceiver(audioStreamReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // While stopped the view still renders the tracks and the timer keeps counting; both end
        // with the view. Cancelling the timer stops its self-restarting chain of one-second runs.
        QBRTCClient.getInstance().removeVideoTrackCallbacksListener(this);
        if (callTime != null) {
            callTime.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tvHangUpPhone.getId()) {
            listener.onHangUpCall();
        } else if (v.getId() == ivMicrophone.getId()) {
            // The icon is set from the old value, so it is selected while muted. Example: with
            // audioEnable true, a tap sends false to the session, selects the icon and leaves
            // audioEnable false.
            qbrtcSession.setAudioEnabled(!audioEnable);
            ivMicrophone.setSelected(audioEnable);
            audioEnable = !audioEnable;
        } else if (v.getId() == ivVideo.getId()) {
            // Same order as the microphone, so a selected icon means video is off.
            qbrtcSession.setVideoEnabled(!videoEnable);
            ivVideo.setSelected(videoEnable);
            videoEnable = !videoEnable;
        } else if (v.getId() == ivChangeCamera.getId()) {
            qbrtcSession.switchCapturePosition(null);
        } else if (v.getId() == ivAudioSource.getId()) {
            qbrtcSession.switchAudioOutput();
        }
    }

    /**
     * The text and panel change is posted to the UI thread, so callers need not be on it, but the
     * fragment must be attached for getActivity to return an activity.
     */
    public void startTimer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTime.setText("00:00");
                llSources.setVisibility(View.VISIBLE);
            }
        });
        // Each call makes a fresh CallTime that counts from zero.
        callTime = new CallTime();
        callTime.start();

    }

    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        Log.d(TAG, "localVideoView is " + localVideoView);
        if (localVideoView != null) {
            // The track gets a renderer bound to the local GL view, and the view keeps the track;
            // with no view, the track is left undrawn.
            videoTrack.addRenderer(new VideoRenderer(new VideoCallBacks(localVideoView, QBGLVideoView.Endpoint.LOCAL)));
            localVideoView.setVideoTrack(videoTrack, QBGLVideoView.Endpoint.LOCAL);
            Log.d(TAG, "onLocalVideoTrackReceive() is rune");
        }
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack, Integer integer) {
        Log.d(TAG, "remoteVideoView is " + remoteVideoView);
        if (remoteVideoView != null) {
            // Same pairing as the local track, for the remote endpoint.
            VideoRenderer remoteRenderer = new VideoRenderer(new VideoCallBacks(remoteVideoView, QBGLVideoView.Endpoint.REMOTE));
            videoTrack.addRenderer(remoteRenderer);
            remoteVideoView.setVideoTrack(videoTrack, QBGLVideoView.Endpoint.REMOTE);
            Log.d(TAG, "onRemoteVideoTrackReceive() is rune");
        }
    }

    /**
     * One-second timer that restarts itself to count the elapsed call time.
     */
    private class CallTime extends CountDownTimer {
        /**
         * Elapsed milliseconds, raised by 1000 on the UI thread after each finished run.
         */
        private long time = 0;

        public CallTime() {
            // Each run lasts 1000 ms with a 999 ms tick interval; only onFinish does work, so each
            // run counts one second.
            super(1000, 999);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Once the fragment is detached, the chain ends: no update is posted and no next run
            // starts.
            if (ConversationCallFragment.this.getActivity() != null) {
                ConversationCallFragment.this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public synchronized void run() {
                        time += 1000;
                        tvTime.setText(getStringTime());
                    }
                });

                // Restarts this same timer for the next second.
                this.start();
            }
        }

        /**
         * Example: a time of 75000 gives 75 seconds, min 1 and sec 15, shown as "01:15". Minutes
         * are not capped, so 6000000 gives "100:00".
         */
        private String getStringTime() {
            long seconds = time / 1000;
            long min = seconds / 60;
            long sec = seconds % 60;
            Log.d(TAG, "time: " + time + ", seconds: " + seconds + ", min: " + min + ", sec: " + sec);
            return addZeros(min) + ":" + addZeros(sec);
        }

        private String addZeros(long digit) {
            // Pads single digits: 5 becomes "05", 12 stays "12".
            return digit < 10 ? "0" + digit : digit + "";
        }
    }

    /**
     * Only logs headset plug and Bluetooth SCO audio state changes; it does not change audio
     * routing.
     */
    private class AudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                Log.d(TAG, "ACTION_HEADSET_PLUG " + intent.getIntExtra("state", -1));
            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED " +
                        intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -2));
            }
        }
    }
}
