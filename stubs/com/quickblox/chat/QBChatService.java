// Stand-in for the chat SDK's chat service, written from the app's callers: chat login/logout against the
// in-process local server (QBLocalServer), connection listeners, chat managers, and the dialog and history
// requests. Callbacks run on the main looper.
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBChatService {
    private static QBChatService instance;
    private static boolean initialized;

    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();
    private QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
    private QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager();
    private QBUser user;
    private boolean loggedIn;
    private final Connection connection = new Connection();

    private QBChatService() {
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Context context) {
        initialized = true;
    }

    /**
     * Empty here; the real call turns on logging of the chat connection's traffic.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The logged-in user (the object given to login, its id filled in), or null before login. */
    public QBUser getUser() {
        return user;
    }

    /** Checks the user's id (or login) and password; answers the no-arg onSuccess(). */
    public void login(QBUser user, QBEntityCallback callback) {
        if (loggedIn) {
            QBLocalServer.error(callback, "You have already logged in chat");
            return;
        }
        QBUser found = QBLocalServer.get().authenticate(user);
        if (found == null) {
            QBLocalServer.error(callback, "Unauthorized");
            return;
        }
        if (user.getId() == null || user.getId() <= 0) {
            user.setId(found.getId());
        }
        this.user = user;
        loggedIn = true;
        // Joins the in-process local server instead of opening an XMPP connection to the chat
        // server as the real SDK does.
        QBLocalServer.get().connect(connection);
        for (final ConnectionListener listener : connectionListeners) {
            QBLocalServer.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners get null here, where Smack passes the connection object.
                    listener.connected(null);
                    listener.authenticated(null);
                }
            });
        }
        QBLocalServer.success(callback);
    }

    /** Drops the chats and room memberships; answers the no-arg onSuccess(). */
    public void logout(QBEntityCallback callback) {
        if (!loggedIn) {
            QBLocalServer.error(callback, "You are not logged in");
            return;
        }
        QBLocalServer.get().disconnect(connection);
        dropChats();
        for (final ConnectionListener listener : connectionListeners) {
            QBLocalServer.post(new Runnable() {
                @Override
                public void run() {
                    listener.connectionClosed();
                }
            });
        }
        QBLocalServer.success(callback);
    }

    private void dropChats() {
        loggedIn = false;
        privateChatManager = new QBPrivateChatManager();
        groupChatManager = new QBGroupChatManager();
        signalingManager = new QBVideoChatWebRTCSignalingManager();
    }

    /**
     * Only checks the login and sends no presence, whereas the real service sends presence at the
     * given interval.
     */
    public void startAutoSendPresence(int intervalSeconds) throws SmackException.NotLoggedInException {
        if (!loggedIn) {
            throw new SmackException.NotLoggedInException();
        }
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    /** The caller's dialogs (type null = all), with their occupants, last message and unread count. */
    public static void getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBDialog>> callback) {
        // The caller is whoever holds the local server's session, not the token that the real SDK
        // sends to its REST server.
        Integer me = QBLocalServer.get().callerId();
        if (me == null) {
            QBLocalServer.error(callback, "Token is required");
            return;
        }
        QBLocalServer.success(callback, QBLocalServer.get().dialogs(me, type, builder));
    }

    /** Saved messages of the dialog, paged and sorted as asked; the returned ones become read for the caller. */
    public static void getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        Integer me = QBLocalServer.get().callerId();
        if (me == null) {
            QBLocalServer.error(callback, "Token is required");
            return;
        }
        ArrayList<QBChatMessage> messages = dialog == null ? null : QBLocalServer.get().messages(dialog.getDialogId(), me, builder);
        if (messages == null) {
            QBLocalServer.error(callback, "Dialog not found");
        } else {
            QBLocalServer.success(callback, messages);
        }
    }

    /** This client as the local server sees it. */
    private class Connection implements QBLocalServer.Connection {
        @Override
        public int getUserId() {
            return user.getId();
        }

        @Override
        public void deliver(QBDialog dialog, QBChatMessage message) {
            QBChat chat;
            if (dialog.getType() == QBDialogType.GROUP) {
                QBGroupChat groupChat = groupChatManager.getGroupChat(dialog.getRoomJid());
                chat = groupChat != null && groupChat.isJoined() ? groupChat : null;
            } else {
                chat = privateChatManager.getChat(message.getSenderId());
            }
            if (chat != null) {
                chat.deliver(message);
            }
        }

        @Override
        public void signalingOpened(int fromUserId) {
            signalingManager.remoteSignalingOpened(fromUserId);
        }

        @Override
        public void closed() {
            dropChats();
        }
    }
}
