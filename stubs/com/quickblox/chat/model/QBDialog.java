// Stand-in for the chat SDK's dialog, written from the app's callers. Serializable (not Parcelable): the app
// puts it in intents and parcels. Each call that returns dialogs hands out fresh copies.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QBDialog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dialogId;
    private QBDialogType type;
    private String name;
    private ArrayList<Integer> occupants = new ArrayList<Integer>();
    private String roomJid;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private Integer unreadMessageCount;

    public QBDialog() {
    }

    public QBDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    public void setOccupantsIds(List<Integer> ids) {
        occupants = new ArrayList<Integer>(ids);
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds; 0 = no message. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public QBDialog copy() {
        QBDialog c = new QBDialog(dialogId);
        c.type = type;
        c.name = name;
        c.occupants = new ArrayList<Integer>(occupants);
        c.roomJid = roomJid;
        c.lastMessage = lastMessage;
        c.lastMessageDateSent = lastMessageDateSent;
        c.lastMessageUserId = lastMessageUserId;
        c.unreadMessageCount = unreadMessageCount;
        return c;
    }
}
