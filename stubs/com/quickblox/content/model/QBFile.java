// Stand-in for the chat SDK's stored file, written from the app's callers: numeric id and public URL.
package com.quickblox.content.model;

public class QBFile {
    private final Integer id;
    private final String publicUrl;

    public QBFile(int id, String publicUrl) {
        this.id = id;
        this.publicUrl = publicUrl;
    }

    public Integer getId() {
        return id;
    }

    public String getPublicUrl() {
        return publicUrl;
    }
}
