// Stand-in for the chat SDK's signaling channel, written from the app's callers: a channel with one remote user.
package com.quickblox.chat;

public interface QBSignaling {
    /** The remote user's id. */
    int getParticipant();
}
