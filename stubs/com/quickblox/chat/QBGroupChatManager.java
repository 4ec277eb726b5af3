// Stand-in for the chat SDK's group chat manager, written from the app's callers: one room object per jid.
package com.quickblox.chat;

import java.util.HashMap;
import java.util.Map;

public class QBGroupChatManager {
    private final Map<String, QBGroupChat> chats = new HashMap<String, QBGroupChat>();

    QBGroupChatManager() {
    }

    public QBGroupChat createGroupChat(String roomJid) {
        QBGroupChat chat = chats.get(roomJid);
        if (chat == null) {
            chat = new QBGroupChat(roomJid);
            chats.put(roomJid, chat);
        }
        return chat;
    }

    QBGroupChat getGroupChat(String roomJid) {
        return chats.get(roomJid);
    }
}
