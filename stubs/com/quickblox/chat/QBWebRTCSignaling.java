// Stand-in for the chat SDK's call signaling channel, written from the app's callers (cast and handed to the
// call client). The participant is the remote user that opened it.
package com.quickblox.chat;

public class QBWebRTCSignaling implements QBSignaling {
    private final int participant;

    public QBWebRTCSignaling(int participant) {
        this.participant = participant;
    }

    @Override
    public int getParticipant() {
        return participant;
    }
}
