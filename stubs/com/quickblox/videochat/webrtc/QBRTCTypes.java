/*
 * Stand-in for QuickBlox's QBRTCTypes, written from the app's callers (CallActivity,
 * ConversationCallFragment): the conference type of a call.
 */
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO,
        QB_CONFERENCE_TYPE_AUDIO
    }
}
