/*
 * Declares the message store operations that DBMessageManager implements: listing, batch insert,
 * update, delete by id or all, and a pending count.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.model;

import com.galsato.paramicolegio.ciudaddelmar.model.Message;

import java.util.List;

public interface MessageDAO {

    List<Message> getAllMessages();
    void insertMessages(List<Message> messages);
    void updateMessage(Message message);
    void deleteMessage(int id);
    int getPendingMessagesCount();
    void deleteAllMessages();
}
