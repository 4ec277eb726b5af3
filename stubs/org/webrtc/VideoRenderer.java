/*
 * Stand-in for webrtc's VideoRenderer, written from the app's callers (CallActivity,
 * ConversationCallFragment): holds its callbacks; no frames are ever rendered.
 */
package org.webrtc;

public class VideoRenderer {

    /** Receiver of frames; the stand-in has no media, so it declares nothing. */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
