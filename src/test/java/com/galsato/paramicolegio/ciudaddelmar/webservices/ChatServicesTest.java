/*
 * Drives ChatService against the server for an account made by newUser, reading every answer
 * through the recording listener. onlyChat fetches the chat list and demands a single chat, so
 * tests can see how creating a dialog or silencing changes that chat. Success of silencing and
 * pushes comes back through a single operationResult callback.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import static org.junit.Assert.assertEquals;

import com.galsato.paramicolegio.ciudaddelmar.model.Chat;
import com.galsato.paramicolegio.ciudaddelmar.model.ChatConfig;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Chat configuration, chats, room users, private dialogs, silence and pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatServicesTest extends ServiceTestBase {

    /**
     * Dialog id of the group room with id 1, used for the room's user names and the group push.
     */
    private static final String ROOM_DIALOG = "5e0a00000000000000000001";

    private ChatService service() {
        return new ChatService(context, listener(ChatService.ChatServiceCallback.class));
    }

    private Chat onlyChat(ChatService service) {
        service.getChats();
        List<Chat> chats = result("onChatsResult");
        // A fresh account must see exactly one chat; any other count fails the calling test.
        assertEquals(1, chats.size());
        return chats.get(0);
    }

    @Test
    public void chatConfigGivesTheUsersQuickBloxAccount() {
        User user = newUser();
        service().getChatConfig();
        ChatConfig config = result("onChatConfigResult");
        // The chat user is "familia" followed by the receiver id, and the display name is the
        // first and last name newUser registers.
        assertEquals("familia" + user.getReceiverId(), config.getChatUser());
        assertEquals("Luisa Prueba", config.getChatUserName());
    }

    @Test
    public void chatsRoomUsersAndANewPrivateDialog() {
        newUser();
        ChatService service = service();
        Chat chat = onlyChat(service);
        // The name and the dialog id are joined, so this passes only when the dialog id is empty,
        // that is, when the chat has no private dialog yet.
        assertEquals("Secretaría", chat.getName() + chat.getQbDialogId());

        service.getChatUsernames(1, ROOM_DIALOG);
        Map<Integer, String> names = result("onUsernamesResult");
        assertEquals("Ana García López", names.get(102));

        // Stores a new dialog id for the chat room, which the listed chat then carries.
        service.newDialogCreated(chat.getChatRoomId(), "5e0a0000000000000000abcd", "0");
        assertEquals("5e0a0000000000000000abcd", result("onDialogCreateResult"));
        assertEquals("5e0a0000000000000000abcd", onlyChat(service).getQbDialogId());
    }

    @Test
    public void silencePrivateChatAndRoom() {
        newUser();
        ChatService service = service();
        service.silencePrivateChat(2, true);
        // Silencing reports its success through the shared operationResult callback.
        assertEquals(true, result("operationResult"));
        assertEquals(true, onlyChat(service).isSilenced());
        service.silenceGroupChat(1, true);
        assertEquals(true, result("operationResult"));
    }

    @Test
    public void pushToOpponentAndRoom() {
        newUser();
        ChatService service = service();
        service.sendPush(2, "5e0a00000000000000000002", "101", "Luisa Prueba: Hola");
        assertEquals(true, result("operationResult"));
        service.sendGroupPush(1, ROOM_DIALOG, "Luisa Prueba: Buenos días");
        assertEquals(true, result("operationResult"));
        // Opponent 99 with no dialog id must answer false rather than reach an error callback.
        service.sendPush(99, "", "101", "Luisa Prueba: Hola");
        assertEquals(false, result("operationResult"));
    }
}
