// Stand-in for the chat service's server, written for the app's chat SDK replacement: one in-memory store
// per JVM (users, sessions, dialogs, messages with read marks, files), loaded from the data file named by the
// system property "eventelling.data" (default stubs/wsserver/data.xml; missing file = empty store), element
//   <quickblox applicationId authorizationKey authorizationSecret accountId accountKey>
//     <user id login password fullName/> <dialog id type="2|3" name occupants="101,102"/>
// Uploaded files are served over a loopback HTTP server started on first upload.
// Another user's traffic can be played through its public methods (sendMessage, openSignaling).
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class QBLocalServer {
    public static final String DATA_PROPERTY = "eventelling.data";
    public static final String DEFAULT_DATA_FILE = "stubs/wsserver/data.xml";

    /** A logged-in chat client. */
    public interface Connection {
        int getUserId();

        /** A message of the dialog, for an occupant (private: not the sender; group: the sender too). */
        void deliver(QBDialog dialog, QBChatMessage message);

        /** A remote user opened a call signaling channel to this client. */
        void signalingOpened(int fromUserId);

        /** The server dropped this client (reset): it is logged out, without callbacks. */
        void closed();
    }

    private static class Stored {
        final QBChatMessage message;
        final Set<Integer> readBy = new HashSet<Integer>();

        Stored(QBChatMessage message) {
            this.message = message;
        }
    }

    private static QBLocalServer instance;
    private static String filesUrl;

    private String applicationId = "";
    private String authorizationKey = "";
    private String authorizationSecret = "";
    private final Map<Integer, QBUser> users = new LinkedHashMap<Integer, QBUser>();
    private final Map<String, QBDialog> dialogs = new LinkedHashMap<String, QBDialog>();
    private final Map<String, List<Stored>> messages = new HashMap<String, List<Stored>>();
    private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final List<Connection> connections = new ArrayList<Connection>();
    private int sessionUserId = -1;
    private long nextId = 1;
    private int nextFileId = 1;

    private QBLocalServer() {
    }

    public static synchronized QBLocalServer get() {
        if (instance == null) {
            QBLocalServer server = new QBLocalServer();
            server.load(new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_FILE)));
            instance = server;
        }
        return instance;
    }

    /** Drops the store and logs every chat client out (a server restart): the next call reloads the data file. */
    public static synchronized void reset() {
        if (instance != null) {
            for (Connection connection : new ArrayList<Connection>(instance.connections)) {
                connection.closed();
            }
        }
        instance = null;
    }

    private void load(File file) {
        if (!file.isFile()) {
            return;
        }
        try {
            NodeList roots = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("quickblox");
            if (roots.getLength() == 0) {
                return;
            }
            Element root = (Element) roots.item(0);
            applicationId = root.getAttribute("applicationId");
            authorizationKey = root.getAttribute("authorizationKey");
            authorizationSecret = root.getAttribute("authorizationSecret");
            NodeList userNodes = root.getElementsByTagName("user");
            for (int i = 0; i < userNodes.getLength(); i++) {
                Element e = (Element) userNodes.item(i);
                QBUser user = new QBUser();
                user.setId(Integer.parseInt(e.getAttribute("id").trim()));
                user.setLogin(e.getAttribute("login"));
                user.setPassword(e.getAttribute("password"));
                user.setFullName(e.getAttribute("fullName"));
                users.put(user.getId(), user);
            }
            NodeList dialogNodes = root.getElementsByTagName("dialog");
            for (int i = 0; i < dialogNodes.getLength(); i++) {
                Element e = (Element) dialogNodes.item(i);
                List<Integer> occupants = new ArrayList<Integer>();
                for (String id : e.getAttribute("occupants").split(",")) {
                    if (!id.trim().isEmpty()) {
                        occupants.add(Integer.valueOf(id.trim()));
                    }
                }
                addDialog(e.getAttribute("id"), QBDialogType.parseByCode(Integer.parseInt(e.getAttribute("type").trim())),
                        e.getAttribute("name"), occupants);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the chat data file " + file, e);
        }
    }

    private QBDialog addDialog(String id, QBDialogType type, String name, List<Integer> occupants) {
        QBDialog dialog = new QBDialog(id);
        dialog.setType(type);
        dialog.setName(name);
        dialog.setOccupantsIds(occupants);
        if (type == QBDialogType.GROUP) {
            dialog.setRoomJid(applicationId + "_" + id + "@muc.chat.local");
        }
        dialogs.put(id, dialog);
        messages.put(id, new ArrayList<Stored>());
        return dialog;
    }

    private String newId() {
        String id;
        do {
            id = String.format("%024x", nextId++);
        } while (dialogs.containsKey(id));
        return id;
    }

    // ---- callbacks, on the main looper as the SDK does ----

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static <T> void success(final QBEntityCallback<T> callback, final T result) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result, new Bundle());
                }
            });
        }
    }

    public static void success(final QBEntityCallback callback) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public static void error(final QBEntityCallback callback, final String message) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<String> errors = new ArrayList<String>();
                    errors.add(message);
                    callback.onError(errors);
                }
            });
        }
    }

    // ---- application, sessions, users ----

    /** null if the settings match the data file's credentials (those it gives), else the error. */
    public synchronized String checkApplication(QBSettings settings) {
        if (!matches(applicationId, settings.getApplicationId())) {
            return "Unknown application id";
        }
        if (!matches(authorizationKey, settings.getAuthorizationKey()) || !matches(authorizationSecret, settings.getAuthorizationSecret())) {
            return "Unexpected signature";
        }
        return null;
    }

    private static boolean matches(String expected, String given) {
        return expected.isEmpty() || expected.equals(given);
    }

    /** 0 = application-only session. */
    public synchronized void setSessionUser(int userId) {
        sessionUserId = userId;
    }

    /** The user making REST calls: the chat-logged-in user, else the session's user; null if none. */
    public synchronized Integer callerId() {
        if (!connections.isEmpty()) {
            return connections.get(0).getUserId();
        }
        return sessionUserId > 0 ? sessionUserId : null;
    }

    /** The user matching the id (or, without an id, the login) and password, without its password; else null. */
    public synchronized QBUser authenticate(QBUser credentials) {
        if (credentials == null) {
            return null;
        }
        QBUser user = credentials.getId() != null && credentials.getId() > 0
                ? users.get(credentials.getId()) : findByLogin(credentials.getLogin());
        if (user == null || credentials.getPassword() == null || !credentials.getPassword().equals(user.getPassword())) {
            return null;
        }
        return publicCopy(user);
    }

    private QBUser findByLogin(String login) {
        for (QBUser user : users.values()) {
            if (user.getLogin() != null && user.getLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    private static QBUser publicCopy(QBUser user) {
        QBUser copy = new QBUser();
        copy.setId(user.getId());
        copy.setLogin(user.getLogin());
        copy.setFullName(user.getFullName());
        return copy;
    }

    public synchronized QBUser findUser(int id) {
        QBUser user = users.get(id);
        return user == null ? null : publicCopy(user);
    }

    /** The new user, or null if the login is taken. */
    public synchronized QBUser addUser(String login, String password, String fullName) {
        if (findByLogin(login) != null) {
            return null;
        }
        int id = 1;
        for (Integer existing : users.keySet()) {
            id = Math.max(id, existing + 1);
        }
        QBUser user = new QBUser();
        user.setId(id);
        user.setLogin(login);
        user.setPassword(password);
        user.setFullName(fullName);
        users.put(id, user);
        return publicCopy(user);
    }

    /** The distinct known users among the ids, in order, paged (perPage 0 or less = all). */
    public synchronized ArrayList<QBUser> users(Collection<Integer> ids, int page, int perPage) {
        ArrayList<QBUser> result = new ArrayList<QBUser>();
        for (Integer id : new LinkedHashSet<Integer>(ids)) {
            if (id != null && users.containsKey(id)) {
                result.add(publicCopy(users.get(id)));
            }
        }
        if (perPage <= 0) {
            return result;
        }
        int from = Math.min(result.size(), Math.max(0, page - 1) * perPage);
        return new ArrayList<QBUser>(result.subList(from, Math.min(result.size(), from + perPage)));
    }

    // ---- dialogs and messages ----

    /** The private dialog of the two users, created if missing. */
    public synchronized QBDialog privateDialog(int userId, int opponentId) {
        for (QBDialog dialog : dialogs.values()) {
            if (dialog.getType() == QBDialogType.PRIVATE && dialog.getOccupants().size() == 2
                    && dialog.getOccupants().contains(userId) && dialog.getOccupants().contains(opponentId)) {
                return dialog.copy();
            }
        }
        List<Integer> occupants = new ArrayList<Integer>();
        occupants.add(userId);
        occupants.add(opponentId);
        return addDialog(newId(), QBDialogType.PRIVATE, null, occupants).copy();
    }

    public synchronized QBDialog dialogByRoomJid(String roomJid) {
        for (QBDialog dialog : dialogs.values()) {
            if (roomJid != null && roomJid.equals(dialog.getRoomJid())) {
                return dialog.copy();
            }
        }
        return null;
    }

    /** A copy of the dialog with the user's unread count, or null. */
    public synchronized QBDialog dialogFor(String dialogId, int userId) {
        QBDialog dialog = dialogs.get(dialogId);
        if (dialog == null) {
            return null;
        }
        int unread = 0;
        for (Stored stored : messages.get(dialogId)) {
            if (!stored.readBy.contains(userId)) {
                unread++;
            }
        }
        QBDialog copy = dialog.copy();
        copy.setUnreadMessageCount(unread);
        return copy;
    }

    /** The user's dialogs (type null = all), latest activity first, paged by the builder. */
    public synchronized ArrayList<QBDialog> dialogs(int userId, QBDialogType type, QBRequestGetBuilder builder) {
        List<QBDialog> list = new ArrayList<QBDialog>();
        for (QBDialog dialog : dialogs.values()) {
            if (dialog.getOccupants().contains(userId) && (type == null || dialog.getType() == type)) {
                list.add(dialog);
            }
        }
        Collections.sort(list, new Comparator<QBDialog>() {
            @Override
            public int compare(QBDialog a, QBDialog b) {
                return Long.compare(b.getLastMessageDateSent(), a.getLastMessageDateSent());
            }
        });
        ArrayList<QBDialog> result = new ArrayList<QBDialog>();
        for (QBDialog dialog : page(list, builder)) {
            result.add(dialogFor(dialog.getDialogId(), userId));
        }
        return result;
    }

    private static <T> List<T> page(List<T> list, QBRequestGetBuilder builder) {
        int skip = builder == null ? 0 : Math.max(0, builder.getPagesSkip());
        int limit = builder == null ? 100 : builder.getPagesLimit();
        int from = Math.min(skip, list.size());
        int to = limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
        return list.subList(from, to);
    }

    /**
     * Saved messages of the dialog by date_sent (ascending unless the builder sorts descending), paged;
     * the returned ones become read by the user. null if no such dialog or the user is not an occupant.
     */
    public synchronized ArrayList<QBChatMessage> messages(String dialogId, int userId, QBRequestGetBuilder builder) {
        QBDialog dialog = dialogs.get(dialogId);
        if (dialog == null || !dialog.getOccupants().contains(userId)) {
            return null;
        }
        List<Stored> list = new ArrayList<Stored>(messages.get(dialogId));
        Collections.sort(list, new Comparator<Stored>() {
            @Override
            public int compare(Stored a, Stored b) {
                return Long.compare(a.message.getDateSent(), b.message.getDateSent());
            }
        });
        if (builder != null && builder.isSortDescending()) {
            Collections.reverse(list);
        }
        ArrayList<QBChatMessage> result = new ArrayList<QBChatMessage>();
        for (Stored stored : page(list, builder)) {
            stored.readBy.add(userId);
            result.add(stored.message.copy());
        }
        return result;
    }

    /**
     * Sends as senderId: with property save_to_history="1" the message is kept (and becomes the dialog's
     * last message); it is delivered to the logged-in occupants (private: the other one; group: all).
     * Returns the message as stored (id, dialog id, sender, date set), or null if the sender is no occupant.
     */
    public synchronized QBChatMessage sendMessage(int senderId, String dialogId, QBChatMessage message) {
        QBDialog dialog = dialogs.get(dialogId);
        if (dialog == null || !dialog.getOccupants().contains(senderId)) {
            return null;
        }
        QBChatMessage sent = message.copy();
        sent.setId(String.format("%024x", nextId++));
        sent.setDialogId(dialogId);
        sent.setSenderId(senderId);
        if (sent.getDateSent() <= 0) {
            sent.setDateSent(System.currentTimeMillis() / 1000);
        }
        if ("1".equals(sent.getProperty("save_to_history"))) {
            Stored stored = new Stored(sent);
            stored.readBy.add(senderId);
            messages.get(dialogId).add(stored);
            dialog.setLastMessage(sent.getBody());
            dialog.setLastMessageDateSent(sent.getDateSent());
            dialog.setLastMessageUserId(senderId);
        }
        for (Connection connection : new ArrayList<Connection>(connections)) {
            int userId = connection.getUserId();
            if (dialog.getOccupants().contains(userId) && (dialog.getType() == QBDialogType.GROUP || userId != senderId)) {
                connection.deliver(dialog.copy(), sent.copy());
            }
        }
        return sent.copy();
    }

    // ---- chat connections and call signaling ----

    public synchronized void connect(Connection connection) {
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
    }

    public synchronized void disconnect(Connection connection) {
        connections.remove(connection);
    }

    /** A user opens a call signaling channel to another; false if that one is not logged in. */
    public synchronized boolean openSignaling(int fromUserId, int toUserId) {
        boolean reached = false;
        for (Connection connection : new ArrayList<Connection>(connections)) {
            if (connection.getUserId() == toUserId) {
                connection.signalingOpened(fromUserId);
                reached = true;
            }
        }
        return reached;
    }

    // ---- files ----

    public synchronized QBFile putFile(byte[] data) {
        int id = nextFileId++;
        files.put(id, data);
        return new QBFile(id, filesUrl() + id);
    }

    /** The file's bytes, or null. */
    public synchronized byte[] file(int id) {
        return files.get(id);
    }

    private static synchronized String filesUrl() {
        if (filesUrl == null) {
            try {
                final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                http.createContext("/files/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        byte[] data = null;
                        try {
                            data = get().file(Integer.parseInt(exchange.getRequestURI().getPath().substring("/files/".length())));
                        } catch (NumberFormatException e) {
                            // unknown file
                        }
                        if (data == null) {
                            exchange.sendResponseHeaders(404, -1);
                        } else {
                            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                            exchange.sendResponseHeaders(200, data.length);
                            exchange.getResponseBody().write(data);
                        }
                        exchange.close();
                    }
                });
                // Started from a daemon thread so that its dispatcher thread is a daemon too.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        http.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                filesUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/";
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the file server", e);
            } catch (InterruptedException e) {
                throw new IllegalStateException("Cannot start the file server", e);
            }
        }
        return filesUrl;
    }
}
