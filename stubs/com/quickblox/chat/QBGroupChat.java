// Stand-in for the chat SDK's group room, written from the app's callers: join (occupants only), leave, and
// messages delivered to every joined occupant, the sender too.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class QBGroupChat extends QBChat {
    private final String jid;
    private boolean joined;

    QBGroupChat(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public boolean isJoined() {
        return joined;
    }

    /** The history is not replayed. */
    public void join(DiscussionHistory history, QBEntityCallback callback) {
        QBChatService service = QBChatService.getInstance();
        QBDialog dialog = QBLocalServer.get().dialogByRoomJid(jid);
        if (!service.isLoggedIn()) {
            QBLocalServer.error(callback, "You are not logged in");
        } else if (dialog == null || !dialog.getOccupants().contains(service.getUser().getId())) {
            QBLocalServer.error(callback, "Forbidden: not an occupant of " + jid);
        } else {
            joined = true;
            QBLocalServer.success(callback);
        }
    }

    public void leave() throws XMPPException, SmackException.NotConnectedException {
        if (!QBChatService.getInstance().isLoggedIn()) {
            throw new SmackException.NotConnectedException();
        }
        // Only clears the flag, so nothing tells the room that the user left, unlike the real XMPP
        // chat.
        joined = false;
    }

    public void addMessageListener(QBMessageListener<QBGroupChat> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(QBMessageListener<QBGroupChat> listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        QBChatService service = QBChatService.getInstance();
        if (!service.isLoggedIn() || !joined) {
            throw new SmackException.NotConnectedException();
        }
        QBDialog dialog = QBLocalServer.get().dialogByRoomJid(jid);
        if (dialog != null) {
            // Handed to the in-process local server instead of sent over XMPP as in the real SDK.
            QBLocalServer.get().sendMessage(service.getUser().getId(), dialog.getDialogId(), message);
        }
    }
}
