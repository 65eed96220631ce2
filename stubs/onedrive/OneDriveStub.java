/*
 * Handles each request under one class-wide lock. Sign-in paths hand out codes and tokens, and
 * /stub/ paths serve file bytes and take chunked uploads. Calls under /v1.0/ go to graph only when
 * their bearer token is in accessTokens; graph finds an item by id, by the root or by a child's
 * name, then reads or changes the shared item map.
 */
package onedrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Microsoft Graph (graph.microsoft.com) and its sign-in (login.microsoftonline.com):
 * a small HTTPS server on port 443 that keeps two drives in memory, "d1" (the user's own) and
 * "d2" (another user's, whose items are shared with this one). Sign-in is a plain stand-in: the
 * authorize page redirects at once with a new code. stubs/hosts points both host names here.
 */
public class OneDriveStub {
    static final String BASE = "https://graph.microsoft.com";
    /**
     * A page holds at most three children here, far fewer than Graph returns for one page by
     * default.
     */
    static final int PAGE_SIZE = 3;
    static HttpsServer server;
    static final Map<String, Item> items = new LinkedHashMap<>();
    static final Set<String> codes = new HashSet<>(), refreshTokens = new HashSet<>(), accessTokens = new HashSet<>();
    static final Map<String, Item> sessions = new HashMap<>();
    static int nextId = 1;
    /** Set by a test: run on each download, which then breaks off as a lost connection does. */
    public static Runnable failDownloads;

    static class Item {
        String id, name, parent, drive;
        boolean folder, shared;
        byte[] data = new byte[0];
        long modified = System.currentTimeMillis();
    }

    /** Starts the server once per JVM and makes the JVM's default trust store trust it. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("graph.microsoft.com")
                .addSubjectAlternativeName("login.microsoftonline.com").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("onedrive-stub", cert.certificate());
        File file = File.createTempFile("onedrive-stub", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        add("d1root", null, "d1", true, null);
        add("d2root", null, "d2", true, null);
        Item team = add(null, "d2root", "d2", true, "Team");
        team.shared = true;
        add(null, team.id, "d2", false, "plan.txt").data = "plan of the team".getBytes();
        add(null, "d2root", "d2", false, "notes.txt").shared = true;
        Item archive = add(null, "d2root", "d2", true, "Archive");
        add(null, archive.id, "d2", false, "notes.txt").shared = true;
        server = HttpsServer.create(new InetSocketAddress(443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
        server.createContext("/", OneDriveStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Lets every access token lapse, so that the next Graph call answers 401. */
    public static synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    static Item add(String id, String parent, String drive, boolean folder, String name) {
        Item item = new Item();
        item.id = id != null ? id : drive + "-" + nextId++;
        item.parent = parent;
        item.drive = drive;
        item.folder = folder;
        item.name = name;
        items.put(item.id, item);
        return item;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (OneDriveStub.class) {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().replaceAll("/+", "/"), body);
            }
        } catch (Exception e) {
            send(ex, 500, error(e.toString()));
        }
    }

    static void route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        if (path.equals("/common/oauth2/v2.0/authorize")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            ex.getResponseHeaders().add("Location", "http://localhost/?code=" + code);
            send(ex, 302, new byte[0]);
        } else if (path.equals("/common/oauth2/v2.0/token") && method.equals("POST")) {
            token(ex, form(new String(body, StandardCharsets.UTF_8)));
        } else if (path.startsWith("/stub/download/")) {
            Item item = items.get(path.substring(15));
            if (item == null)
                send(ex, 404, error("itemNotFound"));
            else
                download(ex, item);
        } else if (path.startsWith("/stub/upload/") && method.equals("PUT")) {
            uploadChunk(ex, path.substring(13), body);
        } else if (!path.startsWith("/v1.0/")) {
            send(ex, 404, error("notFound"));
        } else if (!accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
            send(ex, 401, error("InvalidAuthenticationToken"));
        } else {
            graph(ex, method, path.substring(5), body);
        }
    }

    static void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = String.valueOf(form.get("grant_type"));
        boolean valid = grant.equals("authorization_code") ? codes.remove(form.get("code"))
                : grant.equals("refresh_token") && refreshTokens.contains(form.get("refresh_token"));
        if (!valid) {
            send(ex, 400, error("invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        // The answer says the token lasts 3600 seconds, but here a token never lapses on its own;
        // only expireAccessTokens drops it. Graph rejects a token once its lifetime has passed.
        send(ex, 200, new JSONObject(Map.of("token_type", "Bearer", "expires_in", 3600,
                "access_token", access, "refresh_token", refresh)).toString().getBytes());
    }

    static void graph(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        if (path.startsWith("/me/drive/sharedWithMe")) {
            JSONArray value = new JSONArray();
            for (Item item : items.values())
                if (item.shared)
                    value.put(sharedJson(item));
            send(ex, 200, new JSONObject().put("value", value).toString().getBytes());
            return;
        }
        Item item;
        String rest;
        if (path.startsWith("/me/drive/root")) {
            item = items.get("d1root");
            rest = path.substring(14);
        } else {
            String[] parts = path.split("/");
            int at = path.startsWith("/me/drive/items/") ? 4 : path.startsWith("/drives/") ? 4 : -1;
            if (at < 0 || parts.length <= at) {
                send(ex, 400, error("invalidRequest"));
                return;
            }
            String segment = parts[at];
            int colon = segment.indexOf(':');
            item = items.get(colon < 0 ? segment : segment.substring(0, colon));
            int offset = String.join("/", Arrays.copyOfRange(parts, 0, at)).length() + 1;
            rest = path.substring(offset + (colon < 0 ? segment.length() : colon));
        }
        if (item == null) {
            send(ex, 404, error("itemNotFound"));
            return;
        }
        if (rest.startsWith(":/")) { // a child by name: {item}:/{name}:
            int end = rest.indexOf(':', 2);
            String name = rest.substring(2, end);
            rest = rest.substring(end + 1);
            Item child = child(item, name);
            if (rest.equals("/content") && method.equals("PUT")) {
                boolean created = child == null;
                if (created)
                    child = add(null, item.id, item.drive, false, name);
                child.data = body;
                child.modified = System.currentTimeMillis();
                send(ex, created ? 201 : 200, json(child).toString().getBytes());
            } else if (rest.equals("/createUploadSession") && method.equals("POST")) {
                Item pending = new Item();
                pending.parent = item.id;
                pending.drive = item.drive;
                pending.name = name;
                String session = UUID.randomUUID().toString();
                sessions.put(session, pending);
                send(ex, 200, new JSONObject().put("uploadUrl", BASE + "/stub/upload/" + session).toString().getBytes());
            } else if (child == null) {
                send(ex, 404, error("itemNotFound"));
            } else {
                send(ex, 200, json(child).toString().getBytes());
            }
            return;
        }
        JSONObject request = body.length > 0 && !rest.equals("/content") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (rest.equals("/children") && method.equals("GET")) {
            children(ex, item);
        } else if (rest.equals("/children") && method.equals("POST")) {
            String name = request.getString("name");
            if (child(item, name) != null) {
                send(ex, 409, error("nameAlreadyExists"));
                return;
            }
            send(ex, 201, json(add(null, item.id, item.drive, request.has("folder"), name)).toString().getBytes());
        } else if (rest.equals("/content") && method.equals("GET")) {
            download(ex, item);
        } else if (rest.equals("/content") && method.equals("PUT")) {
            item.data = body;
            item.modified = System.currentTimeMillis();
            send(ex, 200, json(item).toString().getBytes());
        } else if (rest.equals("/copy") && method.equals("POST")) {
            JSONObject reference = request.getJSONObject("parentReference");
            Item parent = items.get(reference.getString("id"));
            if (parent == null || !parent.folder) {
                send(ex, 400, error("invalidRequest"));
                return;
            }
            copy(item, parent, request.optString("name", item.name));
            // Graph runs a copy in the background and answers with a Location header for tracking
            // its progress. This stub finishes the whole copy before it answers 202 and sends no
            // Location header.
            send(ex, 202, new byte[0]);
        } else if (rest.isEmpty() && method.equals("DELETE")) {
            // The item and everything under it are removed for good here, whereas OneDrive moves a
            // deleted item to its recycle bin.
            delete(item);
            send(ex, 204, new byte[0]);
        } else if (rest.isEmpty() && method.equals("PATCH")) {
            String name = request.optString("name", item.name);
            JSONObject reference = request.optJSONObject("parentReference");
            Item parent = items.get(reference != null ? reference.getString("id") : item.parent);
            Item existing = parent == null ? null : child(parent, name);
            if (parent == null || (existing != null && existing != item)) {
                send(ex, parent == null ? 400 : 409, error("invalidRequest"));
                return;
            }
            item.name = name;
            item.parent = parent.id;
            JSONObject info = request.optJSONObject("fileSystemInfo");
            if (info != null)
                item.modified = Instant.parse(info.getString("lastModifiedDateTime")).toEpochMilli();
            send(ex, 200, json(item).toString().getBytes());
        } else if (rest.isEmpty() && method.equals("GET")) {
            send(ex, 200, json(item).toString().getBytes());
        } else {
            send(ex, 400, error("invalidRequest"));
        }
    }

    static void children(HttpExchange ex, Item folder) throws Exception {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values())
            if (folder.id.equals(item.parent))
                list.add(item);
        String query = ex.getRequestURI().getRawQuery();
        int skip = query != null && query.startsWith("$skiptoken=") ? Integer.parseInt(query.substring(11)) : 0;
        JSONArray value = new JSONArray();
        for (int i = skip; i < Math.min(skip + PAGE_SIZE, list.size()); i++)
            value.put(json(list.get(i)));
        JSONObject page = new JSONObject().put("value", value);
        if (skip + PAGE_SIZE < list.size())
            page.put("@odata.nextLink", BASE + "/v1.0/drives/" + folder.drive + "/items/" + folder.id
                    + "/children?$skiptoken=" + (skip + PAGE_SIZE));
        send(ex, 200, page.toString().getBytes());
    }

    static void download(HttpExchange ex, Item item) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int size = item.data.length;
        if (failDownloads != null) {
            failDownloads.run();
            ex.sendResponseHeaders(200, size);
            ex.getResponseBody().close();
            return;
        }
        if (range == null) {
            send(ex, 200, item.data);
            return;
        }
        String[] bounds = range.replace("bytes=", "").split("-", -1);
        int from = Integer.parseInt(bounds[0]);
        int to = bounds[1].isEmpty() ? size - 1 : Math.min(Integer.parseInt(bounds[1]), size - 1);
        if (from >= size) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + size);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + size);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(item.data, from, part, 0, part.length);
        send(ex, 206, part);
    }

    static void uploadChunk(HttpExchange ex, String session, byte[] body) throws Exception {
        Item pending = sessions.get(session);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (pending == null || range == null) {
            send(ex, 404, error("itemNotFound"));
            return;
        }
        String[] parts = range.replace("bytes ", "").split("[-/]");
        int from = Integer.parseInt(parts[0]), to = Integer.parseInt(parts[1]), total = Integer.parseInt(parts[2]);
        if (from != pending.data.length || to - from + 1 != body.length) {
            send(ex, 416, error("invalidRange"));
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(pending.data);
        data.write(body);
        pending.data = data.toByteArray();
        if (pending.data.length < total) {
            send(ex, 202, new JSONObject().put("nextExpectedRanges", new JSONArray().put(pending.data.length + "-")).toString().getBytes());
            return;
        }
        sessions.remove(session);
        Item parent = items.get(pending.parent);
        Item target = child(parent, pending.name);
        boolean created = target == null;
        if (created)
            target = add(null, parent.id, parent.drive, false, pending.name);
        target.data = pending.data;
        target.modified = System.currentTimeMillis();
        send(ex, created ? 201 : 200, json(target).toString().getBytes());
    }

    static Item child(Item folder, String name) {
        for (Item item : items.values())
            if (folder.id.equals(item.parent) && item.name.equals(name))
                return item;
        return null;
    }

    static void copy(Item source, Item parent, String name) {
        Item copy = add(null, parent.id, parent.drive, source.folder, name);
        copy.data = source.data;
        copy.modified = source.modified;
        for (Item item : new ArrayList<>(items.values()))
            if (source.id.equals(item.parent))
                copy(item, copy, item.name);
    }

    static void delete(Item item) {
        for (Item child : new ArrayList<>(items.values()))
            if (item.id.equals(child.parent))
                delete(child);
        items.remove(item.id);
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    static JSONObject json(Item item) throws Exception {
        JSONObject json = new JSONObject().put("id", item.id).put("name", item.name)
                .put("size", item.data.length)
                .put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", time(item.modified)))
                .put("parentReference", new JSONObject().put("driveId", item.drive).put("id", item.parent));
        if (item.folder)
            json.put("folder", new JSONObject().put("childCount", 0));
        else
            json.put("file", new JSONObject())
                    .put("@microsoft.graph.downloadUrl", BASE + "/stub/download/" + item.id);
        return json;
    }

    static JSONObject sharedJson(Item item) throws Exception {
        JSONObject remote = new JSONObject().put("id", item.id).put("name", item.name)
                .put("parentReference", new JSONObject().put("driveId", item.drive).put("id", item.parent));
        if (item.folder)
            remote.put("folder", new JSONObject());
        else
            remote.put("size", item.data.length);
        return new JSONObject().put("id", "shared-" + item.id).put("name", item.name)
                .put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", time(item.modified)))
                .put("remoteItem", remote);
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static byte[] error(String code) {
        return ("{\"error\":{\"code\":\"" + code + "\"}}").getBytes();
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
