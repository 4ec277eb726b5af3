/*
 * Stand-in for QuickBlox's GL video view, written from the app's callers (CallActivity,
 * ConversationCallFragment, their layouts): a plain View inflatable from XML that remembers the
 * track bound to it and draws nothing but its background.
 */
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QBGLVideoView extends View {

    public enum Endpoint {
        LOCAL, REMOTE
    }

    private QBRTCVideoTrack videoTrack;
    private Endpoint endpoint;

    public QBGLVideoView(Context context) {
        super(context);
    }

    public QBGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoTrack(QBRTCVideoTrack videoTrack, Endpoint endpoint) {
        this.videoTrack = videoTrack;
        this.endpoint = endpoint;
    }

    public QBRTCVideoTrack getVideoTrack() {
        return videoTrack;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
