// Stand-in for the chat SDK's session, written from the app's callers: the session's user id (0 for an
// application-only session, never null).
package com.quickblox.auth.model;

public class QBSession {
    private final int userId;

    public QBSession(int userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
