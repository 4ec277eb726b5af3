// Stand-in for the chat SDK's no-op message listener, written from the app's callers (subclassed raw).
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public class QBMessageListenerImpl<T extends QBChat> implements QBMessageListener<T> {
    @Override
    public void processMessage(T sender, QBChatMessage message) {
    }

    @Override
    public void processError(T sender, QBChatException exception, QBChatMessage message) {
    }
}
