// Stand-in for the chat SDK's private chat manager listener, written from the app's callers (implemented only).
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {
    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
