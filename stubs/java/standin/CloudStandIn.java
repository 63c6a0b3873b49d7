/*
 * Stand-in for the cloud SDK's server and for PhotoColle's upload server, neither of which can be
 * had here. It is not the real service: a small JDK HTTP server on 127.0.0.1 that does the work in
 * memory, written from what the SDK sends. It serves
 *  - bucket query (clauses all, eq, not, and, or, range, in, prefix; orderBy and descending;
 *    bestEffortLimit with nextPaginationKey) and object create,
 *  - resumable body upload (start, chunk PUT by Content-Range with if-match, commit, HEAD of an
 *    upload) and body HEAD/GET with Range and If-Match, for bucket objects and PhotoColle files,
 *  - analytics events,
 *  - a sign-in stand-in: any non-empty user name and password log in (no real accounts),
 *  - the placeholder images of the sample listings (stubs/images).
 * Bucket "bds" starts with the sample listings of stubs/bds.json.
 */
package standin;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests run on daemon threads of a cached pool, and handle turns each one into a Reply through
 * route, which picks images, sign-in, events or bucket calls by path and sends any path containing
 * "/body" through checkHolder and then bodyRequest. Buckets, bodies, uploads, tokens and events
 * live in maps and lists guarded by the instance lock, while the optional delay sleeps outside
 * that lock, so a delayed request does not block the others. A body upload goes start, chunks,
 * commit, and only the commit moves its bytes into bodies under a fresh ETag. Bad JSON, missing
 * keys or an unsupported clause come back as 400 replies carrying an errorCode instead of escaping
 * as exceptions.
 */
public final class CloudStandIn {

    private static final Pattern APP_PATH = Pattern.compile("^/apps/[^/]+(/.*)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d+)(?:/(\\d+))?$");

    /** A committed body of a holder. */
    private static final class Body {
        final byte[] data;
        final String contentType;
        final String eTag;

        Body(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
            this.eTag = UUID.randomUUID().toString();
        }
    }

    /** An upload in progress, before it is committed. */
    private static final class Upload {
        final String holder;
        final String clientHash;
        byte[] data = new byte[0];
        long total = -1;
        long received;
        String contentType = "application/octet-stream";

        Upload(String holder, String clientHash) {
            this.holder = holder;
            this.clientHash = clientHash;
        }
    }

    /** A reply: status, content type and body. */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code) {
            try {
                return json(status, new JSONObject().put("errorCode", code));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, List<JSONObject>> buckets = new HashMap<String, List<JSONObject>>();
    private final Map<String, Body> bodies = new HashMap<String, Body>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private volatile long delayMillis;

    private CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a stand-in on a free port of 127.0.0.1, with the sample listings in bucket "bds". */
    public static CloudStandIn start() throws IOException {
        CloudStandIn standIn = new CloudStandIn();
        standIn.server.start();
        String images = "http://127.0.0.1:" + standIn.server.getAddress().getPort() + "/images";
        String data = new String(Files.readAllBytes(new File("stubs/bds.json").toPath()), StandardCharsets.UTF_8);
        try {
            JSONArray listings = new JSONArray(data.replace("{images}", images));
            List<JSONObject> bds = new ArrayList<JSONObject>();
            for (int i = 0; i < listings.length(); i++) {
                bds.add(listings.getJSONObject(i));
            }
            standIn.buckets.put("bds", bds);
        } catch (JSONException e) {
            throw new IOException("stubs/bds.json: " + e.getMessage(), e);
        }
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** Points the SDK at this stand-in (the setting the SDK reads on every request). */
    public void useAsSite() {
        System.setProperty("brivelor.cloud.site", baseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    /** Delays every body data request (chunk PUT, body GET) by this much. */
    public void setDelayMillis(long ms) {
        delayMillis = ms;
    }

    /** The committed body of a holder, or null. */
    public synchronized byte[] body(Uri holderUri) {
        Body body = bodies.get(holderKey(holderUri));
        return body == null ? null : body.data.clone();
    }

    /** Sets or replaces the body of a holder; it gets a new ETag. */
    public synchronized void putBody(Uri holderUri, byte[] data) {
        bodies.put(holderKey(holderUri), new Body(data.clone(), "application/octet-stream"));
    }

    /** The analytics events kept so far, in arrival order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    private static String holderKey(Uri holderUri) {
        if ("brivelor".equals(holderUri.getScheme())) {
            return "/" + holderUri.getAuthority() + holderUri.getEncodedPath();
        }
        return "/photocolle/" + Uri.encode(holderUri.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (JSONException e) {
            reply = Reply.error(400, "INVALID_JSON");
        } catch (IllegalArgumentException e) {
            reply = Reply.error(400, e.getMessage());
        } catch (InterruptedException e) {
            reply = Reply.error(503, "INTERRUPTED");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head || reply.body == null || reply.status == 204) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException, InterruptedException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/images/") && "GET".equals(method)) {
            File image = new File("stubs/images", path.substring("/images/".length()));
            if (!image.isFile() || image.getName().contains("..")) {
                return Reply.error(404, "IMAGE_NOT_FOUND");
            }
            return new Reply(200, "image/png", Files.readAllBytes(image.toPath()));
        }
        if (!path.startsWith("/api/")) {
            return Reply.error(404, "NOT_FOUND");
        }
        path = path.substring("/api".length());
        byte[] request = readAll(exchange.getRequestBody());
        if (path.equals("/oauth2/token") && "POST".equals(method)) {
            return logIn(new JSONObject(text(request)));
        }
        Matcher app = APP_PATH.matcher(path);
        String holder = path;
        if (app.matches()) {
            path = app.group(1);
            if (path.equals("/events") && "POST".equals(method)) {
                return saveEvents(new JSONArray(text(request)));
            }
            String[] parts = path.split("/");
            if (parts.length == 4 && parts[1].equals("buckets") && "POST".equals(method)) {
                if (parts[3].equals("query")) {
                    return query(parts[2], new JSONObject(text(request)));
                }
                if (parts[3].equals("objects")) {
                    return createObject(parts[2], request.length == 0 ? new JSONObject() : new JSONObject(text(request)));
                }
            }
            holder = path;
        }
        int body = holder.indexOf("/body");
        if (body < 0) {
            return Reply.error(404, "NOT_FOUND");
        }
        String rest = holder.substring(body + "/body".length());
        holder = holder.substring(0, body);
        Reply refused = checkHolder(holder, exchange);
        if (refused != null) {
            return refused;
        }
        return bodyRequest(exchange, method, holder, rest, request);
    }

    private synchronized Reply logIn(JSONObject request) throws JSONException {
        String username = request.optString("username");
        String password = request.optString("password");
        if (username.isEmpty() || password.isEmpty()) {
            return Reply.error(400, "invalid_grant");
        }
        String id = "user-" + UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return Reply.json(200, new JSONObject().put("id", id).put("access_token", token)
                .put("token_type", "Bearer"));
    }

    /** An event is valid when it has a non-empty string "_type" and a number "_triggeredAt". */
    private synchronized Reply saveEvents(JSONArray batch) throws JSONException {
        JSONArray invalid = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            if (event != null && event.opt("_type") instanceof String
                    && !event.getString("_type").isEmpty() && event.opt("_triggeredAt") instanceof Number) {
                events.add(event);
            } else {
                invalid.put(new JSONObject().put("index", i).put("message", "_type and _triggeredAt are required"));
            }
        }
        if (invalid.length() == 0) {
            return new Reply(204, null, null);
        }
        Reply reply = Reply.json(400, new JSONObject().put("errorCode", "EVENT_VALIDATION_ERROR")
                .put("invalidEvents", invalid));
        return new Reply(400, "application/vnd.kii.EventValidationException+json", reply.body);
    }

    private synchronized Reply createObject(String bucket, JSONObject object) throws JSONException {
        List<JSONObject> objects = buckets.get(bucket);
        if (objects == null) {
            objects = new ArrayList<JSONObject>();
            buckets.put(bucket, objects);
        }
        String id = "obj-" + ids.incrementAndGet();
        long now = System.currentTimeMillis();
        object.put("_id", id).put("_created", now).put("_modified", now);
        objects.add(object);
        return Reply.json(201, new JSONObject().put("objectID", id).put("createdAt", now));
    }

    private synchronized Reply query(String bucket, JSONObject request) throws JSONException {
        List<JSONObject> objects = buckets.get(bucket);
        if (objects == null) {
            return Reply.error(404, "BUCKET_NOT_FOUND");
        }
        JSONObject bucketQuery = request.getJSONObject("bucketQuery");
        JSONObject clause = bucketQuery.getJSONObject("clause");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject object : objects) {
            if (matches(clause, object)) {
                found.add(object);
            }
        }
        final String orderBy = bucketQuery.optString("orderBy", null);
        if (orderBy != null) {
            Comparator<JSONObject> order = new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return compareValues(a.opt(orderBy), b.opt(orderBy));
                }
            };
            Collections.sort(found, bucketQuery.optBoolean("descending") ? Collections.reverseOrder(order) : order);
        }
        int from = request.has("paginationKey") ? Integer.parseInt(request.getString("paginationKey")) : 0;
        int limit = request.optInt("bestEffortLimit", found.size());
        int to = Math.min(found.size(), from + Math.max(limit, 1));
        JSONArray results = new JSONArray();
        for (JSONObject object : found.subList(Math.min(from, to), to)) {
            results.put(object);
        }
        JSONObject reply = new JSONObject().put("results", results);
        if (to < found.size()) {
            reply.put("nextPaginationKey", String.valueOf(to));
        }
        return Reply.json(200, reply);
    }

    private static boolean matches(JSONObject clause, JSONObject object) throws JSONException {
        String type = clause.optString("type");
        switch (type) {
            case "all":
                return true;
            case "eq":
                return compareValues(object.opt(clause.getString("field")), clause.get("value")) == 0
                        && object.has(clause.getString("field"));
            case "not":
                return !matches(clause.getJSONObject("clause"), object);
            case "and":
            case "or":
                JSONArray clauses = clause.getJSONArray("clauses");
                for (int i = 0; i < clauses.length(); i++) {
                    if (matches(clauses.getJSONObject(i), object) == type.equals("or")) {
                        return type.equals("or");
                    }
                }
                return type.equals("and");
            case "range":
                Object value = object.opt(clause.getString("field"));
                if (value == null) {
                    return false;
                }
                if (clause.has("lowerLimit")) {
                    int c = compareValues(value, clause.get("lowerLimit"));
                    if (c < 0 || (c == 0 && !clause.optBoolean("lowerIncluded", true))) {
                        return false;
                    }
                }
                if (clause.has("upperLimit")) {
                    int c = compareValues(value, clause.get("upperLimit"));
                    if (c > 0 || (c == 0 && !clause.optBoolean("upperIncluded", true))) {
                        return false;
                    }
                }
                return true;
            case "in":
                JSONArray values = clause.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    if (object.has(clause.getString("field"))
                            && compareValues(object.opt(clause.getString("field")), values.get(i)) == 0) {
                        return true;
                    }
                }
                return false;
            case "prefix":
                Object text = object.opt(clause.getString("field"));
                return text instanceof String && ((String) text).startsWith(clause.getString("prefix"));
            default:
                throw new IllegalArgumentException("QUERY_NOT_SUPPORTED");
        }
    }

    /** Numbers compare by value, anything else by its text; a missing value comes first. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /** Bucket objects must exist; PhotoColle files need a logged-in user. */
    private synchronized Reply checkHolder(String holder, HttpExchange exchange) {
        String[] parts = holder.split("/");
        if (parts.length == 5 && parts[1].equals("buckets") && parts[3].equals("objects")) {
            List<JSONObject> objects = buckets.get(parts[2]);
            if (objects != null) {
                for (JSONObject object : objects) {
                    if (parts[4].equals(object.optString("_id"))) {
                        return null;
                    }
                }
            }
            return Reply.error(404, "OBJECT_NOT_FOUND");
        }
        if (parts.length == 3 && parts[1].equals("photocolle")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.containsKey(authorization.replace("Bearer ", ""))) {
                return Reply.error(401, "UNAUTHORIZED");
            }
            return null;
        }
        return Reply.error(404, "NOT_FOUND");
    }

    private Reply bodyRequest(HttpExchange exchange, String method, String holder, String rest, byte[] request)
            throws JSONException, InterruptedException {
        String[] parts = rest.split("/");
        if (rest.isEmpty() && ("GET".equals(method) || "HEAD".equals(method))) {
            if ("GET".equals(method)) {
                Thread.sleep(delayMillis);
            }
            return getBody(exchange, holder);
        }
        synchronized (this) {
            if (rest.equals("/uploads") && "POST".equals(method)) {
                String id = "upload-" + ids.incrementAndGet();
                uploads.put(id, new Upload(holder, new JSONObject(text(request)).getString("clientHash")));
                return Reply.json(200, new JSONObject().put("uploadID", id));
            }
        }
        Upload upload;
        synchronized (this) {
            upload = parts.length >= 3 && parts[1].equals("uploads") ? uploads.get(parts[2]) : null;
        }
        if (upload == null || !upload.holder.equals(holder)) {
            return Reply.error(404, "UPLOAD_NOT_FOUND");
        }
        if (parts.length == 3 && "HEAD".equals(method)) {
            Reply reply = new Reply(200, null, null);
            reply.headers.put("ETag", upload.clientHash);
            return reply;
        }
        if (parts.length == 4 && parts[3].equals("data") && "PUT".equals(method)) {
            Thread.sleep(delayMillis);
            return putChunk(exchange, upload, request);
        }
        if (parts.length == 5 && rest.endsWith("/status/committed") && "POST".equals(method)) {
            synchronized (this) {
                if (upload.total < 0 || upload.received != upload.total) {
                    return Reply.error(409, "UPLOAD_NOT_COMPLETE");
                }
                bodies.put(holder, new Body(upload.data, upload.contentType));
                uploads.remove(parts[2]);
                return new Reply(204, null, null);
            }
        }
        return Reply.error(404, "NOT_FOUND");
    }

    private synchronized Reply putChunk(HttpExchange exchange, Upload upload, byte[] chunk) {
        if (!upload.clientHash.equals(exchange.getRequestHeaders().getFirst("if-match"))) {
            return Reply.error(412, "FILE_CHANGED");
        }
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches() || range.group(3) == null) {
            return Reply.error(400, "INVALID_CONTENT_RANGE");
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        if (end - start + 1 != chunk.length || start > upload.received || end >= total
                || (upload.total >= 0 && upload.total != total)) {
            return Reply.error(400, "INVALID_CONTENT_RANGE");
        }
        if (upload.total < 0) {
            upload.total = total;
            upload.data = new byte[(int) total];
        }
        System.arraycopy(chunk, 0, upload.data, (int) start, chunk.length);
        upload.received = Math.max(upload.received, end + 1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            upload.contentType = contentType;
        }
        return new Reply(204, null, null);
    }

    private synchronized Reply getBody(HttpExchange exchange, String holder) {
        Body body = bodies.get(holder);
        if (body == null) {
            return Reply.error(404, "OBJECT_BODY_NOT_FOUND");
        }
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        // If-Match is compared as one whole string. The HTTP wildcard * and lists of several tags
        // therefore get 412 here, whereas HTTP treats * as matching any existing body.
        if (ifMatch != null && !ifMatch.equals(body.eTag)) {
            return Reply.error(412, "OBJECT_BODY_CHANGED");
        }
        Reply reply;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        // Only the closed form bytes=first-last matches. An open range such as bytes=100- or a
        // suffix such as bytes=-100 is valid HTTP, but here it falls to the else branch and gets
        // the whole body with 200, where HTTP answers 206 with just that part.
        if (range.matches() && range.group(3) == null && "GET".equals(exchange.getRequestMethod())) {
            int start = Integer.parseInt(range.group(1));
            int end = (int) Math.min(Long.parseLong(range.group(2)), body.data.length - 1L);
            if (start > end) {
                return Reply.error(416, "RANGE_NOT_SATISFIABLE");
            }
            reply = new Reply(206, body.contentType, Arrays.copyOfRange(body.data, start, end + 1));
            reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + body.data.length);
        } else {
            reply = new Reply(200, body.contentType, body.data);
            reply.headers.put("Content-Length", String.valueOf(body.data.length));
        }
        reply.headers.put("ETag", body.eTag);
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = in.read(buffer)) >= 0) {
            out.write(buffer, 0, size);
        }
        return out.toByteArray();
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
