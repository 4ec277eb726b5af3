/*
 * Stand-in for QuickBlox's video track, written from the app's callers (CallActivity,
 * ConversationCallFragment): a track that carries no media and keeps the renderers added to it.
 */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

public class QBRTCVideoTrack {

    private final List<VideoRenderer> renderers = new ArrayList<>();

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
