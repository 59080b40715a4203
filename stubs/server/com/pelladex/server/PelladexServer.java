/*
 * A small stand-in for the cloud file store's server, which can't be had: it answers the REST
 * calls of com.pelladex.rest.PelladexService from real state kept in memory (users, tokens, the
 * node tree, file contents, key pairs, file keys, shares). For the app's tests (in-process) and the
 * start command (main). Not part of the app. Error bodies carry the app's PelladexResponseCode
 * number as errorCode.
 */
package com.pelladex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PelladexServer {

    private static final String API = "/api/v4";
    private static final String MEDIA = "/mediaserver/image/";
    private static final String TOKEN_HEADER = "X-Sds-Auth-Token";
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String[] PERMISSIONS = {"manage", "read", "create", "change", "delete",
            "manageUploadShare", "manageDownloadShare", "readRecycleBin", "restoreRecycleBin",
            "deleteRecycleBin"};
    private static final List<String> TYPES = Arrays.asList("room", "folder", "file");
    private static final Comparator<ServerNode> ORDER = Comparator
            .<ServerNode>comparingInt(n -> TYPES.indexOf(n.type))
            .thenComparing(n -> n.name, String.CASE_INSENSITIVE_ORDER);
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Gson GSON = new Gson();

    // --- State (tests may read and change the public fields)

    public static class ServerUser {
        public long id;
        public String login, password, firstName, lastName, email;
        public boolean needsToAcceptEULA, needsToChangeUserName, needsToChangePassword;
        /** The key pair as the app sent it, or null. */
        public JsonObject keyPair;
        public final Set<Long> favorites = new HashSet<>();

        String displayName() {
            return firstName + " " + lastName;
        }
    }

    public static class ServerNode {
        public long id, branchVersion, createdAt, updatedAt;
        public String type, name, notes, createdBy, updatedBy;
        public ServerNode parent;
        public final List<ServerNode> children = new ArrayList<>();
        /** Stored bytes of a file (as uploaded, so encrypted in an encrypted room). */
        public byte[] content;
        public boolean isEncrypted;
        public int classification = 2, cntDownloadShares;
        /** File keys as the app sent them, by user id. */
        public final Map<Long, JsonObject> fileKeys = new HashMap<>();
    }

    private static class Upload {
        ServerUser user;
        long parentId;
        String name;
        int classification;
        byte[] data = new byte[0];
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Fail extends RuntimeException {
        final int status, errorCode;

        Fail(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private final Map<String, String> mConfig = new HashMap<>();
    private final List<String> mAuthMethods = new ArrayList<>();
    private final List<ServerUser> mUsers = new ArrayList<>();
    private final Map<String, ServerUser> mTokens = new HashMap<>();
    private final List<ServerNode> mRooms = new ArrayList<>();
    private final Map<Long, ServerNode> mNodes = new HashMap<>();
    private final Map<Long, Upload> mUploads = new HashMap<>();
    private final Map<String, Long> mMediaTokens = new HashMap<>();
    private final Map<String, Long> mShares = new HashMap<>();
    private final List<String> mPasswordResets = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 1, mNextUploadId = 1, mVersion;
    private String mSoftwareVersion;
    private boolean mVerbose;
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;

    // --- Start and stop

    public static PelladexServer start(int port, File data) throws IOException {
        try (InputStream in = new FileInputStream(data)) {
            return start(port, in);
        }
    }

    public static PelladexServer start(int port, InputStream data) throws IOException {
        JsonObject json = JsonParser.parseReader(
                new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonObject();
        return new PelladexServer(port, json);
    }

    /** Args: port (0 = free one), data file. */
    public static void main(String[] args) throws Exception {
        PelladexServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
        server.mVerbose = true;
        System.out.println("Server stand-in listening on " + server.getUrl());
        Thread.currentThread().join();
    }

    private PelladexServer(int port, JsonObject data) throws IOException {
        load(data);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    private void load(JsonObject data) {
        mSoftwareVersion = str(data, "version");
        data.getAsJsonArray("authMethods").forEach(m -> mAuthMethods.add(m.getAsString()));
        data.getAsJsonObject("config").entrySet().forEach(e -> mConfig.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement e : data.getAsJsonArray("users")) {
            ServerUser user = GSON.fromJson(e, ServerUser.class);
            user.id = mUsers.size() + 1;
            mUsers.add(user);
        }
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            loadNode(null, e.getAsJsonObject());
        }
    }

    private void loadNode(ServerNode parent, JsonObject o) {
        byte[] content = o.has("contentBase64") ? Base64.getDecoder().decode(str(o, "contentBase64"))
                : o.has("content") ? str(o, "content").getBytes(StandardCharsets.UTF_8) : null;
        ServerNode node = insert(parent, str(o, "type"), str(o, "name"), content, "System");
        node.isEncrypted |= o.has("isEncrypted") && o.get("isEncrypted").getAsBoolean();
        if (o.has("children")) {
            for (JsonElement c : o.getAsJsonArray("children")) {
                loadNode(node, c.getAsJsonObject());
            }
        }
    }

    // --- Test access

    public synchronized ServerUser getUser(String login) {
        return mUsers.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    /** The node, or null when there is none. */
    public synchronized ServerNode getNode(long id) {
        return mNodes.get(id);
    }

    /** A node by its path, e.g. "/Team/Docs/readme.txt", or null. */
    public synchronized ServerNode findNode(String path) {
        ServerNode node = null;
        for (String name : path.substring(1).split("/")) {
            node = child(node, name);
            if (node == null) {
                break;
            }
        }
        return node;
    }

    /** Children of a node in listing order; 0 = the top-level rooms. */
    public synchronized List<ServerNode> getChildren(long parentId) {
        List<ServerNode> list = new ArrayList<>(parentId == 0 ? mRooms : mNodes.get(parentId).children);
        list.sort(ORDER);
        return list;
    }

    /** Adds a node behind the app's back; parentId 0 for a top-level room. */
    public synchronized ServerNode addNode(long parentId, String type, String name, byte[] content) {
        return insert(parentId == 0 ? null : mNodes.get(parentId), type, name, content, "System");
    }

    public synchronized void deleteNode(long id) {
        remove(mNodes.get(id));
    }

    /** Ends every session of the user, as an expired token would. */
    public synchronized void invalidateTokens(String login) {
        mTokens.values().removeIf(u -> u.login.equals(login));
    }

    public synchronized void setConfig(String key, String value) {
        mConfig.put(key, value);
    }

    /** The node id a download share's access key points to, or null. */
    public synchronized Long getSharedNodeId(String accessKey) {
        return mShares.get(accessKey);
    }

    /** Logins for which a password reset was asked. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(mPasswordResets);
    }

    // --- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Fail f) {
            reply = error(f.status, f.errorCode, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(400, -330, "Bad request: " + e);
        }
        try {
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (reply.type != null) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            boolean empty = reply.body == null || reply.body.length == 0
                    || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                ex.getResponseBody().write(reply.body);
            }
            if (mVerbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Headers headers = ex.getRequestHeaders();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith(MEDIA)) {
            return image(path.substring(MEDIA.length()));
        }
        if (!path.startsWith(API + "/")) {
            throw new Fail(404, -400, "No such endpoint");
        }
        // The key has "#" for each number in the path, e.g. "GET /nodes/#"
        List<Long> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String s : path.substring(API.length() + 1).split("/")) {
            if (s.matches("\\d+")) {
                ids.add(Long.parseLong(s));
                s = "#";
            }
            key.append('/').append(s);
        }
        String k = key.toString();
        long id = ids.isEmpty() ? 0 : ids.get(0);
        String contentType = headers.getFirst("Content-Type");
        JsonObject in = body.length > 0 && contentType != null && contentType.contains("json")
                ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();

        // Calls without a token
        switch (k) {
            case "GET /public/software/version":
                return json(200, obj("restApiVersion", mSoftwareVersion, "serverVersion", mSoftwareVersion));
            case "GET /auth/resources": {
                JsonArray methods = new JsonArray();
                mAuthMethods.forEach(m -> methods.add(obj("name", m, "isEnabled", true)));
                return json(200, obj("authMethods", methods));
            }
            case "GET /config/settings": {
                JsonArray items = new JsonArray();
                mConfig.forEach((ck, cv) -> items.add(obj("key", ck, "value", cv)));
                return json(200, obj("items", items));
            }
            case "POST /auth/login":
                return login(in);
            case "POST /auth/reset_password":
                if (getUser(str(in, "login")) != null) {
                    mPasswordResets.add(str(in, "login"));
                }
                return noContent();
        }

        // A token stays valid until logout or invalidateTokens removes it; unlike the real
        // server's tokens, none expires with time.
        ServerUser me = mTokens.get(headers.getFirst(TOKEN_HEADER));
        if (me == null) {
            throw new Fail(401, -301, "Unauthorized");
        }
        switch (k) {
            // Session and account
            case "GET /user/ping":
                return new Reply(200, "text/plain", "test".getBytes(StandardCharsets.UTF_8));
            case "POST /user/logout":
                mTokens.remove(headers.getFirst(TOKEN_HEADER));
                return noContent();
            case "GET /user/account":
                return json(200, account(me));
            case "PUT /user/account":
                return updateAccount(me, in);
            case "PUT /user/account/password":
                return changePassword(me, in);

            // Keys
            case "GET /user/account/keypair":
                if (me.keyPair == null) {
                    throw new Fail(404, -422, "No key pair");
                }
                return json(200, me.keyPair);
            case "POST /user/account/keypair":
                if (me.keyPair != null) {
                    throw new Fail(409, -421, "Key pair already set");
                }
                me.keyPair = in;
                return noContent();
            case "DELETE /user/account/keypair":
                if (me.keyPair == null) {
                    throw new Fail(404, -422, "No key pair");
                }
                me.keyPair = null;
                return noContent();
            case "GET /nodes/files/#/user_file_key": {
                JsonObject fileKey = file(id).fileKeys.get(me.id);
                if (fileKey == null) {
                    throw new Fail(404, -412, "No file key");
                }
                return json(200, fileKey);
            }
            case "GET /nodes/missingFileKeys":
                return missingFileKeys(me, q.get("file_id"));
            case "POST /nodes/files/keys":
                for (JsonElement e : in.getAsJsonArray("items")) {
                    JsonObject item = e.getAsJsonObject();
                    ServerNode file = file(lng(item, "fileId"));
                    ServerUser user = mUsers.stream().filter(u -> u.id == lng(item, "userId"))
                            .findFirst().orElseThrow(() -> new Fail(404, -414, "User not found"));
                    file.fileKeys.put(user.id, item.getAsJsonObject("fileKey"));
                }
                return noContent();

            // Nodes
            case "GET /nodes": {
                long parentId = q.containsKey("parent_id") ? Long.parseLong(q.get("parent_id")) : 0;
                List<ServerNode> list = new ArrayList<>();
                collect(parentId == 0 ? mRooms : container(parentId).children, depth(q), list);
                return page(filter(list, q.get("filter"), me), q, me);
            }
            case "GET /nodes/search":
                return search(me, q);
            case "GET /nodes/#":
                return json(200, nodeJson(node(id), me));
            case "POST /nodes/#/favorite":
                me.favorites.add(node(id).id);
                return noContent();
            case "DELETE /nodes/#/favorite":
                me.favorites.remove(node(id).id);
                return noContent();
            case "POST /nodes/#/copy_to":
            case "POST /nodes/#/move_to":
                return copyOrMove(me, container(id), in, k.endsWith("move_to"));
            case "DELETE /nodes": {
                List<ServerNode> list = new ArrayList<>();
                in.getAsJsonArray("nodeIds").forEach(e -> list.add(node(e.getAsLong())));
                list.stream().filter(n -> mNodes.containsKey(n.id)).forEach(this::remove);
                return noContent();
            }
            case "POST /nodes/rooms": {
                Long parentId = lng(in, "parentId");
                ServerNode parent = parentId == null || parentId == 0 ? null : node(parentId);
                if (parent != null && !"room".equals(parent.type)) {
                    throw new Fail(400, -331, "Parent is not a room");
                }
                String name = freeName(parent, str(in, "name"), -341);
                return json(201, nodeJson(insert(parent, "room", name, null, me.displayName()), me));
            }
            case "POST /nodes/folders": {
                ServerNode parent = container(lng(in, "parentId"));
                String name = freeName(parent, str(in, "name"), -342);
                return json(201, nodeJson(insert(parent, "folder", name, null, me.displayName()), me));
            }
            case "PUT /nodes/rooms/#":
                return rename(me, id, "room", -331, -341, in);
            case "PUT /nodes/folders/#":
                return rename(me, id, "folder", -332, -342, in);
            case "PUT /nodes/files/#":
                return rename(me, id, "file", -333, -343, in);

            // Uploads and downloads
            case "POST /nodes/files/uploads": {
                Upload upload = new Upload();
                upload.user = me;
                upload.parentId = container(lng(in, "parentId")).id;
                upload.name = checkName(str(in, "name"));
                upload.classification = in.has("classification") ? in.get("classification").getAsInt() : 2;
                long uploadId = mNextUploadId++;
                mUploads.put(uploadId, upload);
                return json(201, obj("uploadId", String.valueOf(uploadId)));
            }
            case "POST /nodes/files/uploads/#":
                return uploadChunk(upload(id, me), contentType, headers.getFirst("Content-Range"), body);
            case "PUT /nodes/files/uploads/#":
                return completeUpload(me, id, in);
            case "GET /nodes/files/#/downloads":
                return download(file(id), headers.getFirst("Range"));
            case "POST /nodes/files/#/downloads": {
                String token = randomHex(16);
                mMediaTokens.put(token, file(id).id);
                return json(201, obj("token", token));
            }

            // Shares
            case "POST /shares/downloads": {
                ServerNode node = node(lng(in, "nodeId"));
                if (node.isEncrypted) {
                    throw new Fail(400, -199, "Shares of encrypted nodes are not supported");
                }
                String accessKey = randomHex(8);
                mShares.put(accessKey, node.id);
                node.cntDownloadShares++;
                touch(node);
                return json(201, obj("id", mShares.size(), "accessKey", accessKey, "nodeId", node.id,
                        "name", node.name));
            }
        }
        throw new Fail(404, -400, "No such endpoint: " + k);
    }

    // --- Account

    private Reply login(JsonObject in) {
        String method = str(in, "authType");
        if (method != null && !mAuthMethods.contains(method)) {
            throw new Fail(400, -303, "Auth method not enabled");
        }
        ServerUser user = getUser(str(in, "login"));
        if (user == null || !user.password.equals(str(in, "password"))) {
            throw new Fail(401, -302, "Bad user name or password");
        }
        String token = randomHex(16);
        mTokens.put(token, user);
        return json(200, obj("token", token));
    }

    private JsonObject account(ServerUser u) {
        return obj("id", u.id, "login", u.login, "firstName", u.firstName, "lastName", u.lastName,
                "email", u.email, "needsToAcceptEULA", u.needsToAcceptEULA,
                "needsToChangeUserName", u.needsToChangeUserName,
                "needsToChangePassword", u.needsToChangePassword,
                "isEncryptionEnabled", u.keyPair != null);
    }

    private Reply updateAccount(ServerUser me, JsonObject in) {
        String login = str(in, "login");
        if (login != null && !login.equals(me.login)) {
            if (getUser(checkName(login)) != null) {
                throw new Fail(409, -417, "User name taken");
            }
            me.login = login;
            me.needsToChangeUserName = false;
        }
        if (in.has("acceptEULA") && in.get("acceptEULA").getAsBoolean()) {
            me.needsToAcceptEULA = false;
        }
        if (in.has("firstName")) {
            me.firstName = str(in, "firstName");
        }
        if (in.has("lastName")) {
            me.lastName = str(in, "lastName");
        }
        if (in.has("email")) {
            me.email = str(in, "email");
        }
        return json(200, account(me));
    }

    private Reply changePassword(ServerUser me, JsonObject in) {
        String password = str(in, "newPassword");
        if (!me.password.equals(str(in, "oldPassword"))) {
            throw new Fail(400, -330, "Old password is wrong");
        }
        boolean strong = password != null && password.length() >= 8 && password.matches(".*[a-z].*")
                && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*")
                && password.matches(".*[^a-zA-Z0-9].*");
        if (password == null || password.equals(me.password)
                || (!strong && !"true".equals(mConfig.get("allow_system_global_weak_password")))) {
            throw new Fail(400, -418, "New password not allowed");
        }
        me.password = password;
        me.needsToChangePassword = false;
        return noContent();
    }

    private Reply missingFileKeys(ServerUser me, String fileId) {
        JsonArray files = new JsonArray(), users = new JsonArray();
        ServerNode file = fileId == null ? null : file(Long.parseLong(fileId));
        if (file != null && file.fileKeys.containsKey(me.id)) {
            // Every user can read every node here; those with a key pair and no key miss one
            for (ServerUser user : mUsers) {
                if (user.keyPair != null && !file.fileKeys.containsKey(user.id)) {
                    users.add(obj("id", user.id, "publicKeyContainer", user.keyPair.get("publicKeyContainer")));
                }
            }
            if (users.size() > 0) {
                files.add(obj("id", file.id, "fileKeyContainer", file.fileKeys.get(me.id)));
            }
        }
        return json(200, obj("files", files, "users", users));
    }

    // --- Nodes

    private ServerNode insert(ServerNode parent, String type, String name, byte[] content, String by) {
        ServerNode node = new ServerNode();
        node.id = mNextId++;
        node.type = type;
        node.name = name;
        node.parent = parent;
        node.content = "file".equals(type) ? (content != null ? content : new byte[0]) : null;
        node.isEncrypted = !"room".equals(type) && parent != null && parent.isEncrypted;
        node.createdAt = node.updatedAt = System.currentTimeMillis();
        node.createdBy = node.updatedBy = by;
        siblings(parent).add(node);
        mNodes.put(node.id, node);
        touch(node);
        return node;
    }

    /**
     * A removed node goes at once with its whole subtree, and nothing can restore it. The
     * permissions that nodeJson sends still name recycle-bin rights, which the real server offers.
     */
    private void remove(ServerNode node) {
        siblings(node.parent).remove(node);
        forget(node);
        if (node.parent != null) {
            touch(node.parent);
        }
    }

    private void forget(ServerNode node) {
        mNodes.remove(node.id);
        node.children.forEach(this::forget);
    }

    /** Gives the node and all above it a new branch version. */
    private void touch(ServerNode node) {
        mVersion++;
        for (ServerNode n = node; n != null; n = n.parent) {
            n.branchVersion = mVersion;
        }
    }

    private List<ServerNode> siblings(ServerNode parent) {
        return parent == null ? mRooms : parent.children;
    }

    private ServerNode child(ServerNode parent, String name) {
        return siblings(parent).stream().filter(n -> n.name.equals(name)).findFirst().orElse(null);
    }

    private ServerNode node(Long id) {
        ServerNode node = id == null ? null : mNodes.get(id);
        if (node == null) {
            throw new Fail(404, -401, "Node not found");
        }
        return node;
    }

    private ServerNode file(Long id) {
        ServerNode node = id == null ? null : mNodes.get(id);
        if (node == null || !"file".equals(node.type)) {
            throw new Fail(404, -405, "File not found");
        }
        return node;
    }

    /** A room or folder that gets new children. */
    private ServerNode container(Long id) {
        ServerNode node = id == null ? null : mNodes.get(id);
        if (node == null) {
            throw new Fail(404, -406, "Target node not found");
        }
        if ("file".equals(node.type)) {
            throw new Fail(400, -334, "Target is a file");
        }
        return node;
    }

    private static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")) {
            throw new Fail(400, -335, "Bad name");
        }
        return name;
    }

    /** The name if no sibling has it, else 409 with the given error code. */
    private String freeName(ServerNode parent, String name, int errorCode) {
        if (child(parent, checkName(name)) != null) {
            throw new Fail(409, errorCode, "Name already exists: " + name);
        }
        return name;
    }

    /** The name to use in parent under a resolution strategy (overwrite removes the old file). */
    private String resolve(ServerNode parent, String name, String strategy) {
        ServerNode old = child(parent, name);
        if (old == null) {
            return name;
        }
        if ("overwrite".equals(strategy)) {
            if (!"file".equals(old.type)) {
                throw new Fail(400, -344, "A room or folder can't be overwritten");
            }
            remove(old);
            return name;
        }
        if (!"autorename".equals(strategy)) {
            throw new Fail(409, -340, "Name already exists: " + name);
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (child(parent, candidate) == null) {
                return candidate;
            }
        }
    }

    private JsonObject nodeJson(ServerNode n, ServerUser me) {
        boolean file = "file".equals(n.type);
        JsonObject permissions = new JsonObject();
        // Every permission is granted to every user on every node. The real server works out
        // rights per user and node, so no permission check in the app fails against this one.
        for (String p : PERMISSIONS) {
            permissions.addProperty(p, true);
        }
        // cntUploadShares is always 0 because no upload share can be created here; only download
        // shares have an endpoint.
        return obj("id", n.id, "type", n.type, "name", n.name,
                "parentId", n.parent == null ? null : n.parent.id, "parentPath", parentPath(n),
                "branchVersion", n.branchVersion, "size", size(n), "hash", file ? md5(n.content) : null,
                "createdAt", DATE.format(Instant.ofEpochMilli(n.createdAt)),
                "createdBy", obj("displayName", n.createdBy),
                "updatedAt", DATE.format(Instant.ofEpochMilli(n.updatedAt)),
                "updatedBy", obj("displayName", n.updatedBy),
                "classification", file ? n.classification : null, "notes", n.notes,
                "cntChildren", n.children.size(), "cntDownloadShares", n.cntDownloadShares,
                "cntUploadShares", 0, "isEncrypted", n.isEncrypted,
                "isFavorite", me.favorites.contains(n.id), "permissions", permissions);
    }

    /** "/" for a top-level room, else "/Room/Folder/". */
    private static String parentPath(ServerNode n) {
        return n.parent == null ? "/" : parentPath(n.parent) + n.parent.name + "/";
    }

    private static long size(ServerNode n) {
        return n.content != null ? n.content.length
                : n.children.stream().mapToLong(PelladexServer::size).sum();
    }

    /** Depth first, siblings in listing order; depth 0 = this level only, -1 = all levels. */
    private static void collect(List<ServerNode> level, int depth, List<ServerNode> out) {
        List<ServerNode> sorted = new ArrayList<>(level);
        sorted.sort(ORDER);
        for (ServerNode n : sorted) {
            out.add(n);
            if (depth != 0) {
                collect(n.children, depth - 1, out);
            }
        }
    }

    /** Filter "field:op:value[:value...]" joined by "|"; fields type, name, isFavorite, isEncrypted. */
    private static List<ServerNode> filter(List<ServerNode> list, String filter, ServerUser me) {
        if (filter == null || filter.isEmpty()) {
            return list;
        }
        List<ServerNode> out = new ArrayList<>(list);
        for (String condition : filter.split("\\|")) {
            String[] p = condition.split(":");
            if (p.length < 3 || !(p[1].equals("eq") || p[1].equals("cn"))) {
                throw new Fail(400, -330, "Bad filter: " + condition);
            }
            out.removeIf(n -> {
                String value = fieldValue(n, p[0], me);
                for (int i = 2; i < p.length; i++) {
                    if (p[1].equals("eq") ? value.equalsIgnoreCase(p[i])
                            : value.toLowerCase().contains(p[i].toLowerCase())) {
                        return false;
                    }
                }
                return true;
            });
        }
        return out;
    }

    private static String fieldValue(ServerNode n, String field, ServerUser me) {
        switch (field) {
            case "type":
                return n.type;
            case "name":
                return n.name;
            case "isFavorite":
                return String.valueOf(me.favorites.contains(n.id));
            case "isEncrypted":
                return String.valueOf(n.isEncrypted);
            default:
                throw new Fail(400, -330, "Unknown filter field: " + field);
        }
    }

    private Reply page(List<ServerNode> list, Map<String, String> q, ServerUser me) {
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 500;
        JsonArray items = new JsonArray();
        for (int i = offset; i < list.size() && i < (long) offset + limit; i++) {
            items.add(nodeJson(list.get(i), me));
        }
        return json(200, obj("range", obj("offset", offset, "limit", limit, "total", list.size()),
                "items", items));
    }

    private static int depth(Map<String, String> q) {
        return q.containsKey("depth_level") ? Integer.parseInt(q.get("depth_level")) : 0;
    }

    /** Names match the search string case-insensitively: contained, or "*" as a wildcard. */
    private Reply search(ServerUser me, Map<String, String> q) {
        String s = q.get("search_string");
        if (s == null || s.isEmpty()) {
            throw new Fail(400, -330, "search_string missing");
        }
        String inner = Arrays.stream(s.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        Pattern pattern = Pattern.compile(s.contains("*") ? inner : ".*" + inner + ".*",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        long parentId = q.containsKey("parent_id") ? Long.parseLong(q.get("parent_id")) : 0;
        List<ServerNode> list = new ArrayList<>();
        collect(parentId == 0 ? mRooms : container(parentId).children, depth(q), list);
        list.removeIf(n -> !pattern.matcher(n.name).matches());
        return page(filter(list, q.get("filter"), me), q, me);
    }

    private Reply rename(ServerUser me, long id, String type, int notType, int exists, JsonObject in) {
        ServerNode node = node(id);
        if (!type.equals(node.type)) {
            throw new Fail(400, notType, "Not a " + type);
        }
        String name = str(in, "name");
        if (name != null && !name.equals(node.name)) {
            node.name = freeName(node.parent, name, exists);
        }
        node.updatedAt = System.currentTimeMillis();
        node.updatedBy = me.displayName();
        touch(node);
        return json(200, nodeJson(node, me));
    }

    private Reply copyOrMove(ServerUser me, ServerNode target, JsonObject in, boolean move) {
        String strategy = in.has("resolutionStrategy") ? str(in, "resolutionStrategy") : "autorename";
        for (JsonElement e : in.getAsJsonArray("nodeIds")) {
            ServerNode node = node(e.getAsLong());
            if ("room".equals(node.type)) {
                throw new Fail(400, -333, "Rooms can't be copied or moved");
            }
            if (node.isEncrypted != target.isEncrypted) {
                throw new Fail(400, target.isEncrypted ? -349 : -350, "Encrypted and plain don't mix");
            }
            for (ServerNode n = target; n != null; n = n.parent) {
                if (n == node) {
                    throw new Fail(400, -334, "Target lies inside the node");
                }
            }
            if (move && node.parent == target) {
                continue;
            }
            String name = resolve(target, node.name, strategy);
            if (move) {
                ServerNode old = node.parent;
                old.children.remove(node);
                touch(old);
                node.parent = target;
                node.name = name;
                target.children.add(node);
                node.updatedAt = System.currentTimeMillis();
                node.updatedBy = me.displayName();
                touch(node);
            } else {
                copy(me, node, target, name);
            }
        }
        return json(200, nodeJson(target, me));
    }

    private void copy(ServerUser me, ServerNode node, ServerNode parent, String name) {
        ServerNode copy = insert(parent, node.type, name, node.content, me.displayName());
        copy.classification = node.classification;
        copy.notes = node.notes;
        copy.fileKeys.putAll(node.fileKeys);
        for (ServerNode child : new ArrayList<>(node.children)) {
            copy(me, child, copy, child.name);
        }
    }

    // --- Uploads and downloads

    private Upload upload(long id, ServerUser me) {
        Upload upload = mUploads.get(id);
        if (upload == null || upload.user != me) {
            throw new Fail(404, -410, "Upload not found");
        }
        return upload;
    }

    /** Stores the part "file" at the start of a Content-Range, else as the whole content. */
    private Reply uploadChunk(Upload upload, String contentType, String contentRange, byte[] body) {
        byte[] part = filePart(contentType, body);
        int start = contentRange != null && contentRange.matches("bytes \\d+-.*")
                ? Integer.parseInt(contentRange.substring(6, contentRange.indexOf('-'))) : 0;
        if (start > upload.data.length) {
            throw new Fail(400, -411, "Chunk leaves a gap");
        }
        byte[] data = Arrays.copyOf(upload.data, start + part.length);
        System.arraycopy(part, 0, data, start, part.length);
        upload.data = data;
        return json(201, obj("size", data.length, "hash", md5(data)));
    }

    private static byte[] filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            throw new Fail(400, -330, "Multipart body expected");
        }
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart,
                    StandardCharsets.ISO_8859_1);
            if (partHeaders.matches("(?is).*content-disposition:[^\r\n]*[; ]name=\"file\".*")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            pos = next + 2;
        }
        throw new Fail(400, -330, "Part 'file' missing");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply completeUpload(ServerUser me, long id, JsonObject in) {
        Upload upload = upload(id, me);
        ServerNode parent = container(upload.parentId);
        String name = checkName(in.has("fileName") ? str(in, "fileName") : upload.name);
        String strategy = in.has("resolutionStrategy") ? str(in, "resolutionStrategy") : "autorename";
        JsonObject fileKey = in.has("fileKey") && in.get("fileKey").isJsonObject()
                ? in.getAsJsonObject("fileKey") : null;
        if (parent.isEncrypted && fileKey == null) {
            throw new Fail(400, -339, "File key missing");
        }
        ServerNode node = child(parent, name);
        if (node != null && "overwrite".equals(strategy) && "file".equals(node.type)) {
            // Same node, new content: the keys of the old content no longer fit
            node.content = upload.data;
            node.fileKeys.clear();
            node.updatedAt = System.currentTimeMillis();
            node.updatedBy = me.displayName();
            touch(node);
        } else {
            node = insert(parent, "file", resolve(parent, name, strategy), upload.data, me.displayName());
        }
        node.classification = upload.classification;
        if (parent.isEncrypted) {
            node.fileKeys.put(me.id, fileKey);
        }
        mUploads.remove(id);
        return json(201, nodeJson(node, me));
    }

    /** The stored bytes with an exact length; a "bytes=from-to" Range gets 206. */
    private static Reply download(ServerNode file, String range) {
        byte[] content = file.content;
        Reply reply;
        if (range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] p = range.substring(6).split("-", -1);
            int last = content.length - 1;
            int from = p[0].isEmpty() ? Math.max(0, content.length - Integer.parseInt(p[1])) : Integer.parseInt(p[0]);
            int to = p[0].isEmpty() || p[1].isEmpty() ? last : Math.min(Integer.parseInt(p[1]), last);
            if (from > to) {
                reply = error(416, -330, "Range not satisfiable");
                reply.headers.put("Content-Range", "bytes */" + content.length);
                return reply;
            }
            reply = new Reply(206, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        } else {
            reply = new Reply(200, "application/octet-stream", content);
        }
        reply.headers.put("Accept-Ranges", "bytes");
        reply.headers.put("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
        return reply;
    }

    /** "{media token}/{width}x{height}": the stored bytes of the file, unscaled. */
    private Reply image(String rest) {
        String[] p = rest.split("/");
        // The size part only has to look like WIDTHxHEIGHT and never changes the reply, while the
        // real media server scales the image to that size.
        Long id = p.length == 2 && p[1].matches("\\d+x\\d+") ? mMediaTokens.get(p[0]) : null;
        ServerNode node = id == null ? null : mNodes.get(id);
        if (node == null) {
            throw new Fail(404, -405, "Image not found");
        }
        String type = URLConnection.guessContentTypeFromName(node.name);
        return new Reply(200, type != null ? type : "application/octet-stream", node.content);
    }

    // --- Helpers

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply noContent() {
        return new Reply(204, null, null);
    }

    private static Reply error(int status, int errorCode, String message) {
        return json(status, obj("code", status, "message", message, "errorCode", errorCode));
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
            }
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return hex(b);
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
