// Stand-in for the chat SDK's chat base class, written from the app's callers: a conversation whose
// listeners each get their own copy of every delivered message, on the main looper.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBLocalServer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class QBChat {
    protected final List<QBMessageListener> listeners = new CopyOnWriteArrayList<QBMessageListener>();

    public abstract void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;

    @SuppressWarnings("unchecked")
    void deliver(QBChatMessage message) {
        for (final QBMessageListener listener : listeners) {
            final QBChatMessage copy = message.copy();
            QBLocalServer.post(new Runnable() {
                @Override
                public void run() {
                    listener.processMessage(QBChat.this, copy);
                }
            });
        }
    }
}
