// Stand-in for the chat SDK's user calls, written from the app's callers: sign-up, sign-in and users by ids,
// against the local server. Answers onSuccess(result, params) or onError(errors) on the main looper.
package com.quickblox.users;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {
    /** A new user from the login and password (the login must be free); the result carries its id. */
    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        if (user == null || isEmpty(user.getLogin()) || isEmpty(user.getPassword())) {
            QBLocalServer.error(callback, "login and password are required");
            return;
        }
        QBUser created = QBLocalServer.get().addUser(user.getLogin(), user.getPassword(), user.getFullName());
        if (created == null) {
            QBLocalServer.error(callback, "login has already been taken");
        } else {
            QBLocalServer.success(callback, created);
        }
    }

    /** Checks the login (or id) and password; the session becomes that user's. */
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUser found = QBLocalServer.get().authenticate(user);
        if (found == null) {
            QBLocalServer.error(callback, "Unauthorized");
        } else {
            QBLocalServer.get().setSessionUser(found.getId());
            QBLocalServer.success(callback, found);
        }
    }

    /** The distinct known users among the ids (an empty list gives an empty list). */
    public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder, QBEntityCallback<ArrayList<QBUser>> callback) {
        int page = builder == null ? 1 : builder.getPage();
        int perPage = builder == null ? 0 : builder.getPerPage();
        QBLocalServer.success(callback, QBLocalServer.get().users(ids, page, perPage));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
