// Stand-in for the chat SDK's private chat manager, written from the app's callers: one chat per opponent,
// and private dialogs found or created on the local server.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;

import java.util.HashMap;
import java.util.Map;

public class QBPrivateChatManager {
    private final Map<Integer, QBPrivateChat> chats = new HashMap<Integer, QBPrivateChat>();

    QBPrivateChatManager() {
    }

    /** null if there is none. */
    public QBPrivateChat getChat(int opponentId) {
        return chats.get(opponentId);
    }

    public QBPrivateChat createChat(int opponentId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = chats.get(opponentId);
        if (chat == null) {
            chat = new QBPrivateChat(opponentId);
            chats.put(opponentId, chat);
        }
        chat.addMessageListener(listener);
        return chat;
    }

    /** The private dialog of the caller and the opponent, created if missing. */
    public void createDialog(int opponentId, QBEntityCallback<QBDialog> callback) {
        QBLocalServer server = QBLocalServer.get();
        Integer me = server.callerId();
        if (me == null) {
            QBLocalServer.error(callback, "Token is required");
            return;
        }
        if (server.findUser(opponentId) == null || opponentId == me) {
            QBLocalServer.error(callback, "Occupant not found: " + opponentId);
            return;
        }
        QBDialog dialog = server.privateDialog(me, opponentId);
        QBLocalServer.success(callback, server.dialogFor(dialog.getDialogId(), me));
    }
}
