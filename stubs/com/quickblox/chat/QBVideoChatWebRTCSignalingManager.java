// Stand-in for the chat SDK's call signaling manager, written from the app's callers: when a remote user
// opens a call channel to the logged-in user (QBLocalServer.openSignaling), listeners get
// signalingCreated(signaling, false) on the main looper.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.QBLocalServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBVideoChatWebRTCSignalingManager {
    private final List<QBVideoChatSignalingManagerListener> listeners = new CopyOnWriteArrayList<QBVideoChatSignalingManagerListener>();

    QBVideoChatWebRTCSignalingManager() {
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.remove(listener);
    }

    void remoteSignalingOpened(int fromUserId) {
        final QBWebRTCSignaling signaling = new QBWebRTCSignaling(fromUserId);
        for (final QBVideoChatSignalingManagerListener listener : listeners) {
            QBLocalServer.post(new Runnable() {
                @Override
                public void run() {
                    listener.signalingCreated(signaling, false);
                }
            });
        }
    }
}
