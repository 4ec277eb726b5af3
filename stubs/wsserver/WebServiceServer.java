/*
 * Stand-in for the app's SOAP web service (the .asmx files under WebServicesAppMobilePersonalized/), written from
 * the app's callers: webservices/SOAPMethod, SOAPPetition, the *Service classes and the models' fromSOAP parsers.
 * SOAP 1.1 over HTTP on 127.0.0.1, JDK only. School content comes from data.xml (layout at its top); accounts,
 * read/deleted marks, answers and chat settings are kept in memory. Also serves files/, pages/ and ping by GET.
 *   java stubs/wsserver/WebServiceServer.java [port] [data file]
 *   WebServiceServer s = WebServiceServer.start(0, new File("stubs/wsserver/data.xml")); s.getBaseUrl(); s.stop();
 */
package wsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServiceServer implements HttpHandler {

    static final String BASE_PATH = "/WebServicesAppMobilePersonalized/";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /** Operation name to its .asmx file. */
    static final Map<String, String> FILES = new HashMap<String, String>();

    static {
        files("ManageReceiverByAppMobile", "LoginReceiver", "DeleteAllReceiversByAppMobile", "RecoverPasswordByEmail",
                "GetUserDataByUniqueKey", "ChangePassword", "GetChildCenters", "GetReceiverCenters",
                "UpdateReceiverCenters", "UpdatePushId", "GetNumberOfPendingItemsToRead", "GetAppMobileGuid",
                "CreateReceiverCenters");
        files("Utils", "IsUpdated", "GetCountryPhonePrefixDatas", "SendSMSToConfirmPhoneNumber", "ConfirmNotification",
                "GetUrlPortsNeededToPush", "UnableToReceivePush");
        files("ManageSponsorByAppMobile", "GetSponsorList");
        files("ManageMessagesByAppMobile", "GetAppMobilePendingMessages", "GetAllAppMobileMessages",
                "GetAppMobileMessage", "DeleteAppMobileMessage");
        files("ManageAppointments", "GetPendingAppMobileAppointments", "GetAllAppMobileAppointments",
                "GetAppMobileAppointment", "DeleteAppointment", "ConfirmAppointment");
        files("ManageDocs", "GetAllAppMobileDocs", "SetDocElapsedTimeReading");
        files("ManageChats", "GetChatConfig", "GetAvailableChats", "GetChatRoomUsers", "CreateChatOneToAdminDialog",
                "SendPushToChatOpponent", "SendPushToChatRoom", "SilenceChatOneToAdmin", "SilenceChatRoom");
    }

    private static void files(String file, String... ops) {
        for (String op : ops) FILES.put(op, file);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final File filesDir;
    private final Element root;
    private final List<AppUser> users = new ArrayList<AppUser>();
    private final Map<String, String[]> smsChecks = new HashMap<String, String[]>(); // id -> {phone, code}
    private final Set<String> verifiedPhones = new HashSet<String>();
    private final int closedPort;
    private final SecureRandom random = new SecureRandom();
    private int smsCounter = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/wsserver/data.xml");
        WebServiceServer server = start(port, data);
        System.out.println("[wsserver] escuchando en " + server.getBaseUrl());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static WebServiceServer start(int port, File data) throws IOException {
        return new WebServiceServer(port, data);
    }

    private WebServiceServer(int port, File data) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            root = f.newDocumentBuilder().parse(data).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("No se puede leer " + data + ": " + e, e);
        }
        File dir = data.getAbsoluteFile().getParentFile();
        filesDir = new File(dir, "files");
        for (Element e : list("users", "user")) users.add(new AppUser(e));
        for (AppUser u : users) verifiedPhones.add(u.fullPhone());
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closedPort = probe.getLocalPort();
        probe.close();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String rest = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : null;
            if (rest == null) {
                send(ex, 404, "text/plain; charset=utf-8", bytes("No encontrado"));
            } else if ("POST".equals(method) && rest.endsWith(".asmx")) {
                soap(ex, rest.substring(0, rest.length() - 5));
            } else if ("GET".equals(method) && rest.equals("ping")) {
                send(ex, 200, "text/plain; charset=utf-8", bytes("OK"));
            } else if ("GET".equals(method) && rest.startsWith("files/") && rest.substring(6).matches("[\\w.-]+")) {
                File file = new File(filesDir, rest.substring(6));
                if (file.isFile()) send(ex, 200, contentType(file.getName()), readAll(new FileInputStream(file)));
                else send(ex, 404, "text/plain; charset=utf-8", bytes("No encontrado"));
            } else if ("GET".equals(method) && rest.startsWith("pages/") && page(rest.substring(6)) != null) {
                send(ex, 200, "text/html; charset=utf-8", bytes(page(rest.substring(6)).getTextContent().trim()));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", bytes("No encontrado"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", bytes("Error: " + e));
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, String asmx) throws IOException {
        String op;
        Map<String, String> params = new HashMap<String, String>();
        String token = null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex.getRequestBody())));
            Element env = doc.getDocumentElement();
            Element header = firstChild(env, "Header");
            Element guid = firstChild(firstChild(header, "AppMobileSoapHeader"), "AppMobileGuid");
            if (guid != null) token = guid.getTextContent().trim();
            Element call = firstChild(firstChild(env, "Body"), null);
            op = call.getLocalName().trim();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                Element p = (Element) n;
                boolean nil = "true".equals(p.getAttributeNS(XSI_NS, "nil"));
                params.put(p.getLocalName(), nil ? null : p.getTextContent());
            }
        } catch (Exception e) {
            fault(ex, "Petición SOAP no válida: " + e.getMessage());
            return;
        }
        if (!asmx.equals(FILES.get(op))) {
            fault(ex, "Operación desconocida en " + asmx + ".asmx: " + op);
            return;
        }
        X result;
        synchronized (this) {
            try {
                result = call(op, params, token);
            } catch (Fail e) {
                result = new X().add("ErrorMessage", e.getMessage());
            }
        }
        System.out.println("[wsserver] " + op + (result.has("ErrorMessage") ? " -> error: " + result.get("ErrorMessage") : ""));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:xsi=\"" + XSI_NS
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><" + op
                + "Response xmlns=\"http://tempuri.org/\">");
        result.name = op + "Result";
        result.write(sb);
        sb.append("</").append(op).append("Response></soap:Body></soap:Envelope>");
        send(ex, 200, "text/xml; charset=utf-8", bytes(sb.toString()));
    }

    private void fault(HttpExchange ex, String text) throws IOException {
        System.out.println("[wsserver] " + text);
        send(ex, 500, "text/xml; charset=utf-8", bytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP_NS + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(text)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- operations

    private X call(String op, Map<String, String> p, String token) throws Fail {
        X r = new X();
        AppUser u;
        switch (op) {
            // ---- accounts
            case "LoginReceiver": {
                u = byEmail(p.get("appMobileUserName"));
                if (u == null) throw new Fail("No existe ningún usuario con ese correo electrónico");
                if (!u.password.equals(p.get("appMobilePassword"))) throw new Fail("La contraseña no es correcta");
                u.link(p, newToken(u));
                return userShape(r, u);
            }
            case "DeleteAllReceiversByAppMobile": {
                u = byEmail(p.get("appMobileUserName"));
                if (u == null) throw new Fail("No existe ningún usuario con ese correo electrónico");
                u.token = null;
                u.pushId = "";
                return r.add("OkMessage", "Se ha cerrado la sesión en este dispositivo.");
            }
            case "GetAppMobileGuid": {
                u = caller(p);
                if (!u.email.equalsIgnoreCase(str(p, "appMobileUserName"))) throw new Fail("Usuario no válido");
                if (u.token == null) u.token = UUID.randomUUID().toString();
                return r.add(new X("ExistingReceiverData").add("AppMobileGuid", u.token));
            }
            case "RecoverPasswordByEmail": {
                u = byEmail(p.get("passedEmail"));
                if (u == null) throw new Fail("No existe ninguna cuenta con ese correo electrónico");
                u.password = newPassword();
                System.out.println("[wsserver] nueva contraseña para " + u.email + ": " + u.password);
                return r.add("OkMessage", "Se ha enviado una nueva contraseña a " + u.email + ". Su nueva contraseña es: " + u.password);
            }
            case "ChangePassword": {
                u = byUserId(p.get("userId"));
                if (u == null || !u.email.equalsIgnoreCase(str(p, "appMobileUserName"))) throw new Fail("Usuario no válido");
                if (!u.password.equals(p.get("appMobilePassword"))) throw new Fail("La contraseña actual no es correcta");
                String pw = str(p, "newAppMobilePassword");
                if (pw.trim().isEmpty()) throw new Fail("La nueva contraseña no puede estar vacía");
                u.password = pw;
                return r.add("OkMessage", "La contraseña se ha cambiado correctamente.");
            }
            case "CreateReceiverCenters":
                return register(r, p);
            case "GetUserDataByUniqueKey": {
                String key = str(p, "passedUniqueKey");
                if (!key.equals(at(root, "uniqueKey")) && center(key) == null) throw new Fail("Clave de colegio desconocida");
                X d = new X("UserDataMessageData").add("SchoolName", at(root, "name")).add("LogoUrl", url(at(root, "logo")))
                        .add("UserDataUniqueKey", key).add("PrivatePolicyUrl", url(at(root, "privacyPolicyUrl")));
                return r.add(new X("UserDataList").add(new X("UserDataMessageDataList").add(d)));
            }
            case "UpdatePushId":
                caller(p).pushId = str(p, "appMobilePushId");
                return r.add("Value", "true");
            // ---- centres
            case "GetChildCenters":
                return centers(r, token == null ? null : byToken(token));
            case "GetReceiverCenters":
                return centers(r, caller(p));
            case "UpdateReceiverCenters":
                u = caller(p);
                u.centers = centerKeys(str(p, "centerUserDataUniqueKeyList"));
                return centers(r, u);
            // ---- utils
            case "IsUpdated": {
                int version = parseInt(p.get("appMobileVersion"), 0);
                return r.add("Value", String.valueOf(version >= parseInt(at(root, "latestAppVersion"), 0)));
            }
            case "GetCountryPhonePrefixDatas": {
                X l = new X("CountryPhonePrefixDataList");
                for (Element c : list("countries", "country")) {
                    l.add(new X("CountryPhonePrefixData").add("CountryName", at(c, "name"))
                            .add("PhonePrefix", at(c, "prefix")).add("Id", at(c, "id")));
                }
                return r.add(l).add("DefaultId", at(section("countries"), "default"));
            }
            case "SendSMSToConfirmPhoneNumber":
                return sms(r, p);
            case "ConfirmNotification":
                u = caller(p);
                u.confirmedNotifications.add(str(p, "notificationId") + ":" + str(p, "notificationTypeId"));
                return r.add("Value", "true");
            case "GetUrlPortsNeededToPush": {
                caller(p);
                int port = http.getAddress().getPort();
                r.add(new X("UrlPort").add("Url", baseUrl + "ping").add("Port", port).add("Method", "GET"));
                return r.add(new X("UrlPort").add("Url", "http://127.0.0.1:" + closedPort + "/").add("Port", closedPort).add("Method", "GET"));
            }
            case "UnableToReceivePush":
                u = caller(p);
                u.unreachablePorts = str(p, "portListSeparatedByCommas");
                System.out.println("[wsserver] puertos inalcanzables para " + u.email + ": " + u.unreachablePorts);
                return r.add("Value", "true");
            case "GetSponsorList": {
                X l = new X("SponsorDataList");
                for (Element s : list("sponsors", "sponsor")) {
                    l.add(new X("SponsorData").add("SponsorLogoImageUrl", url(at(s, "logo"))).add("SponsorWebSiteUrl", url(at(s, "web"))));
                }
                return r.add(l).add("ChangeImageInMillisecs", at(root, "sponsorIntervalMs"));
            }
            // ---- messages
            case "GetAppMobilePendingMessages":
            case "GetAllAppMobileMessages": {
                u = caller(p);
                X l = new X("PendingMessages");
                for (Element m : list("messages", "message")) {
                    String id = at(m, "id");
                    if (!u.sees(m) || u.deleted.contains("m" + id)) continue;
                    boolean read = u.read.contains("m" + id);
                    if (read && op.equals("GetAppMobilePendingMessages")) continue;
                    l.add(new X("PendingMessage").add("messageId", id).add("MessageDateTime", at(m, "date"))
                            .add("IsRead", String.valueOf(read)).add("ImageUrl", url(or(at(m, "image"), at(root, "logo"))))
                            .add("Title", at(m, "title")).add("AppMobileMessage", m.getTextContent().trim())
                            .add("AppMobileMessageURL", url(at(m, "url"))));
                }
                return r.add(l);
            }
            case "GetAppMobileMessage": {
                u = caller(p);
                Element m = item(u, "messages", "message", "m", p.get("messageId"));
                if (m == null) throw new Fail("El mensaje no existe");
                u.read.add("m" + at(m, "id"));
                return r.add("AppMobileMessage", or(m.getTextContent().trim(), at(m, "title"))).add("AppMobileMessageURL", url(at(m, "url")));
            }
            case "DeleteAppMobileMessage":
                return delete(r, caller(p), "messages", "message", "m", p.get("messageId"));
            // ---- appointments
            case "GetPendingAppMobileAppointments":
            case "GetAllAppMobileAppointments": {
                u = caller(p);
                X l = new X("PendingAppointmentDataList");
                for (Element a : list("appointments", "appointment")) {
                    String key = "a" + at(a, "id");
                    if (!u.sees(a) || u.deleted.contains(key)) continue;
                    if (u.read.contains(key) && op.equals("GetPendingAppMobileAppointments")) continue;
                    l.add(appointment(u, a));
                }
                return r.add(l);
            }
            case "GetAppMobileAppointment": {
                u = caller(p);
                Element a = item(u, "appointments", "appointment", "a", p.get("appointmentId"));
                if (a == null) throw new Fail("La cita no existe");
                u.read.add("a" + at(a, "id"));
                return r.add(new X("PendingAppointmentDataList").add(appointment(u, a)));
            }
            case "DeleteAppointment":
                return delete(r, caller(p), "appointments", "appointment", "a", p.get("appointmentId"));
            case "ConfirmAppointment": {
                u = caller(p);
                Element a = item(u, "appointments", "appointment", "a", p.get("appointmentId"));
                if (a == null) throw new Fail("La cita no existe");
                boolean accept = "1".equals(str(p, "acceptAppointment").trim());
                u.answers.put(at(a, "id"), String.valueOf(accept));
                u.read.add("a" + at(a, "id"));
                return r.add("OkMessage", accept ? "Ha confirmado su asistencia." : "Ha indicado que no asistirá.");
            }
            case "GetNumberOfPendingItemsToRead": {
                u = caller(p);
                int messages = unread(u, "messages", "message", "m");
                int appointments = unread(u, "appointments", "appointment", "a");
                int documents = unread(u, "documents", "document", "d");
                return r.add(new X("PendingItemsToRead").add("Home", messages + appointments + documents)
                        .add("Messages", messages).add("Appointments", appointments).add("Documents", documents)
                        .add("Chats", 0).add("Sponsors", 0));
            }
            // ---- documents
            case "GetAllAppMobileDocs":
                u = caller(p);
                for (Element d : list("documents", "document")) {
                    if (!u.sees(d)) continue;
                    long size = new File(filesDir, at(d, "file")).length();
                    r.add(new X("DocumentData").add("DocumentId", at(d, "id")).add("Name", at(d, "name"))
                            .add("SizeInKB", (size + 1023) / 1024).add("ModifiedDateTime", at(d, "modified"))
                            .add("UploadedDateTime", at(d, "uploaded")).add("FileFolder", at(d, "folder"))
                            .add("Url", baseUrl + "files/" + at(d, "file")).add("FirstPageImageUrl", baseUrl + "files/" + at(d, "image")));
                }
                return r;
            case "SetDocElapsedTimeReading": {
                u = caller(p);
                Element d = item(u, "documents", "document", "d", p.get("documentId"));
                if (d == null) throw new Fail("El documento no existe");
                u.read.add("d" + at(d, "id"));
                String times = str(p, "pageNumberElapsedTimeTupleArray");
                for (String pair : times.split(",")) {
                    if (!pair.isEmpty()) u.readingTimes.add(at(d, "id") + ":" + pair);
                }
                System.out.println("[wsserver] tiempos de lectura de " + u.email + ", documento " + at(d, "id") + ": " + times);
                return r.add("Value", "true");
            }
            // ---- chat
            case "GetChatConfig": {
                u = caller(p);
                Element qb = section("quickblox");
                Element cc = section("chatConfig");
                String key = Base64.getEncoder().encodeToString(
                        bytes("login=" + u.qbLogin + "&password=" + u.qbPassword));
                return r.add("AccountId", at(qb, "accountId")).add("AccountKey", at(qb, "accountKey"))
                        .add("APIEndPoint", url(at(cc, "apiEndPoint"))).add("ChatEndPoint", at(cc, "chatEndPoint"))
                        .add("TurnServer", at(cc, "turnServer")).add("S3Bucket", at(cc, "s3Bucket"))
                        .add("ApplicationId", at(qb, "applicationId")).add("AuthorizationKey", at(qb, "authorizationKey"))
                        .add("AuthorizationSecret", at(qb, "authorizationSecret")).add("ChatUserAccessKey", key)
                        .add("ChatUserName", u.name + " " + u.surname).add("QuickBloxOccupantId", u.qbId);
            }
            case "GetAvailableChats":
                u = caller(p);
                for (Element c : list("chats", "chat")) {
                    String dialog = dialogOf(u, c);
                    if ("2".equals(at(c, "type")) && dialog == null) continue;
                    r.add(new X("ChatData").add("ChatName", at(c, "name")).add("ChatImageUrl", url(at(c, "image")))
                            .add("StartDateTime", at(c, "start")).add("EndDateTime", at(c, "end"))
                            .add("CanAudioCall", flag(c, "audioCall")).add("CanVideoCall", flag(c, "videoCall"))
                            .add("CanLocateUsers", flag(c, "locateUsers")).add("CanSendPush", flag(c, "sendPush"))
                            .add("UpdateUserState", flag(c, "updateUserState")).add("SendPushByQuickBlox", flag(c, "pushByQuickBlox"))
                            .add("IsSilenced", String.valueOf(u.silenced.contains(at(c, "id"))))
                            .add("ChatType", at(c, "type")).add("ChatRoomId", at(c, "id"))
                            .add("QuickBloxDialogId", dialog).add("QuickBloxAdminOccupantId", at(c, "admin"))
                            .add("BackGroundImageUrl_Mobile", url(at(c, "background")))
                            .add("BackGroundImageUrl_MobileLand", url(at(c, "background")))
                            .add("BackGroundImageUrl_Tablet", url(at(c, "background")))
                            .add("BackGroundImageUrl_TabletLand", url(at(c, "background"))));
                }
                return r;
            case "GetChatRoomUsers": {
                u = caller(p);
                Element c = chat(p.get("chatRoomId"), "2");
                Element dialog = qbDialog(c != null ? at(c, "dialog") : str(p, "quickBloxDialogId"));
                if (dialog == null) throw new Fail("La sala de chat no existe");
                for (String id : at(dialog, "occupants").split(",")) {
                    r.add(new X("ChatRoomUser").add("QuickBloxOcuppantId", id.trim()).add("UserName", qbName(parseInt(id, 0))));
                }
                return r;
            }
            case "CreateChatOneToAdminDialog": {
                u = caller(p);
                Element c = chat(p.get("chatOneToAdminId"), "3");
                if (c == null) throw new Fail("El chat no existe");
                int qbId = parseInt(p.get("normalUserQuickBloxOccupantId"), 0);
                if (qbId > 0) u.qbId = qbId;
                u.privateDialogs.put(at(c, "id"), str(p, "quickBloxDialogId"));
                return r.add("OkMessage", str(p, "quickBloxDialogId"));
            }
            case "SendPushToChatOpponent": {
                u = caller(p);
                Element c = chat(p.get("chatOneToAdminId"), "3");
                if (c == null) return r.add("Value", "false");
                push(parseInt(p.get("chatOpponentQuickBloxOccupantId"), 0), c, str(p, "pushMessage"));
                return r.add("Value", "true");
            }
            case "SendPushToChatRoom": {
                u = caller(p);
                Element c = chat(p.get("chatRoomId"), "2");
                Element dialog = c == null ? null : qbDialog(at(c, "dialog"));
                if (dialog == null) return r.add("Value", "false");
                for (String id : at(dialog, "occupants").split(",")) {
                    if (parseInt(id, 0) != u.qbId) push(parseInt(id, 0), c, str(p, "pushMessage"));
                }
                return r.add("Value", "true");
            }
            case "SilenceChatOneToAdmin":
            case "SilenceChatRoom": {
                u = caller(p);
                String id = op.equals("SilenceChatRoom") ? p.get("chatRoomId") : p.get("chatOneToAdminId");
                Element c = chat(id, op.equals("SilenceChatRoom") ? "2" : "3");
                if (c == null) return r.add("Value", "false");
                if (Boolean.parseBoolean(str(p, "silenceBoolean"))) u.silenced.add(at(c, "id"));
                else u.silenced.remove(at(c, "id"));
                return r.add("Value", "true");
            }
            default:
                throw new Fail("Operación no disponible: " + op);
        }
    }

    private X register(X r, Map<String, String> p) throws Fail {
        String name = str(p, "name").trim(), surname = str(p, "surname").trim();
        String email = str(p, "emailAddress").trim(), phone = digits(str(p, "mobilePhoneNumber"));
        Element country = country(p.get("countryPhonePrefixId"));
        if (name.isEmpty() || surname.isEmpty() || phone.isEmpty()) throw new Fail("Faltan datos: nombre, apellidos o teléfono");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("El correo electrónico no es válido");
        if (country == null) throw new Fail("El prefijo de país no es válido");
        String[] check = smsChecks.get(str(p, "smsMobilePhoneVerificationId"));
        AppUser u = byEmail(email);
        if (u != null) {
            if (!u.phone.equals(phone)) throw new Fail("Ya existe una cuenta con el correo " + email);
            u.name = name;
            u.surname = surname;
            if (!str(p, "centerUserDataUniqueKeyList").isEmpty()) u.centers = centerKeys(str(p, "centerUserDataUniqueKeyList"));
            u.link(p, newToken(u));
            r.add("OkMessage", "Bienvenido de nuevo, " + name + ". Su cuenta se ha vinculado a este dispositivo.");
            return userShape(r, u);
        }
        int receiverId = 1000;
        for (AppUser o : users) receiverId = Math.max(receiverId, o.receiverId);
        u = new AppUser(null);
        u.receiverId = receiverId + 1;
        u.userId = "CDM-" + u.receiverId;
        u.email = email;
        u.password = newPassword();
        u.name = name;
        u.surname = surname;
        u.phone = phone;
        u.countryId = at(country, "id");
        u.centers = centerKeys(str(p, "centerUserDataUniqueKeyList"));
        u.extendedField = str(p, "extendedField");
        u.qbLogin = "familia" + u.receiverId;
        u.qbPassword = newPassword();
        users.add(u);
        if (check != null && check[0].equals(u.fullPhone())) verifiedPhones.add(u.fullPhone());
        u.link(p, UUID.randomUUID().toString());
        System.out.println("[wsserver] nueva cuenta " + email + " (receiverId " + u.receiverId + "), contraseña: " + u.password);
        r.add("OkMessage", "Registro completado. Su contraseña de acceso es: " + u.password);
        return userShape(r, u);
    }

    private X sms(X r, Map<String, String> p) {
        Element country = country(p.get("countryPhonePrefixId"));
        String phone = str(p, "mobilePhoneNumber").replace(" ", "");
        if (country == null || !phone.matches("\\d{6,15}")) {
            return r.add("SmsPhoneVerificationStatusId", 0).add("SmsMobilePhoneVerificationId", "0")
                    .add("Message", "El número de teléfono no tiene un formato válido");
        }
        String full = "+" + at(country, "prefix") + phone;
        String id = "SMS-" + (++smsCounter);
        if (verifiedPhones.contains(full)) {
            smsChecks.put(id, new String[]{full, ""});
            return r.add("SmsPhoneVerificationStatusId", 2).add("SmsMobilePhoneVerificationId", id)
                    .add("Message", "El teléfono ya está confirmado");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsChecks.put(id, new String[]{full, code});
        System.out.println("[wsserver] SMS a " + full + ": Su código de verificación de Ciudad del Mar es: " + code);
        return r.add("SmsPhoneVerificationStatusId", 4).add("SmsMobilePhoneVerificationId", id)
                .add("Message", "Se ha enviado un SMS con el código de verificación").add("VerificationCode", code);
    }

    private X userShape(X r, AppUser u) {
        X d = new X("UserDataMessageData").add("UserId", u.userId).add("SchoolName", at(root, "name"))
                .add("LogoUrl", url(at(root, "logo"))).add("ReceiverId", u.receiverId).add("IsGeneric", "false")
                .add("LicenceValidPeriodText", at(root, "licence")).add("UserDataUniqueKey", at(root, "uniqueKey"))
                .add("PrivatePolicyUrl", url(at(root, "privacyPolicyUrl")));
        r.add(new X("UserDataList").add(new X("UserDataMessageDataList").add(d)));
        return r.add(new X("ExistingReceiverData").add("Name", u.name).add("Surname", u.surname)
                .add("MobilePhoneNumber", u.phone).add("EmailAddress", u.email).add("AppMobileGuid", u.token));
    }

    private X centers(X r, AppUser u) {
        for (Element c : list("centers", "center")) {
            X x = new X("CenterData").add("CenterName", at(c, "name")).add("LogoUrl", url(at(c, "logo")))
                    .add("CenterDataUniqueKey", at(c, "key"));
            if (u != null) x.add("IsSubscribed", String.valueOf(u.centers.contains(at(c, "key"))));
            r.add(x);
        }
        return r;
    }

    private X appointment(AppUser u, Element a) {
        Element description = firstChild(a, "description"), html = firstChild(a, "html");
        return new X("AppointmentData").add("StartDateTime", at(a, "start")).add("EndDateTime", at(a, "end"))
                .add("RecurrenceRuleICal", at(a, "recurrenceRule")).add("RecurrenceType", at(a, "recurrenceType"))
                .add("Reminder", at(a, "reminder")).add("ReminderInMins", or(at(a, "reminder"), "-1"))
                .add("IsAllDayEvent", String.valueOf("true".equals(at(a, "allDay"))))
                .add("AppointmentId", at(a, "id")).add("ImageUrl", url(at(a, "image")))
                .add("IsAccepted", u.answers.get(at(a, "id"))).add("IsRead", String.valueOf(u.read.contains("a" + at(a, "id"))))
                .add("Subject", at(a, "subject"))
                .add("Description", description == null ? "" : description.getTextContent().trim())
                .add("Location", at(a, "location"))
                .add("DescriptionHTML", html == null ? "" : html.getTextContent().trim())
                .add("LocationMapUrl", url(at(a, "map")));
    }

    private X delete(X r, AppUser u, String section, String tag, String prefix, String id) {
        Element e = item(u, section, tag, prefix, id);
        if (e != null) u.deleted.add(prefix + at(e, "id"));
        return r.add("Value", String.valueOf(e != null));
    }

    private int unread(AppUser u, String section, String tag, String prefix) {
        int n = 0;
        for (Element e : list(section, tag)) {
            String key = prefix + at(e, "id");
            if (u.sees(e) && !u.deleted.contains(key) && !u.read.contains(key)) n++;
        }
        return n;
    }

    /** The chat's QuickBlox dialog id for this user, or null. */
    private String dialogOf(AppUser u, Element chat) {
        if ("2".equals(at(chat, "type"))) {
            Element d = qbDialog(at(chat, "dialog"));
            return d != null && occupants(d).contains(u.qbId) ? at(d, "id") : null;
        }
        if (u.privateDialogs.containsKey(at(chat, "id"))) return u.privateDialogs.get(at(chat, "id"));
        for (Element d : kids(section("quickblox"), "dialog")) {
            List<Integer> o = occupants(d);
            if ("3".equals(at(d, "type")) && o.contains(parseInt(at(chat, "admin"), -1)) && o.contains(u.qbId)) return at(d, "id");
        }
        return null;
    }

    private void push(int qbId, Element chat, String text) {
        AppUser to = null;
        for (AppUser o : users) if (o.qbId == qbId && qbId > 0) to = o;
        if (to != null && to.silenced.contains(at(chat, "id"))) return;
        System.out.println("[wsserver] push para " + qbName(qbId) + " (" + at(chat, "name") + "): " + text);
    }

    private String qbName(int qbId) {
        for (AppUser o : users) if (o.qbId == qbId && qbId > 0) return o.name + " " + o.surname;
        for (Element q : kids(section("quickblox"), "user")) if (parseInt(at(q, "id"), -1) == qbId) return at(q, "fullName");
        return "Usuario " + qbId;
    }

    private String newToken(AppUser u) {
        return u.token != null ? u.token : UUID.randomUUID().toString();
    }

    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------- lookups

    private AppUser caller(Map<String, String> p) throws Fail {
        AppUser u = null;
        int receiverId = parseInt(p.get("receiverId"), -1);
        for (AppUser o : users) if (o.receiverId == receiverId) u = o;
        if (u == null && p.get("userId") != null) u = byUserId(p.get("userId"));
        if (u == null || (p.get("userId") != null && !u.userId.equals(p.get("userId")))) throw new Fail("Usuario no válido");
        return u;
    }

    private AppUser byEmail(String email) {
        for (AppUser u : users) if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private AppUser byUserId(String userId) {
        for (AppUser u : users) if (u.userId.equals(userId)) return u;
        return null;
    }

    private AppUser byToken(String token) {
        for (AppUser u : users) if (token.equals(u.token)) return u;
        return null;
    }

    /** A visible, not deleted item by id. */
    private Element item(AppUser u, String section, String tag, String prefix, String id) {
        for (Element e : list(section, tag)) {
            if (at(e, "id").equals(id == null ? null : id.trim()) && u.sees(e) && !u.deleted.contains(prefix + at(e, "id"))) return e;
        }
        return null;
    }

    private Element chat(String id, String type) {
        for (Element c : list("chats", "chat")) {
            if (at(c, "id").equals(id == null ? null : id.trim()) && at(c, "type").equals(type)) return c;
        }
        return null;
    }

    private Element qbDialog(String id) {
        for (Element d : kids(section("quickblox"), "dialog")) if (at(d, "id").equals(id)) return d;
        return null;
    }

    private static List<Integer> occupants(Element dialog) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : at(dialog, "occupants").split(",")) ids.add(parseInt(s, -1));
        return ids;
    }

    private Element center(String key) {
        for (Element c : list("centers", "center")) if (at(c, "key").equals(key)) return c;
        return null;
    }

    private Element country(String id) {
        for (Element c : list("countries", "country")) if (at(c, "id").equals(id == null ? null : id.trim())) return c;
        return null;
    }

    private Element page(String path) {
        for (Element e : list("pages", "page")) if (at(e, "path").equals(path)) return e;
        return null;
    }

    private Set<String> centerKeys(String list) {
        Set<String> keys = new LinkedHashSet<String>();
        for (String k : list.split(",")) if (center(k.trim()) != null) keys.add(k.trim());
        return keys;
    }

    private Element section(String name) {
        return firstChild(root, name);
    }

    private List<Element> list(String section, String tag) {
        return kids(section(section), tag);
    }

    /** Data URLs without a scheme are relative to the base URL. */
    private String url(String v) {
        if (v.isEmpty() || v.startsWith("http://") || v.startsWith("https://")) return v;
        return baseUrl + v;
    }

    // ---------------------------------------------------------------- small helpers

    private static Element firstChild(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            if (localName == null || localName.equals(name)) return (Element) n;
        }
        return null;
    }

    private static List<Element> kids(Element parent, String tag) {
        List<Element> l = new ArrayList<Element>();
        if (parent == null) return l;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) l.add((Element) n);
        }
        return l;
    }

    private static String at(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    private static String flag(Element e, String name) {
        return String.valueOf("true".equals(at(e, name)));
    }

    private static String or(String v, String other) {
        return v.isEmpty() ? other : v;
    }

    private static String str(Map<String, String> p, String name) {
        return p.get(name) == null ? "" : p.get(name);
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An error reported to the app as ErrorMessage. */
    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    /** A reply element: a text leaf, or children (none = empty element). */
    static class X {
        String name;
        String text;
        final List<X> kids = new ArrayList<X>();

        X() {
        }

        X(String name) {
            this.name = name;
        }

        X add(X child) {
            kids.add(child);
            return this;
        }

        /** Adds a text leaf; null or empty values are left out (an empty leaf reads as "anyType{}"). */
        X add(String name, Object value) {
            if (value == null || value.toString().isEmpty()) return this;
            X leaf = new X(name);
            leaf.text = value.toString();
            kids.add(leaf);
            return this;
        }

        boolean has(String name) {
            return get(name) != null;
        }

        String get(String name) {
            for (X k : kids) if (k.name.equals(name)) return k.text;
            return null;
        }

        void write(StringBuilder sb) {
            if (text != null) {
                sb.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
            } else if (kids.isEmpty()) {
                sb.append('<').append(name).append("/>");
            } else {
                sb.append('<').append(name).append('>');
                for (X k : kids) k.write(sb);
                sb.append("</").append(name).append('>');
            }
        }
    }

    /** An app account with its per-user state. */
    class AppUser {
        String userId, email, password, name, surname, phone, countryId, token, qbLogin, qbPassword;
        String pushId = "", deviceId = "", extendedField = "", unreachablePorts = "";
        int receiverId, qbId;
        Set<String> centers = new LinkedHashSet<String>();
        final Set<String> read = new HashSet<String>();      // m<id>, a<id>, d<id>
        final Set<String> deleted = new HashSet<String>();
        final Set<String> silenced = new HashSet<String>();  // chat ids
        final Map<String, String> answers = new HashMap<String, String>();        // appointment id -> true|false
        final Map<String, String> privateDialogs = new HashMap<String, String>(); // chat id -> QuickBlox dialog id
        final List<String> readingTimes = new ArrayList<String>();                // doc:page-ms
        final List<String> confirmedNotifications = new ArrayList<String>();

        AppUser(Element e) {
            if (e == null) return;
            userId = at(e, "userId");
            receiverId = parseInt(at(e, "receiverId"), 0);
            email = at(e, "email");
            password = at(e, "password");
            name = at(e, "name");
            surname = at(e, "surname");
            phone = digits(at(e, "phone"));
            countryId = at(e, "countryId");
            token = at(e, "token").isEmpty() ? null : at(e, "token");
            centers = centerKeys(at(e, "centers"));
            qbId = parseInt(at(e, "qbUser"), 0);
            for (Element q : kids(section("quickblox"), "user")) {
                if (parseInt(at(q, "id"), -1) == qbId) {
                    qbLogin = at(q, "login");
                    qbPassword = at(q, "password");
                }
            }
            if (qbLogin == null) {
                qbLogin = "familia" + receiverId;
                qbPassword = newPassword();
            }
        }

        String fullPhone() {
            return "+" + at(country(countryId), "prefix") + phone;
        }

        boolean sees(Element item) {
            if (at(item, "centers").isEmpty()) return true;
            for (String k : at(item, "centers").split(",")) if (centers.contains(k.trim())) return true;
            return false;
        }

        /** Binds this account to the calling device. */
        void link(Map<String, String> p, String newToken) {
            token = newToken;
            pushId = str(p, "appMobilePushId");
            deviceId = str(p, "appMobileDeviceId");
        }
    }
}
