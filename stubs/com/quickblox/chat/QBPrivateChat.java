// Stand-in for the chat SDK's one-to-one chat, written from the app's callers: sends to the other user only
// (no echo); with save_to_history="1" the message is kept in the two users' private dialog.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBLocalServer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public class QBPrivateChat extends QBChat {
    private final int participant;

    QBPrivateChat(int participant) {
        this.participant = participant;
    }

    public int getParticipant() {
        return participant;
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(QBMessageListener<QBPrivateChat> listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        QBChatService service = QBChatService.getInstance();
        if (!service.isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        int me = service.getUser().getId();
        QBDialog dialog = QBLocalServer.get().privateDialog(me, participant);
        if (dialog != null) {
            QBLocalServer.get().sendMessage(me, dialog.getDialogId(), message);
        }
    }
}
