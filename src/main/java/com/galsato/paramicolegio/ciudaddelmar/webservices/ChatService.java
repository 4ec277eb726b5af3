/*
 * Sends the chat-related SOAP requests for the logged-in user: chat configuration, available
 * chats, room user names, registering a new one-to-admin dialog, pushes to an opponent or a group,
 * and silencing private or group chats. Every request carries the current user's id and receiver
 * id. All replies arrive in connectionResult, which tells them apart by trying readers in a fixed
 * order: config, user-name map, OkMessage, boolean Value, chat list. The gettingConfig flag, set
 * only by getChatConfig, cuts that chain short while a config reply is awaited.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.ChatConfig;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ChatService extends Service {

    private static final String TAG = ChatService.class.getSimpleName();
    public static final String SOAP_PROPERTY_QUICK_BLOX_OCUPPANT_ID = "QuickBloxOcuppantId";
    public static final String SOAP_PROPERTY_USER_NAME = "UserName";
    private static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";
    private static final String SOAP_PROPERTY_VALUE = "Value";

    /**
     * Every path in this class calls this callback without a null check, except the last error
     * report in connectionResult.
     */
    private ChatServiceCallback callback;
    /**
     * Set by getChatConfig and cleared when its answer comes (a config, an error or a response
     * that does not parse). While it is set, any response that is not a config is reported as
     * missing configuration instead of being tried as the other kinds.
     */
    private boolean gettingConfig = false;

    public ChatService(Context context, ChatServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * One callback receives the results of all requests. Which method fires depends on how the
     * reply parses, not on which request was sent, except while gettingConfig is set.
     */
    public interface ChatServiceCallback {
        void onChatServiceError(String error);
        void onChatConfigResult(ChatConfig config);
        void onChatsResult(List<Chat> chats);
        void operationResult(boolean ok);
        void onUsernamesResult(Map<Integer, String> usernames);
        void onDialogCreateResult(String dialogId);
    }

    /**
     * Reports "Usuario inválido" and sends nothing when no user is logged in. The flag is set
     * before execute so that it is already in place when the reply is handled.
     */
    public void getChatConfig() {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        if (user == null) {
            callback.onChatServiceError("Usuario inválido");
            return;
        }
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        gettingConfig = true;
        execute(SOAPMethod.GET_CHAT_CONFIG, parameters);
    }

    /**
     * The reply is expected to parse as a Chat list, which is the last reader tried in
     * connectionResult, so it is reached only after every earlier reader has failed.
     */
    public void getChats() {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        execute(SOAPMethod.GET_CHAT_AVAILABLE, parameters);
    }

    /**
     * A reply of child objects, each with QuickBloxOcuppantId and UserName, is turned by
     * getChatNames into the map passed to onUsernamesResult.
     */
    public void getChatUsernames(int chatRoomId, String quickBloxDialogId) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ROOM_ID, chatRoomId);
        parameters.put(EventellingApplication.QB_DIALOG_ID, quickBloxDialogId);
        execute(SOAPMethod.GET_CHAT_ROOM_USERS, parameters);
    }

    /**
     * A reply carrying OkMessage is passed as the string argument of onDialogCreateResult.
     */
    public void newDialogCreated(int chatOneToAdminId, String quickBloxDialogId, String normalUserQuickbloxOccupantId) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ONE_TO_ADMIN_ID, chatOneToAdminId);
        parameters.put(EventellingApplication.QB_DIALOG_ID, quickBloxDialogId);
        parameters.put(EventellingApplication.NORMAL_USER_QB_OCCUPANT_ID, normalUserQuickbloxOccupantId);
        execute(SOAPMethod.CREATE_CHAT_ONE_TO_ADMIN, parameters);
    }

    public void sendPush(int chatOneToAdminId, String quickBloxDialogId, String chatOpponentQuickBloxOccupantId, String pushMessage) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ONE_TO_ADMIN_ID, chatOneToAdminId);
        parameters.put(EventellingApplication.QB_DIALOG_ID, quickBloxDialogId);
        parameters.put(EventellingApplication.CHAT_OPPONENT_QB_OCCUPANT_ID, chatOpponentQuickBloxOccupantId);
        try {
            // Encodes with the platform default charset and decodes as UTF-8, which gives back the
            // same text when the default is UTF-8, as it is on Android. If the exception were
            // thrown, PUSH_MESSAGE would be left out but the request still sent. UTF-8 is a
            // charset every Java platform must support.
            parameters.put(EventellingApplication.PUSH_MESSAGE, new String(pushMessage.getBytes(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        execute(SOAPMethod.SEND_PUSH_TO_CHAT_OPPONENT, parameters);
    }

    /**
     * Same as sendPush but for a group room: it identifies the room by chatRoomId and sends no
     * opponent occupant id.
     */
    public void sendGroupPush(int chatRoomId, String quickBloxDialogId, String pushMessage) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ROOM_ID, chatRoomId);
        parameters.put(EventellingApplication.QB_DIALOG_ID, quickBloxDialogId);
        try {
            parameters.put(EventellingApplication.PUSH_MESSAGE, new String(pushMessage.getBytes(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        execute(SOAPMethod.SEND_PUSH_TO_CHAT_GROUP, parameters);
    }

    public void silencePrivateChat(int chatOneToAdminId, boolean silenceBoolean) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ONE_TO_ADMIN_ID, chatOneToAdminId);
        // The flag is sent as the text "true" or "false". A reply with a boolean Value reaches
        // operationResult.
        parameters.put(EventellingApplication.SILENCE, String.valueOf(silenceBoolean));
        execute(SOAPMethod.SILENCE_CHAT_PRIVATE, parameters);
    }

    public void silenceGroupChat(int chatRoomId, boolean silenceBoolean) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.CHAT_ROOM_ID, chatRoomId);
        parameters.put(EventellingApplication.SILENCE, String.valueOf(silenceBoolean));
        execute(SOAPMethod.SILENCE_CHAT_GROUP, parameters);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {
        // intento parsear la configuración de chat
        try {
            ChatConfig config = ChatConfig.fromSOAPObject(soapObject);
            // The flag is cleared before the callback runs, so a request made from inside
            // onChatConfigResult can set it again without it being lost.
            gettingConfig = false;
            callback.onChatConfigResult(config);
        } catch (SoapParseException e) {
            // While a config request is pending, any reply that is not a config ends as a "No hay
            // configuracion" error, and none of the other readers is tried.
            if (gettingConfig) {
                gettingConfig = false;
                callback.onChatServiceError("No hay configuracion");
                return;
            }
            Log.e(TAG, "Error obteniendo chat config, pruebo con los chats disponibles");
            try {
                Map<Integer, String> usernames = getChatNames(soapObject);
                // An empty map, as from a reply with no properties, is not reported and falls
                // through to the OkMessage check, just like a parse failure.
                if (usernames != null && !usernames.isEmpty()) {
                    callback.onUsernamesResult(usernames);
                    return;
                }
            } catch (SoapParseException e1) {
                Log.e(TAG, "Error obteniendo nombres de usuarios del chats, busco resultado creación mensaje");
            }
            try {
                String okMessage = soapObject.getProperty(SOAP_PROPERTY_OK_MESSAGE).toString();
                callback.onDialogCreateResult(okMessage);
            } catch (Exception e2) {
                Log.e(TAG, "Error obteniendo resultado creación mensaje, busco lista de chats");
                try {
                    // parseBoolean turns anything other than "true" (any letter case) into false.
                    // Only a Value that cannot be read falls through to the chat list.
                    boolean operationResult = Boolean.parseBoolean(soapObject.getProperty(SOAP_PROPERTY_VALUE).toString());
                    callback.operationResult(operationResult);
                } catch (Exception e4) {
                    Log.d(TAG, "Error buscando si la app está actualizada. Pruebo con el sponsor");
                    // intento parsear la lista de chats
                    try {
                        List<Chat> chats = Chat.fromSOAPObject(soapObject);
                        // Reached only when the reply has no readable OkMessage or Value and is
                        // not a non-empty name map.
                        callback.onChatsResult(chats);
                    } catch (SoapParseException e5) {
                        Log.e(TAG, "Error obteniendo chats, devuelvo error");
                        if (callback != null) callback.onChatServiceError("Error");
                    }
                }
            }
        }
    }

    @Override
    protected void connectionError(String error) {
        Log.d(TAG, error);
        // Clearing the flag here stops a later, unrelated reply from being misread as a missing
        // configuration.
        gettingConfig = false;
        callback.onChatServiceError(error);
    }

    /**
     * Every top-level property must be a SoapObject with an integer QuickBloxOcuppantId and a
     * UserName. Any cast, number or lookup failure becomes a SoapParseException. For example,
     * children (12, "x") and (34, "y") give {12="x", 34="y"}. A repeated id keeps the later name,
     * and a reply with no properties gives an empty map.
     */
    private Map<Integer, String> getChatNames(SoapObject soapObject) throws SoapParseException {
        Map<Integer, String> usernames = new HashMap<>();
        try {
            for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                SoapObject soapChatName = (SoapObject) soapObject.getProperty(i);
                int id = Integer.parseInt(soapChatName.getProperty(SOAP_PROPERTY_QUICK_BLOX_OCUPPANT_ID).toString());
                String name = soapChatName.getProperty(SOAP_PROPERTY_USER_NAME).toString();
                usernames.put(id, name);
            }
        } catch (Exception e) {
            throw new SoapParseException("Excepción obteniendo Chats");
        }
        return usernames;
    }
}
