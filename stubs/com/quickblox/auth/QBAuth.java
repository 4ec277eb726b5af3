// Stand-in for the chat SDK's session calls, written from the app's callers: the application credentials set
// in QBSettings must match the local server's, and a user session also needs the user's login (or id) and
// password. Answers onSuccess(session, params) or onError(errors) on the main looper.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;
import com.quickblox.core.QBSettings;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    /** An application-only session: its user id is 0. */
    public static void createSession(QBEntityCallback<QBSession> callback) {
        QBLocalServer server = QBLocalServer.get();
        String error = server.checkApplication(QBSettings.getInstance());
        if (error != null) {
            QBLocalServer.error(callback, error);
            return;
        }
        server.setSessionUser(0);
        QBLocalServer.success(callback, new QBSession(0));
    }

    public static void createSession(QBUser user, QBEntityCallback<QBSession> callback) {
        QBLocalServer server = QBLocalServer.get();
        String error = server.checkApplication(QBSettings.getInstance());
        if (error != null) {
            QBLocalServer.error(callback, error);
            return;
        }
        QBUser found = server.authenticate(user);
        if (found == null) {
            QBLocalServer.error(callback, "Unauthorized");
            return;
        }
        server.setSessionUser(found.getId());
        QBLocalServer.success(callback, new QBSession(found.getId()));
    }
}
