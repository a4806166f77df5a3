/*
 * Stand-in for the gateway server the app talks to (sign-in and sessions, concurrent sessions, the
 * app library and its mobile.zip archives, server settings, MDM policy, notifications, audit events,
 * client profiles, gateway version, remote-wipe confirmation), plus the web sign-in service it points
 * to (SignInService). The real server cannot be had: this small replacement follows the "Gateway
 * protocol" of the team contract, called endpoints only, and does the work from a data folder
 * (stubs/gateway-data: users.json, settings.json, notifications.json, apps/<name>/app.json + files).
 * Built on the JDK's com.sun.net.httpserver and org.json; listens on the loopback address only.
 */
package com.weldero.stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The gateway replacement. {@code new GatewayServer(dataDir).start(0)} serves on a free loopback
 * port; {@link #url()} is what the app takes as its server address. users.json, settings.json and
 * notifications.json are read again on every request, so a test may edit a copy of the data folder
 * while the server runs. Sessions, tickets and tokens, and the audit events, client profiles,
 * wipe confirmations and requests received, are kept in memory and readable through the getters.
 */
public class GatewayServer {

    /** Relative address of the remote-wipe confirmation sent in wipe notifications. */
    private static final String WIPE_CONFIRM_PATH = "/v3/admin/wipe/confirm";
    /** Session user name used for requests let in by settings' supportsAnonymousAccess. */
    private static final String ANONYMOUS = "anonymous";

    private static final Pattern APP_ZIP = Pattern.compile("^/([^/]+)/mobile\\.zip$");
    private static final Pattern SETTING = Pattern.compile("^/v3/admin/settings/(.+)$");
    private static final Pattern TERMINATE = Pattern.compile("^/v3/admin/concurrentSessions/terminate/([^/]+)$");

    private final Path dataDir;
    private final SignInService signIn = new SignInService(this);
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> wipeTokens = new LinkedHashMap<>();
    private final List<JSONObject> audits = new ArrayList<>();
    private final List<JSONObject> clientProfiles = new ArrayList<>();
    private final List<JSONObject> wipeConfirmations = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> queuedNotifications = new ArrayList<>();
    private long sessionCounter;
    private HttpServer server;
    private ExecutorService executor;

    /** One signed-in client: session token, user, client id and device, and when it was last used. */
    private static final class Session {
        final String token;
        final String userName;
        final String clientId;
        final long order;
        String device;
        String accessToken;
        long lastSeen;
        boolean tokenSent;

        Session(String token, String userName, String clientId, String device, long order) {
            this.token = token;
            this.userName = userName;
            this.clientId = clientId;
            this.device = device;
            this.order = order;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    public GatewayServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts listening on the loopback address; port 0 picks a free port. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "gateway-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The server address for the app's server setting, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---------------------------------------------------------------- state for tests

    /** Audit events received (the posted JSON, plus "sessionUser" when the caller was signed in). */
    public synchronized List<JSONObject> audits() {
        return new ArrayList<>(audits);
    }

    /** Client profiles received (the posted JSON, plus "sessionUser" when known). */
    public synchronized List<JSONObject> clientProfiles() {
        return new ArrayList<>(clientProfiles);
    }

    /** Accepted wipe confirmations: {"token","clientId","type","userName","time"}. */
    public synchronized List<JSONObject> wipeConfirmations() {
        return new ArrayList<>(wipeConfirmations);
    }

    /** Every request received: {"method","path","query","headers":{lower-case name: value}}. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** Live sessions: {"otagtoken","userName","clientId","device","lastSeen"}, oldest first. */
    public synchronized List<JSONObject> sessions() {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (Session session : sessions.values()) {
                list.add(describe(session).put("otagtoken", session.token).put("userName", session.userName));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Opens a session for a user as a sign-in from another device would (e.g. to reach the
     * concurrent-session limit). Returns its session token.
     */
    public synchronized String createSession(String userName, String clientId, String device) {
        return openSession(userName, clientId, device).token;
    }

    /**
     * Queues a notification after those of notifications.json. Fields as in the contract (title,
     * body, message, appName, target), optionally "userName" / "clientId" to address one user or
     * device. Returns the seqNo given to it.
     */
    public synchronized long addNotification(JSONObject notification) throws IOException {
        try {
            long seqNo = 0;
            for (JSONObject existing : allNotifications()) {
                seqNo = Math.max(seqNo, existing.optLong("seqNo"));
            }
            seqNo++;
            JSONObject copy = new JSONObject(notification.toString());
            copy.put("seqNo", seqNo);
            queuedNotifications.add(copy);
            return seqNo;
        } catch (JSONException e) {
            throw new IOException("Bad notification", e);
        }
    }

    /**
     * Queues a remote admin wipe for a user: a notification whose message is
     * {"action":"wipe","actionUrl":url()+WIPE_CONFIRM_PATH,"oneTimeToken":...}.
     */
    public synchronized void addWipeNotification(String userName) throws IOException {
        try {
            String token = UUID.randomUUID().toString().replace("-", "");
            wipeTokens.put(token, userName);
            JSONObject message = new JSONObject()
                    .put("action", "wipe")
                    .put("actionUrl", url() + WIPE_CONFIRM_PATH)
                    .put("oneTimeToken", token);
            JSONObject notification = new JSONObject()
                    .put("title", "Device wipe")
                    .put("body", "Your administrator has wiped this device")
                    .put("message", message.toString())
                    .put("appName", "")
                    .put("target", "")
                    .put("userName", userName);
            addNotification(notification);
        } catch (JSONException e) {
            throw new IOException("Bad notification", e);
        }
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            record(ex, method, path);
            if (path.startsWith("/otdsws/")) {
                signIn.handle(ex, path, method);
            } else {
                route(ex, method, path);
            }
        } catch (Exception e) {
            try {
                Exchanges.sendJson(ex, 500, new JSONObject().put("error", String.valueOf(e)));
            } catch (JSONException | IOException | RuntimeException ignored) {
                // Headers were already sent; the exchange is closed below.
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException, JSONException {
        Matcher matcher;
        if (path.equals("/v3/admin/auth/loginurl") && method.equals("GET")) {
            loginUrl(ex);
        } else if (path.equals("/v3/admin/auth") && method.equals("POST")) {
            signInToGateway(ex);
        } else if (path.equals("/v3/admin/auth") && method.equals("GET")) {
            profile(ex);
        } else if (path.equals("/v3/admin/auth") && method.equals("DELETE")) {
            signOut(ex);
        } else if (path.equals("/v3/admin/concurrentSessions") && method.equals("GET")) {
            concurrentSessions(ex);
        } else if ((matcher = TERMINATE.matcher(path)).matches() && method.equals("DELETE")) {
            terminate(ex, matcher.group(1));
        } else if (path.equals("/v3/admin/apps") && method.equals("GET")) {
            apps(ex);
        } else if ((matcher = SETTING.matcher(path)).matches() && method.equals("GET")) {
            setting(ex, matcher.group(1));
        } else if (path.equals("/v3/admin/audit") && method.equals("POST")) {
            audit(ex);
        } else if (path.equals("/v3/admin/mdmpolicy") && method.equals("GET")) {
            mdmPolicy(ex);
        } else if (path.equals("/v3/admin/notifications") && method.equals("GET")) {
            notifications(ex);
        } else if (path.equals("/v3/admin/clientprofile") && method.equals("POST")) {
            clientProfile(ex);
        } else if (path.equals("/v3/admin/version") && method.equals("GET")) {
            Exchanges.sendJson(ex, 200, new JSONObject().put("version", settings().optString("gatewayVersion", "3.0.0")));
        } else if (path.equals(WIPE_CONFIRM_PATH) && method.equals("POST")) {
            wipeConfirmation(ex);
        } else if ((matcher = APP_ZIP.matcher(path)).matches() && method.equals("GET")) {
            appZip(ex, matcher.group(1));
        } else {
            Exchanges.sendJson(ex, 404, new JSONObject().put("error", "Not found"));
        }
    }

    private void loginUrl(HttpExchange ex) throws IOException, JSONException {
        JSONObject settings = settings();
        String loginType = settings.optString("loginType", "normal");
        JSONObject answer = new JSONObject();
        if (loginType.equals("otds") || loginType.equals("oauth2")) {
            answer.put("loginUrl", url() + SignInService.LOGIN_PATH);
        }
        if (loginType.equals("oauth2")) {
            answer.put("clientId", settings.optString("oauth2ClientId", "mobile-client"));
            if (settings.has("resourceId")) {
                answer.put("resourceId", settings.getString("resourceId"));
            }
        }
        answer.put("supportsAnonymousAccess", settings.optBoolean("supportsAnonymousAccess", false));
        Exchanges.sendJson(ex, 200, answer);
    }

    private void signInToGateway(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = jsonBody(ex);
        String userName;
        String error;
        if (body.has("ticket")) {
            userName = signIn.userForTicket(body.optString("ticket", null));
            error = "Invalid ticket";
        } else {
            JSONObject user = checkPassword(body.optString("userName", null), body.optString("password", null));
            userName = user == null ? null : user.getString("userName");
            error = "Invalid username or password";
        }
        if (userName == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", error));
            return;
        }
        Session session;
        synchronized (this) {
            session = openSession(userName, Exchanges.header(ex, "clientId"), Exchanges.header(ex, "User-Agent"));
            session.tokenSent = true;
        }
        ex.getResponseHeaders().set("otagtoken", session.token);
        Exchanges.sendJson(ex, 200, new JSONObject().put("otagtoken", session.token));
    }

    private void profile(HttpExchange ex) throws IOException, JSONException {
        Session session = signedIn(ex, true);
        if (session == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        int limit = settings().optInt("maxConcurrentSessions", 0);
        if (limit > 0 && rank(session) > limit) {
            Exchanges.sendJson(ex, 403, new JSONObject().put("error", "Too many concurrent sessions"));
            return;
        }
        JSONObject user = findUser(session.userName);
        if (user == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Unknown user"));
            return;
        }
        Exchanges.sendJson(ex, 200, new JSONObject()
                .put("userName", user.getString("userName"))
                .put("firstName", user.optString("firstName", ""))
                .put("lastName", user.optString("lastName", ""))
                .put("email", user.optString("email", "")));
    }

    private void signOut(HttpExchange ex) throws IOException, JSONException {
        Session session = signedIn(ex, false);
        if (session == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        synchronized (this) {
            sessions.remove(session.token);
        }
        Exchanges.sendJson(ex, 200, new JSONObject());
    }

    private void concurrentSessions(HttpExchange ex) throws IOException, JSONException {
        Session session = signedIn(ex, true);
        if (session == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        JSONArray others = new JSONArray();
        synchronized (this) {
            for (Session other : sessions.values()) {
                if (other != session && other.userName.equals(session.userName)) {
                    others.put(describe(other));
                }
            }
        }
        Exchanges.sendJson(ex, 200, others);
    }

    private void terminate(HttpExchange ex, String clientId) throws IOException, JSONException {
        Session session = signedIn(ex, true);
        if (session == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        boolean removed = false;
        synchronized (this) {
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                Session other = it.next();
                if (other != session && other.userName.equals(session.userName) && other.clientId.equals(clientId)) {
                    it.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            Exchanges.sendJson(ex, 200, new JSONObject());
        } else {
            Exchanges.sendJson(ex, 404, new JSONObject().put("error", "Session not found"));
        }
    }

    private void apps(HttpExchange ex) throws IOException, JSONException {
        if (caller(ex) == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        JSONArray list = new JSONArray();
        for (Path appDir : appDirs()) {
            JSONObject descriptor = readObject(appDir.resolve(AppArchive.DESCRIPTOR));
            String name = appDir.getFileName().toString();
            list.put(new JSONObject()
                    .put("name", name)
                    .put("displayName", descriptor.optString("displayName", name))
                    .put("version", descriptor.optString("version", "1.0.0"))
                    .put("type", descriptor.optString("type", "app"))
                    .put("live", descriptor.optBoolean("live", true))
                    .put("mobileZipChecksum", AppArchive.md5(AppArchive.zip(appDir))));
        }
        Exchanges.sendJson(ex, 200, list);
    }

    private void appZip(HttpExchange ex, String name) throws IOException, JSONException {
        if (caller(ex) == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        for (Path appDir : appDirs()) {
            if (appDir.getFileName().toString().equals(name)) {
                Exchanges.send(ex, 200, "application/zip", AppArchive.zip(appDir));
                return;
            }
        }
        Exchanges.sendJson(ex, 404, new JSONObject().put("error", "No such app"));
    }

    private void setting(HttpExchange ex, String key) throws IOException, JSONException {
        if (caller(ex) == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        JSONObject values = settings().optJSONObject("settings");
        if (values == null || !values.has(key)) {
            Exchanges.sendJson(ex, 404, new JSONObject().put("error", "No such setting"));
            return;
        }
        Exchanges.sendJson(ex, 200, new JSONObject().put("value", values.get(key)));
    }

    private void audit(HttpExchange ex) throws IOException, JSONException {
        JSONObject event = jsonBody(ex);
        String user = caller(ex);
        if (user != null) {
            event.put("sessionUser", user);
        }
        synchronized (this) {
            audits.add(event);
        }
        Exchanges.sendJson(ex, 200, new JSONObject());
    }

    private void mdmPolicy(HttpExchange ex) throws IOException, JSONException {
        if (caller(ex) == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        JSONObject policy = settings().optJSONObject("mdmPolicy");
        JSONObject answer = new JSONObject()
                .put("offlineAccessPermitted", policy != null && policy.optBoolean("offlineAccessPermitted", false))
                .put("canStorePassword", policy != null && policy.optBoolean("canStorePassword", false))
                .put("passwordExpiry", policy == null ? 0 : policy.optInt("passwordExpiry", 0));
        Exchanges.sendJson(ex, 200, answer);
    }

    private void notifications(HttpExchange ex) throws IOException, JSONException {
        String user = caller(ex);
        if (user == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        long since = 0;
        try {
            since = Long.parseLong(Exchanges.form(ex.getRequestURI().getRawQuery()).getOrDefault("since", "0"));
        } catch (NumberFormatException e) {
            // "since" not a number: everything is new to the caller.
        }
        String clientId = Exchanges.header(ex, "clientId");
        List<JSONObject> all;
        List<String> confirmed = new ArrayList<>();
        synchronized (this) {
            all = allNotifications();
            for (JSONObject done : wipeConfirmations) {
                confirmed.add(done.getString("token"));
            }
        }
        all.sort((a, b) -> Long.compare(a.optLong("seqNo"), b.optLong("seqNo")));
        JSONArray answer = new JSONArray();
        for (JSONObject notification : all) {
            if (notification.optLong("seqNo") <= since) {
                continue;
            }
            String forUser = notification.optString("userName", "");
            String forClient = notification.optString("clientId", "");
            if ((!forUser.isEmpty() && !forUser.equalsIgnoreCase(user))
                    || (!forClient.isEmpty() && !forClient.equals(clientId))) {
                continue;
            }
            // A wipe whose one-time token has been confirmed is done and not sent again.
            JSONObject command = messageOf(notification);
            if (command != null && confirmed.contains(command.optString("oneTimeToken"))) {
                continue;
            }
            Object message = notification.opt("message");
            answer.put(new JSONObject()
                    .put("seqNo", notification.optLong("seqNo"))
                    .put("title", notification.optString("title", ""))
                    .put("body", notification.optString("body", ""))
                    .put("message", message == null ? "{}" : message.toString())
                    .put("appName", notification.optString("appName", ""))
                    .put("target", notification.optString("target", "")));
        }
        Exchanges.sendJson(ex, 200, answer);
    }

    private void clientProfile(HttpExchange ex) throws IOException, JSONException {
        String user = caller(ex);
        if (user == null) {
            Exchanges.sendJson(ex, 401, new JSONObject().put("error", "Not signed in"));
            return;
        }
        JSONObject profile = jsonBody(ex);
        profile.put("sessionUser", user);
        synchronized (this) {
            clientProfiles.add(profile);
            String device = deviceName(profile);
            for (Session session : sessions.values()) {
                if (session.clientId.equals(profile.optString("clientId")) && device != null) {
                    session.device = device;
                }
            }
        }
        Exchanges.sendJson(ex, 200, new JSONObject());
    }

    private void wipeConfirmation(HttpExchange ex) throws IOException, JSONException {
        String token = Exchanges.header(ex, "token");
        JSONObject confirmation;
        synchronized (this) {
            Map<String, String> known = new LinkedHashMap<>(wipeTokens);
            for (JSONObject done : wipeConfirmations) {
                known.remove(done.getString("token"));
            }
            if (token == null || !known.containsKey(token)) {
                confirmation = null;
            } else {
                confirmation = new JSONObject()
                        .put("token", token)
                        .put("clientId", String.valueOf(Exchanges.header(ex, "clientId")))
                        .put("type", String.valueOf(Exchanges.header(ex, "type")))
                        .put("userName", known.get(token))
                        .put("time", System.currentTimeMillis());
                wipeConfirmations.add(confirmation);
            }
        }
        if (confirmation == null) {
            Exchanges.sendJson(ex, 404, new JSONObject().put("error", "Unknown wipe token"));
        } else {
            Exchanges.sendJson(ex, 200, new JSONObject());
        }
    }

    // ---------------------------------------------------------------- sessions

    private Session openSession(String userName, String clientId, String userAgent) {
        String id = (clientId == null || clientId.isEmpty()) ? UUID.randomUUID().toString() : clientId;
        // A device holds one session: signing in again from it replaces the earlier one.
        sessions.values().removeIf(s -> s.clientId.equals(id));
        String device = null;
        for (JSONObject profile : clientProfiles) {
            if (id.equals(profile.optString("clientId"))) {
                device = deviceName(profile);
            }
        }
        if (device == null) {
            device = (userAgent == null || userAgent.isEmpty()) ? "Unknown device" : userAgent;
        }
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), userName, id, device, ++sessionCounter);
        sessions.put(session.token, session);
        return session;
    }

    /**
     * The caller's session from its otagtoken header, else from a live bearer access token (a session
     * is opened for it when {@code open} is set). Marks it used.
     */
    private Session signedIn(HttpExchange ex, boolean open) {
        String token = Exchanges.header(ex, "otagtoken");
        String authorization = Exchanges.header(ex, "Authorization");
        String accessToken = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            accessToken = authorization.substring(7).trim();
        }
        String bearerUser = signIn.userForAccessToken(accessToken);
        Session session = null;
        synchronized (this) {
            if (token != null) {
                session = sessions.get(token);
            }
            if (session == null && bearerUser != null) {
                for (Session candidate : sessions.values()) {
                    if (accessToken.equals(candidate.accessToken)) {
                        session = candidate;
                    }
                }
                if (session == null && open) {
                    session = openSession(bearerUser, Exchanges.header(ex, "clientId"), Exchanges.header(ex, "User-Agent"));
                    session.accessToken = accessToken;
                }
            }
            if (session == null) {
                return null;
            }
            session.lastSeen = System.currentTimeMillis();
            if (!session.tokenSent) {
                ex.getResponseHeaders().set("otagtoken", session.token);
                session.tokenSent = true;
            }
            return session;
        }
    }

    /** The signed-in user name, "anonymous" when settings allow anonymous access, else null. */
    private String caller(HttpExchange ex) throws IOException {
        Session session = signedIn(ex, true);
        if (session != null) {
            return session.userName;
        }
        return settings().optBoolean("supportsAnonymousAccess", false) ? ANONYMOUS : null;
    }

    /** 1 for the user's oldest live session, 2 for the next... */
    private synchronized int rank(Session session) {
        int rank = 0;
        for (Session other : sessions.values()) {
            if (other.userName.equals(session.userName) && other.order <= session.order) {
                rank++;
            }
        }
        return rank;
    }

    private static JSONObject describe(Session session) {
        try {
            return new JSONObject()
                    .put("uuid", session.clientId)
                    .put("lastSeen", session.lastSeen)
                    .put("device", session.device)
                    .put("userId", session.userName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String deviceName(JSONObject profile) {
        String name = (profile.optString("manufacturer", "") + " " + profile.optString("model", "")).trim();
        return name.isEmpty() ? null : name;
    }

    // ---------------------------------------------------------------- data folder

    /** The user entry of users.json matching the name (case-insensitive) and password, or null. */
    JSONObject checkPassword(String userName, String password) throws IOException {
        JSONObject user = findUser(userName);
        if (user == null || password == null || !password.equals(user.optString("password", null))) {
            return null;
        }
        return user;
    }

    private JSONObject findUser(String userName) throws IOException {
        if (userName == null) {
            return null;
        }
        JSONArray users = readArray(dataDir.resolve("users.json"));
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && userName.equalsIgnoreCase(user.optString("userName"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject settings() throws IOException {
        return readObject(dataDir.resolve("settings.json"));
    }

    private List<Path> appDirs() throws IOException {
        Path apps = dataDir.resolve("apps");
        if (!Files.isDirectory(apps)) {
            return new ArrayList<>();
        }
        try (Stream<Path> list = Files.list(apps)) {
            return list.filter(p -> Files.isRegularFile(p.resolve(AppArchive.DESCRIPTOR)))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /** Those of notifications.json, then the queued ones. */
    private List<JSONObject> allNotifications() throws IOException {
        JSONArray array = readArray(dataDir.resolve("notifications.json"));
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject notification = array.optJSONObject(i);
            if (notification != null) {
                all.add(notification);
            }
        }
        all.addAll(queuedNotifications);
        return all;
    }

    private static JSONObject messageOf(JSONObject notification) {
        Object message = notification.opt("message");
        if (message instanceof JSONObject) {
            return (JSONObject) message;
        }
        try {
            return message == null ? null : new JSONObject(message.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject readObject(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad JSON in " + file, e);
        }
    }

    private static JSONArray readArray(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(Files.readString(file, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad JSON in " + file, e);
        }
    }

    private static JSONObject jsonBody(HttpExchange ex) throws IOException {
        String body = Exchanges.body(ex);
        try {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private synchronized void record(HttpExchange ex, String method, String path) throws JSONException {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            if (!header.getValue().isEmpty()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
        }
        requests.add(new JSONObject()
                .put("method", method)
                .put("path", path)
                .put("query", ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery())
                .put("headers", headers));
    }
}
