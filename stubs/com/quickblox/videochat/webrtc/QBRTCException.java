/*
 * Stand-in for QuickBlox's QBRTCException, written from the app's caller (EventellingCallService,
 * where it is only a parameter type).
 */
package com.quickblox.videochat.webrtc;

public class QBRTCException extends Exception {

    public QBRTCException(String message) {
        super(message);
    }
}
