// Stand-in for the chat SDK's call signaling listener, written from the app's callers: told when a call
// signaling channel opens (createdLocally false = opened by a remote peer).
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {
    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
