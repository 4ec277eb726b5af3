/*
 * Stand-in for QuickBlox's VideoCallBacks, written from the app's callers (CallActivity,
 * ConversationCallFragment): the renderer callbacks tying a track to a view end.
 */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class VideoCallBacks implements VideoRenderer.Callbacks {

    private final QBGLVideoView view;
    private final QBGLVideoView.Endpoint endpoint;

    public VideoCallBacks(QBGLVideoView view, QBGLVideoView.Endpoint endpoint) {
        this.view = view;
        this.endpoint = endpoint;
    }
}
