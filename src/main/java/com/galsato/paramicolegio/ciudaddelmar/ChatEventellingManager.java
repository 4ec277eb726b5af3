/*
 * Keeps one shared manager that loads the app's chat list and connects it to QuickBlox chat and
 * video calls. Loading is a chain of asynchronous steps: init asks ChatService for the config,
 * then for the chats, then opens a QuickBlox session and logs into chat. After login it fetches
 * the dialogs, pairs them with the chats and looks up the users who take part. Each step that
 * fails, and the final success, sets ready, calls every waiting observer once and broadcasts
 * ACTION_DIALOGS_LOADED. Incoming messages update the matching chat's dialog and are rebroadcast
 * inside the app.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListenerImpl;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.ChatConfig;
import com.galsato.paramicolegio.ciudaddelmar.services.EventellingCallService;
import com.galsato.paramicolegio.ciudaddelmar.util.Util;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ChatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class ChatEventellingManager implements ChatService.ChatServiceCallback {
    /**
     * The app's own chat records. onChatsResult refills this same list and getDialogsCallback
     * attaches QBDialog objects to it. Observers get this live list, so later reloads change what
     * they hold.
     */
    private List<Chat> chats;
    private ConnectionListener connectionListener = new ChatConnectionListener();
    /**
     * QuickBlox users keyed by user id, rebuilt in full by setDialogsUsers after the dialogs are
     * loaded.
     */
    private Map<Integer, QBUser> dialogsUsers = new HashMap<Integer, QBUser>();
    /**
     * Live QuickBlox chats keyed by dialog id. Private chats are added in generatePrivateChat;
     * group chats are added only once their join succeeds.
     */
    private Map<String, QBChat> qbChats = new HashMap<String, QBChat>();
    /**
     * The first attachment of each incoming message, keyed by the message id, because
     * processMessage strips attachments before rebroadcasting.
     */
    private Map<String, QBAttachment> attachmentMap = new HashMap<String, QBAttachment>();
    /**
     * Set true when loading ends, whether it worked or not. getDialogsWithUsers starts a new
     * request only when it is true.
     */
    private boolean ready = false;
    /**
     * One-shot listeners: informObservers and informObserversOperationResult call each one once
     * and then empty the list.
     */
    private List<IChatEventellingObserver> observers = new ArrayList<IChatEventellingObserver>();

    /**
     * Cleared by logout, so the next getInstance builds a fresh manager with no config and ready
     * false.
     */
    private static ChatEventellingManager instance;
    private static final String TAG = ChatEventellingManager.class.getSimpleName();
    /**
     * Passed to startAutoSendPresence in loginCallback, so presence is sent every 30 seconds.
     */
    private static final int AUTO_PRESENCE_INTERVAL_IN_SECONDS = 30;

    private QBChatService qbChatService;
    private ChatService chatService;
    private ChatConfig chatConfig;
    private QBUser user;
    private Context context;

    private QBRTCSession currentCallSession;
    /**
     * Kept so that a later login can unregister it before registering a new one.
     */
    private QBVideoChatSignalingManagerListener signalingListener;

    private ChatEventellingManager(Context context) {
        this.context = context;
        this.chats = new ArrayList<Chat>();
    }

    /**
     * Lazily creates the instance. The context is stored only on the first call; later calls
     * return the existing manager and ignore their argument.
     */
    public static ChatEventellingManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatEventellingManager(context);
        }
        return instance;
    }

    /**
     * Starts the loading chain only while no config is stored. Because chatService is created
     * here, init must run before getDialogsWithUsers or silenceChat reach chatService.
     */
    public void init() {
        if (chatConfig == null) {
            chatService = new ChatService(context, this);
            chatService.getChatConfig();
        }
    }

    public interface IChatEventellingObserver {
        /**
         * Receives the live chats list and the user map once a load ends. On failure the list may
         * have been cleared.
         */
        void onDialogsResult(List<Chat> chats, Map<Integer, QBUser> dialogsUsers);

        /**
         * Receives the outcome of a silence request made through silenceChat.
         */
        void operationResult(boolean ok);
    }

    public boolean isReady() {
        return ready;
    }

    public List<Chat> getChats() {
        return chats;
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public QBUser getUser() {
        return user;
    }

    /**
     * When a load has already ended, restarts it: from the config if there is none, otherwise from
     * the chat list. Either way the observer is added and is told at the next informObservers
     * call.
     */
    public void getDialogsWithUsers(final IChatEventellingObserver observer) {        
    	if (ready) {
    		if(chatConfig == null) {
    			chatService.getChatConfig();
    		} else {
    			chatService.getChats();
    		}    		
    	}
    	addChatEventellingManagerObserver(observer);
    }

    /**
     * For private dialogs, a chat matches when its admin id equals the dialog's opponent; the loop
     * goes on, so the last match wins. Group chats match on dialog id and the first match stops
     * the loop. Returns "" when nothing matches.
     */
    public String getChatName(QBDialog qbDialog) {
        String name = "";
        for (Chat chat : chats) {
            if (qbDialog.getType() == QBDialogType.PRIVATE && chat.getChatType() == QBDialogType.PRIVATE.getCode()) {
                if (chat.getQbDialogAdminId() == getOpponentIdFromDialog(qbDialog)) {
                    name = chat.getName();
                }
            } else if (qbDialog.getType() == QBDialogType.GROUP && chat.getChatType() == QBDialogType.GROUP.getCode()) {
                if (chat.getQbDialogId().equals(qbDialog.getDialogId())) {
                    name = chat.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Falls back to the id as text, so an unknown user 42 is shown as "42".
     */
    public String getUserNameById(int id) {
        return dialogsUsers.get(id) != null ? dialogsUsers.get(id).getFullName() : String.valueOf(id);
    }

    /**
     * Counts chats that have unread messages, not the messages: two chats with 3 and 1 unread give
     * 2.
     */
    public int getDialogsPendingCount() {
        int result = 0;
        for (Chat chat : chats) {
            if (chat.getQbDialog() != null) {
                if (chat.getQbDialog().getUnreadMessageCount() != null && chat.getQbDialog().getUnreadMessageCount() > 0) {
                    result++;
                }
            }
        }
        return result;
    }

    public void addChatEventellingManagerObserver(IChatEventellingObserver observer) {

        observers.add(observer);
    }

    /**
     * List.remove drops only the first occurrence, so an observer added twice stays registered
     * once.
     */
    public void removeChatEventellingManagerObserver(IChatEventellingObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * Moves the chat that holds this dialog to index 0, so [A, B, C] with C's dialog becomes [C,
     * A, B]. The dialog must belong to a listed chat, because aux is used as an index without a
     * check.
     */
    public void setDialogFirstPosition(QBDialog qbDialog) {
        int aux = 0;
        for (Chat chat : chats) {
            if (chat.getQbDialogId().equals(qbDialog.getDialogId()))
                break;
            aux++;
        }
        Chat chat = chats.get(aux);
        chats.remove(aux);
        chats.add(0, chat);
    }

    /**
     * Attaches a newly obtained private dialog to each private chat whose admin id equals the
     * dialog's opponent. It also stores the dialog id and registers the QBPrivateChat, so
     * getQBChat works for that dialog afterwards.
     */
    public void setQBDialogToChat(int adminId, QBDialog qbDialog) {
        for (Chat chat : chats) {
            if (chat.getChatType() == QBDialogType.PRIVATE.getCode()) {
                int opponentId = getOpponentIdFromDialog(qbDialog);
                if (chat.getQbDialogAdminId() == opponentId) {
                    chat.setQbDialog(qbDialog);
                    chat.setQbDialogId(qbDialog.getDialogId());
                    generatePrivateChat(opponentId, qbDialog);
                }
            }
        }
    }

    public QBAttachment getAttachment(String messageId) {
        return attachmentMap.get(messageId);
    }

    /**
     * The logout request is asynchronous, but the listener removal and the clearing of instance
     * happen at once, without waiting for its result.
     */
    public void logout() {
        if (qbChatService != null && qbChatService.isLoggedIn()) {
            qbChatService.logout(new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    Log.d(TAG, "Logout correctamente");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "Logout correctamente");
                }

                @Override
                public void onError(List list) {
                    Log.w(TAG, "Error Logout");
                }
            });
        }
        if (qbChatService != null) {
            qbChatService.removeConnectionListener(connectionListener);
        }
        instance = null;
    }

    /**
     * Returns null for a dialog with no generated private chat or with a group join that has not
     * yet succeeded.
     */
    public QBChat getQBChat(String dialogId) {
        return qbChats.get(dialogId);
    }

    public QBRTCSession getCurrentCallSession() {
        return currentCallSession;
    }

    public void setCurrentCallSession(QBRTCSession currentCallSession) {
        this.currentCallSession = currentCallSession;
    }

    /**
     * Registers the observer before asking, then sends the opposite of the chat's current silenced
     * flag to toggle it. The answer comes back through operationResult. A chat of any other type
     * sends no request and leaves the observer waiting.
     */
    public void silenceChat(final Chat chat, final IChatEventellingObserver observer) {
        observers.add(observer);
        if (chat.getChatType() == QBDialogType.PRIVATE.getCode()) {
            chatService.silencePrivateChat(chat.getChatRoomId(), !chat.isSilenced());
        } else if (chat.getChatType() == QBDialogType.GROUP.getCode()) {
            chatService.silenceGroupChat(chat.getChatRoomId(), !chat.isSilenced());
        }
    }

    @Override
    public void onChatConfigResult(ChatConfig chatConfig) {
        if (chatConfig != null) {
            this.chatConfig = chatConfig;
            chatService.getChats();
        } else {
            ready = true;
            informObservers();
            sendBroadcastEndChats(false);
        }
    }

    @Override
    public void onChatsResult(List<Chat> chats) {
        if (chats != null) {
            this.chats.clear();
            this.chats.addAll(chats);
            if (!QBChatService.isInitialized()) {
                QBSettings.getInstance().fastConfigInit(chatConfig.getApplicationId(), chatConfig.getAuthKey(), chatConfig.getAuthSecret());
                QBChatService.setDebugEnabled(true);
                QBChatService.init(context);
                Log.d(TAG, "Initialise QBChatService");
            }
            qbChatService = QBChatService.getInstance();
            // Runs each time the chat list arrives, so the listener is added again on every
            // reload.
            qbChatService.addConnectionListener(connectionListener);
            if (!chatConfig.hasUserValid()) {
                ready = true;
                informObservers();
                sendBroadcastEndChats(false);
            } else {
                user = new QBUser();
                user.setLogin(chatConfig.getChatUser());
                user.setPassword(chatConfig.getChatPassword());
                QBAuth.createSession(user, createSessionCallback);
            }
        } else {
            ready = true;
            informObservers();
            sendBroadcastEndChats(false);
        }
    }

    @Override
    public void onChatServiceError(String serviceError) {
        Log.d(TAG, serviceError);
        ready = true;
        informObservers();
        sendBroadcastEndChats(false);
    }

    @Override
    public void onUsernamesResult(Map<Integer, String> usernames) {
        Log.d(TAG, "LLega aquí");
    }

    @Override
    public void onDialogCreateResult(String dialogId) {
        Log.d(TAG, "LLega aquí");
    }

    @Override
    public void operationResult(boolean ok) {
        informObserversOperationResult(ok);
    }

    /**
     * Ends a successful load. Users are keyed by id, so a duplicate id keeps the last entry. The
     * broadcast goes out before observers are called.
     */
    public void setDialogsUsers(List<QBUser> users) {
        dialogsUsers.clear();
        for (QBUser user : users) {
            dialogsUsers.put(user.getId(), user);
        }
        ready = true;
        sendBroadcastEndChats(true);
        informObservers();
    }

    private void informObservers() {
        // Iterates over a copy, because removeChatEventellingManagerObserver changes the list
        // inside the loop. The clear below then drops anything left.
        for (IChatEventellingObserver observer : new ArrayList<IChatEventellingObserver>(observers)) {
            observer.onDialogsResult(chats, dialogsUsers);
            removeChatEventellingManagerObserver(observer);
        }
        observers.clear();
    }

    private void informObserversOperationResult(boolean ok) {
        for (IChatEventellingObserver observer : new ArrayList<IChatEventellingObserver>(observers)) {
            observer.operationResult(ok);
            removeChatEventellingManagerObserver(observer);
        }
        observers.clear();
    }

    /**
     * Reuses the private chat already open with this opponent and creates one with a message
     * listener only when none exists. It then maps the dialog id to it.
     */
    private void generatePrivateChat(int opponent, QBDialog qbDialog) {
        QBPrivateChat privateChat = QBChatService.getInstance().getPrivateChatManager().getChat(opponent);
        if (privateChat == null) {
            privateChat = QBChatService.getInstance().getPrivateChatManager().createChat(opponent, new ChatQBMessageListener());
        }
        qbChats.put(qbDialog.getDialogId(), privateChat);
    }

    /**
     * Message listener shared by private and group chats. It saves attachments, updates the
     * matching chat's dialog and rebroadcasts the message.
     */
    private class ChatQBMessageListener extends QBMessageListenerImpl {
        @Override
        public void processMessage(QBChat qbChat, final QBChatMessage qbChatMessage) {
            Log.d(TAG, "processMessage");
            if (qbChatMessage.getAttachments().size() > 0) {
                // Only the first attachment is stored and downloaded
                for (QBAttachment qbAttachment : qbChatMessage.getAttachments()) {
                    attachmentMap.put(qbChatMessage.getId(), qbAttachment);
                    final String fileId = qbAttachment.getId();
                    // The download is started from a runnable posted to the main thread.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The attachment id must be numeric text, since Integer.valueOf parses
                            // it.
                            QBContent.downloadFileTask(Integer.valueOf(fileId), new QBEntityCallbackImpl<InputStream>() {
                                @Override
                                public void onSuccess(InputStream inputStream, Bundle bundle) {
                                    // Each download goes to a new external file in the pictures
                                    // folder; a copy failure is only logged.
                                    File file = Util.createExternalFile(context, context.getString(R.string.pictures_folder_name));
                                    try {
                                        FileUtils.copyInputStreamToFile(inputStream, file);
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error descargando fichero :(");
                                    }
                                }

                                @Override
                                public void onError(List<String> list) {
                                    Log.d(TAG, "Error descargando fichero");
                                }
                            });
                        }
                    });
                    break;
                }
                // Attachments are removed before the message is broadcast, so receivers find them
                // through getAttachment with the message id.
                qbChatMessage.setAttachments(null);
            }
            // Only the first chat whose dialog id matches is updated. The unread count goes from
            // null to 1, or from 4 to 5.
            for (Chat chat : chats) {
                if (chat.getQbDialog() != null && chat.getQbDialogId() != null && chat.getQbDialogId().equals(qbChatMessage.getDialogId())) {
                    QBDialog qbDialog = chat.getQbDialog();
                    qbDialog.setLastMessage(qbChatMessage.getBody());
                    qbDialog.setLastMessageDateSent(qbChatMessage.getDateSent());
                    qbDialog.setLastMessageUserId(qbChatMessage.getSenderId());
                    qbDialog.setUnreadMessageCount(qbDialog.getUnreadMessageCount() != null ? qbDialog.getUnreadMessageCount() + 1 : 1);
                    Intent intentPush = new Intent();
                    intentPush.setAction(EventellingApplication.ACTION_NOTIFICATION_PUSH_CHAT);
                    // Sent through the app's LocalBroadcastManager, so only the app's own open
                    // screens get it.
                    intentPush.setPackage(context.getPackageName());
                    intentPush.putExtra(EventellingApplication.EXTRA_CHAT_DIALOG_ID, qbChatMessage.getDialogId());
                    intentPush.putExtra(EventellingApplication.EXTRA_CHAT_QB_MESSAGE, qbChatMessage);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentPush);
                    break;
                }
            }
        }

        @Override
        public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbChatMessage) {
            Log.d(TAG, "processError");
        }
    }

    /**
     * Completes a group room join started in getDialogsCallback.
     */
    private class JoinConversationCallback extends QBEntityCallbackImpl {
        private QBGroupChat qbGroupChat;
        private String dialogId;

        public JoinConversationCallback(QBGroupChat qbGroupChat, String dialogId) {
            this.qbGroupChat = qbGroupChat;
            this.dialogId = dialogId;
        }

        @Override
        public void onSuccess() {
            // The listener and the qbChats entry are added only after the join succeeds. A failed
            // join leaves the dialog without a chat. A room joined again keeps its one listener.
            if (qbChats.get(dialogId) != qbGroupChat) {
                qbGroupChat.addMessageListener(new ChatQBMessageListener());
            }
            qbChats.put(dialogId, qbGroupChat);
        }

        @Override
        public void onError(List list) {

        }
    }

    /**
     * Returns the first occupant that is not the logged-in user, or 0 when there is none. For
     * example, occupants [7, 12] with user 7 give 12. user must already be set, which
     * onChatsResult does before opening the session.
     */
    public int getOpponentIdFromDialog(QBDialog dialog) {
        int opponentId = 0;
        List<Integer> occupants = dialog.getOccupants();
        for (Integer id : occupants) {
            if (!id.equals(user.getId())) {
                opponentId = id;
                break;
            }
        }
        return opponentId;
    }

    /**
     * On success the user gets its QuickBlox id from the session. Without a valid config user it
     * signs up first. Otherwise it logs into chat, or calls loginCallback at once when already
     * logged in.
     */
    public QBEntityCallbackImpl createSessionCallback = new QBEntityCallbackImpl<QBSession>() {
        @Override
        public void onSuccess(QBSession session, Bundle params) {
            if (user == null) {
                user = new QBUser();
                user.setLogin(chatConfig.getChatUser());
                user.setPassword(chatConfig.getChatPassword());
            }
            user.setId(session.getUserId());
            if (!chatConfig.hasUserValid()) {
                QBUsers.signUp(user, registerUserCallback);
            } else {
                if (!qbChatService.isLoggedIn()) {
                    qbChatService.login(user, loginCallback);
                } else {
                    loginCallback.onSuccess();
                }
            }
        }

        @Override
        public void onError(List<String> error) {
            Log.e(TAG, "Error: ");
            chats.clear();
            ready = true;
            informObservers();
            sendBroadcastEndChats(false);
        }
    };

    /**
     * Stores the new account id in the config, then signs in with the manager's own user, which
     * holds the password, not the returned one.
     */
    private QBEntityCallbackImpl<QBUser> registerUserCallback = new QBEntityCallbackImpl<QBUser>() {
        @Override
        public void onSuccess(QBUser user, Bundle args) {
            chatConfig.setOccupantIdQB(user.getId());
            QBUsers.signIn(ChatEventellingManager.this.user, signInCallback);
        }

        @Override
        public void onError(List<String> errors) {
            Log.d(TAG, "Error: ");
            ready = true;
            informObservers();
            sendBroadcastEndChats(false);
        }
    };

    /**
     * After sign-in, the chat login goes on with the same login callback as the direct path.
     */
    private QBEntityCallbackImpl<QBUser> signInCallback = new QBEntityCallbackImpl<QBUser>() {
        @Override
        public void onSuccess(QBUser user, Bundle args) {
            qbChatService.login(ChatEventellingManager.this.user, loginCallback);
        }

        @Override
        public void onError(List<String> errors) {
            Log.d(TAG, "Error: ");
            ready = true;
            informObservers();
            sendBroadcastEndChats(false);
        }
    };

    /**
     * Runs after chat login. It starts presence, requests the dialogs on the main thread, and
     * swaps in a fresh signaling listener that hands remote signaling to the RTC client. Last, it
     * starts the call service.
     */
    QBEntityCallbackImpl loginCallback = new QBEntityCallbackImpl() {
        @Override
        public void onSuccess() {
            try {
                // A NotLoggedInException is only printed; the dialog request still goes ahead.
                qbChatService.startAutoSendPresence(AUTO_PRESENCE_INTERVAL_IN_SECONDS);
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            }
            final QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
            // At most 100 dialogs are requested, so any dialogs past the first 100 stay unpaired.
            customObjectRequestBuilder.setPagesLimit(100);
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    QBChatService.getChatDialogs(null, customObjectRequestBuilder, getDialogsCallback);
                }
            });
            // A reload while logged in runs this again: the listener of the earlier run is taken
            // off first, so remote signaling reaches the RTC client once.
            if (signalingListener != null) {
                QBChatService.getInstance().getVideoChatWebRTCSignalingManager().removeSignalingManagerListener(signalingListener);
            }
            signalingListener = new QBVideoChatSignalingManagerListener() {
                @Override
                public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                    if (!createdLocally) {
                        QBRTCClient.getInstance().addSignaling((QBWebRTCSignaling) qbSignaling);
                    }
                }
            };
            QBChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener(signalingListener);
            // Started on every successful login, including reloads.
            Intent intent = new Intent(context, EventellingCallService.class);
            context.startService(intent);
        }

        @Override
        public void onError(List errors) {
            ready = true;
            chats.clear();
            informObservers();
            Log.e(TAG, "Error: ");
            sendBroadcastEndChats(false);
        }
    };

    /**
     * Pairs each returned dialog with the app's chats, then asks for every occupant's user record.
     */
    QBEntityCallbackImpl getDialogsCallback = new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
        @Override
        public void onSuccess(ArrayList<QBDialog> dialogs, Bundle params) {
            if (dialogs != null && !dialogs.isEmpty()) {
                for (QBDialog qbDialog : dialogs) {
                    if (qbDialog.getType() == QBDialogType.PRIVATE) {
                        for (Chat chat : chats) {
                            // A private chat matched by its stored dialog id also gets a
                            // QBPrivateChat. A chat matched only by admin id gets just the dialog,
                            // so getQBChat stays null for it until setQBDialogToChat runs.
                            int opponentId = getOpponentIdFromDialog(qbDialog);
                            // Private chats must have a non-null dialog id here, since isEmpty is
                            // called on it.
                            if (chat.getChatType() == QBDialogType.PRIVATE.getCode() && !chat.getQbDialogId().isEmpty() && chat.getQbDialogId().equals(qbDialog.getDialogId())) {
                                chat.setQbDialog(qbDialog);
                                generatePrivateChat(opponentId, qbDialog);
                                break;
                            } else if (chat.getChatType() == QBDialogType.PRIVATE.getCode() && chat.getQbDialogAdminId() == opponentId) {
                                chat.setQbDialog(qbDialog);
                                break;
                            }
                        }
                    } else if (qbDialog.getType() == QBDialogType.GROUP) {
                        for (Chat chat : chats) {
                            // Group chats must also have a non-null dialog id, since equals is
                            // called on it.
                            if (chat.getChatType() == QBDialogType.GROUP.getCode() && chat.getQbDialogId().equals(qbDialog.getDialogId())) {
                                chat.setQbDialog(qbDialog);
                                // The room is joined asynchronously, and the qbChats entry appears
                                // only when JoinConversationCallback succeeds.
                                QBGroupChat qbGroupChat = QBChatService.getInstance().getGroupChatManager().createGroupChat(qbDialog.getRoomJid());
                                DiscussionHistory history = new DiscussionHistory();
                                // Join the room without fetching previous messages
                                history.setMaxStanzas(0);
                                qbGroupChat.join(history, new JoinConversationCallback(qbGroupChat, qbDialog.getDialogId()));
                                break;
                            }
                        }
                    }
                }
            }
            // Collects occupants of every dialog, duplicates and the current user included.
            // Dialogs [7, 12] and [7, 15] give [7, 12, 7, 15], and the page size 4 fetches them in
            // one page.
            List<Integer> usersIDs = new ArrayList<Integer>();
            for (QBDialog dialog : dialogs) {
                usersIDs.addAll(dialog.getOccupants());
            }
            QBPagedRequestBuilder requestBuilder = new QBPagedRequestBuilder();
            requestBuilder.setPage(1);
            requestBuilder.setPerPage(usersIDs.size());
            QBUsers.getUsersByIDs(usersIDs, requestBuilder, getUsersByIdsCallback);
        }

        @Override
        public void onError(List<String> errors) {
            ready = true;
            chats.clear();
            informObservers();
            Log.e(TAG, "Error: ");
            sendBroadcastEndChats(false);
        }
    };

    QBEntityCallbackImpl getUsersByIdsCallback = new QBEntityCallbackImpl<ArrayList<QBUser>>() {
        // Hands the users to setDialogsUsers, which marks loading as done and successful.
        @Override
        public void onSuccess(ArrayList<QBUser> users, Bundle params) {
            ChatEventellingManager.this.setDialogsUsers(users);
        }

        @Override
        public void onError(List<String> errors) {
            ready = true;
            chats.clear();
            informObservers();
            Log.e(TAG, "Error: ");
            sendBroadcastEndChats(false);
        }
    };

    /**
     * Receives connection events from the chat service but takes no action on any of them.
     */
    private class ChatConnectionListener implements ConnectionListener {
        @Override
        public void connected(XMPPConnection connection) {

        }

        @Override
        public void authenticated(XMPPConnection connection) {

        }

        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(Exception e) {
        }

        @Override
        public void reconnectingIn(int seconds) {

        }

        @Override
        public void reconnectionSuccessful() {

        }

        @Override
        public void reconnectionFailed(Exception error) {

        }
    }

    /**
     * Sent with context.sendBroadcast, limited to this app's package by setPackage. The extra
     * tells receivers whether loading ended with users loaded (true) or with a failure (false).
     */
    private void sendBroadcastEndChats(boolean hasDialog) {
        Intent intent = new Intent(EventellingApplication.ACTION_DIALOGS_LOADED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EventellingApplication.EXTRA_HAS_DIALOG, hasDialog);
        context.sendBroadcast(intent);
    }
}
