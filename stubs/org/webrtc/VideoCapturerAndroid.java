/*
 * Stand-in for webrtc's VideoCapturerAndroid, written from the app's callers (CallActivity): only
 * the nested camera error handler type. There is no camera here, so no error is ever reported.
 */
package org.webrtc;

public class VideoCapturerAndroid {

    public interface CameraErrorHandler {
        void onCameraError(String message);
    }
}
