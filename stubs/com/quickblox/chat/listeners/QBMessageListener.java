// Stand-in for the chat SDK's message listener, written from the app's callers.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener<T extends QBChat> {
    void processMessage(T sender, QBChatMessage message);

    void processError(T sender, QBChatException exception, QBChatMessage message);
}
