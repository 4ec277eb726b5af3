// Stand-in for the chat SDK's message attachment, written from the app's callers: type ("photo"), id (the
// numeric file id as text) and URL.
package com.quickblox.chat.model;

import java.io.Serializable;

public class QBAttachment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private String id;
    private String url;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    QBAttachment copy() {
        QBAttachment c = new QBAttachment(type);
        c.id = id;
        c.url = url;
        return c;
    }
}
