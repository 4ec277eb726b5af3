// Stand-in for the chat SDK's chat message, written from the app's callers. Serializable (not Parcelable):
// the app puts it in intents. Attachments are always a non-null ArrayList.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class QBChatMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String dialogId;
    private Integer senderId;
    private String body;
    private long dateSent;
    private HashMap<String, String> properties = new HashMap<String, String>();
    private ArrayList<QBAttachment> attachments = new ArrayList<QBAttachment>();

    public QBChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Seconds. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    /** null clears them. */
    public void setAttachments(Collection<QBAttachment> attachments) {
        this.attachments = new ArrayList<QBAttachment>();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    /** A deep copy, as each receiver gets its own. */
    public QBChatMessage copy() {
        QBChatMessage c = new QBChatMessage();
        c.id = id;
        c.dialogId = dialogId;
        c.senderId = senderId;
        c.body = body;
        c.dateSent = dateSent;
        c.properties = new HashMap<String, String>(properties);
        for (QBAttachment a : attachments) {
            c.attachments.add(a.copy());
        }
        return c;
    }
}
