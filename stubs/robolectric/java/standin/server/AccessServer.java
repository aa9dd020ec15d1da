package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the access service's server, which this library talks to over HTTP: sign-in
 * configuration, token exchange and refresh, users, mobiles, grants, keys (crypt artifacts),
 * revocation lists, push records, notifications, pass-through records and the app
 * configuration. Plain HTTP on 127.0.0.1 through the JDK's HTTP server; all state is in memory
 * and every answer is computed from it. The paths are the library's UriFactory's.
 */
public class AccessServer implements AutoCloseable {

    public static final String IDENTITY_PROVIDER = "standin.idp";
    public static final String CLIENT_ID = "standin-app";
    private static final Duration KEY_LIFETIME = Duration.ofDays(1);

    /** A pass-through record as the server received it. */
    public static class PassThroughRecord {
        public String mobileId;
        public String timestamp;
        public String recordType;
        public byte[] payload;
    }

    private static class User {
        String id;
        String email;
        String ipId;
    }

    private static class Mobile {
        String id;
        String userId;
        String deviceId;
        String osId;
        String cloudMessagingKey;
    }

    private static class Lock {
        String lockId;
        byte[] rcl;
        long rclSerialNo;
        final List<byte[]> pushRecords = new ArrayList<>();
    }

    private static class Grant {
        String id;
        String userId;
        String lockId;
        Instant validFrom;
        byte[] keyRef;
        byte[] key;
        String hashAlgorithm;
        boolean revoked;
    }

    private static class Key {
        String id;
        String grantId;
        String mobileId;
        String lockId;
        Instant validBefore;
        boolean renewalDue;
    }

    private static class Notification {
        String id;
        String notificationType;
        String lockId;
        String mobileKeyId;
        Map<String, Object> props;
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private int nextId = 1;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> identityTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>();
    private final Map<String, Mobile> mobiles = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new HashMap<>();
    private final Map<String, Grant> grants = new LinkedHashMap<>();
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Map<String, List<Notification>> notifications = new HashMap<>();
    private final Map<String, Boolean> notificationResults = new HashMap<>();
    private final List<PassThroughRecord> passThroughRecords = new ArrayList<>();
    private final Map<String, Map<String, Object>> firmware = new HashMap<>();
    private int tokenRefreshes;
    private String failingRoute;

    private AccessServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static AccessServer start() throws IOException {
        AccessServer accessServer = new AccessServer();
        accessServer.server.start();
        return accessServer;
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // region state for tests and harnesses

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    public synchronized String addUser(String email) {
        User user = new User();
        user.id = newId("u");
        user.email = email;
        users.put(user.id, user);
        return user.id;
    }

    /** A token of the identity provider, to be exchanged for an access token once. */
    public synchronized String issueIdentityToken(String userId) {
        String token = "id-" + UUID.randomUUID();
        identityTokens.put(token, userId);
        return token;
    }

    public synchronized String issueAccessToken(String userId) {
        String token = "at-" + UUID.randomUUID();
        accessTokens.put(token, userId);
        return token;
    }

    public synchronized String issueRefreshToken(String userId, String clientId) {
        String token = "rt-" + UUID.randomUUID();
        refreshTokens.put(token, new String[]{userId, clientId});
        return token;
    }

    /** Makes every access token of the user invalid, so its next call gets a 401. */
    public synchronized void expireAccessTokens(String userId) {
        accessTokens.values().removeIf(userId::equals);
    }

    public synchronized int getTokenRefreshes() {
        return tokenRefreshes;
    }

    public synchronized List<String> getMobileIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (Mobile mobile : mobiles.values())
            if (mobile.userId.equals(userId))
                ids.add(mobile.id);
        return ids;
    }

    /**
     * Grants the user a key to the lock with the given key material (the lock's key reference
     * block, AES key bytes, "Cmac8" or "Cmac2_8"); returns the grant id.
     */
    public synchronized String grantKey(String userId, byte[] physicalLockId, byte[] keyRef, byte[] key, String hashAlgorithm) {
        Grant grant = new Grant();
        grant.id = newId("g");
        grant.userId = userId;
        grant.lockId = lockOf(physicalLockId).lockId;
        grant.validFrom = Instant.now().minus(Duration.ofHours(1));
        grant.keyRef = keyRef;
        grant.key = key;
        grant.hashAlgorithm = hashAlgorithm;
        grants.put(grant.id, grant);
        return grant.id;
    }

    /** Holds a firmware for the lock: its file descriptor, and the file in chunks of chunkSize bytes. */
    public synchronized void setFirmware(byte[] physicalLockId, byte[] fileDescriptor, byte[] file, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < file.length; i += chunkSize)
            chunks.add(encode(Arrays.copyOfRange(file, i, Math.min(file.length, i + chunkSize))));
        firmware.put(lockOf(physicalLockId).lockId, Map.of("fileDescriptor", encode(fileDescriptor), "chunks", chunks));
    }

    /** Revokes the grant; each mobile holding a key of it is told to delete the key. */
    public synchronized void revokeGrant(String grantId) {
        grants.get(grantId).revoked = true;
        for (Key key : keysOfGrant(grantId))
            notify(key.mobileId, "DeleteKey", key.lockId, key.id, null);
    }

    /** Asks each mobile holding a key of the grant to renew it; soft keeps the old key meanwhile. */
    public synchronized void renewKeys(String grantId, boolean soft) {
        for (Key key : keysOfGrant(grantId)) {
            key.renewalDue = true;
            Map<String, Object> props = new HashMap<>();
            props.put("soft", soft);
            notify(key.mobileId, "RenewKey", key.lockId, key.id, props);
        }
    }

    /** Publishes a new revocation list for the lock and tells the mobiles holding its keys. */
    public synchronized long setRevocationList(byte[] physicalLockId, byte[] rcl) {
        Lock lock = lockOf(physicalLockId);
        lock.rcl = rcl;
        lock.rclSerialNo++;
        for (String mobileId : mobilesWithKeysFor(lock.lockId))
            notify(mobileId, "UpdateRcl", lock.lockId, null, null);
        return lock.rclSerialNo;
    }

    /** Queues a record for the lock and tells the mobiles holding its keys. */
    public synchronized void addPushRecord(byte[] physicalLockId, byte[] record) {
        Lock lock = lockOf(physicalLockId);
        lock.pushRecords.add(record);
        for (String mobileId : mobilesWithKeysFor(lock.lockId))
            notify(mobileId, "UpdatePushRecords", lock.lockId, null, null);
    }

    /** The ids of the notifications still pending for the mobile. */
    public synchronized List<String> getNotificationIds(String mobileId) {
        List<String> ids = new ArrayList<>();
        for (Notification notification : notifications.getOrDefault(mobileId, new ArrayList<>()))
            ids.add(notification.id);
        return ids;
    }

    /** The result with which the mobile deleted the notification, null if not deleted. */
    public synchronized Boolean getNotificationResult(String notificationId) {
        return notificationResults.get(notificationId);
    }

    /** The key currently issued to the mobile for the lock, or null. */
    public synchronized String getKeyId(String mobileId, byte[] physicalLockId) {
        Key key = currentKey(mobileId, encode(physicalLockId));
        return key == null ? null : key.id;
    }

    public synchronized List<PassThroughRecord> getPassThroughRecords() {
        return new ArrayList<>(passThroughRecords);
    }

    /** Answers the next request on the route (its shape, as route() builds it) with 503, as a passing outage would. */
    public synchronized void failNextRequest(String route) {
        failingRoute = route;
    }

    // endregion

    private static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    private Lock lockOf(byte[] physicalLockId) {
        return locks.computeIfAbsent(encode(physicalLockId), id -> {
            Lock lock = new Lock();
            lock.lockId = id;
            return lock;
        });
    }

    private List<Key> keysOfGrant(String grantId) {
        List<Key> result = new ArrayList<>();
        for (Key key : keys.values())
            if (key.grantId.equals(grantId))
                result.add(key);
        return result;
    }

    private List<String> mobilesWithKeysFor(String lockId) {
        List<String> result = new ArrayList<>();
        for (Key key : keys.values())
            if (key.lockId.equals(lockId) && !result.contains(key.mobileId))
                result.add(key.mobileId);
        return result;
    }

    private Key currentKey(String mobileId, String lockId) {
        Key current = null;
        for (Key key : keys.values())
            if (key.mobileId.equals(mobileId) && key.lockId.equals(lockId))
                current = key;
        return current;
    }

    private void notify(String mobileId, String type, String lockId, String mobileKeyId, Map<String, Object> props) {
        Notification notification = new Notification();
        notification.id = newId("n");
        notification.notificationType = type;
        notification.lockId = lockId;
        notification.mobileKeyId = mobileKeyId;
        notification.props = props;
        notifications.computeIfAbsent(mobileId, m -> new ArrayList<>()).add(notification);
    }

    // region HTTP

    private static class Response {
        final int status;
        final Object body;

        Response(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Response ok(Object body) {
        return new Response(200, body);
    }

    private static Response error(int status, String errorCode, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        body.put("message", message);
        return new Response(status, body);
    }

    private static final Response NO_CONTENT = new Response(204, null);
    private static final Response NOT_FOUND = error(404, "NotFound", "no such resource");

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                response = route(exchange, new String(requestBody, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            response = error(400, "BadRequest", String.valueOf(e));
        }

        respond(exchange, response.status, response.body);
    }

    /** Sends the status and, where there is one, the body as JSON. */
    static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] data = body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (data != null)
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty())
            return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private Response route(HttpExchange exchange, String body) {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (rawPath.startsWith("/oauth") && method.equals("POST"))
            return token(parseQuery(body));

        // /api/v1/tenants/{tenant}/...
        String[] raw = rawPath.split("/");
        if (raw.length < 6 || !raw[1].equals("api") || !raw[2].equals("v1") || !raw[3].equals("tenants"))
            return NOT_FOUND;
        List<String> p = new ArrayList<>();
        for (int i = 5; i < raw.length; i++)
            p.add(URLDecoder.decode(raw[i], StandardCharsets.UTF_8));
        // The route's shape: ids stand at the odd places, e.g. "mobiles/*/locks/*/rcl".
        StringBuilder shape = new StringBuilder(method + " ");
        for (int i = 0; i < p.size(); i++)
            shape.append(i == 0 ? "" : "/").append(i % 2 == 1 ? "*" : p.get(i));
        String route = shape.toString();
        if (route.equals(failingRoute)) {
            failingRoute = null;
            return error(503, "ServiceUnavailable", "try again later");
        }

        if (route.equals("GET authConfig"))
            return ok(authConfig());
        if (route.equals("GET config"))
            return ok(Map.of("now", Instant.now().toString()));

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = authorization == null || !authorization.startsWith("Bearer ")
                ? null : accessTokens.get(authorization.substring(7));
        if (userId == null)
            return new Response(401, null);

        switch (route) {
            case "POST users/*":
                return p.get(1).equals("me")
                        ? ok(userJson(users.get(userId), Boolean.parseBoolean(query.get("includeMobiles")))) : NOT_FOUND;
            case "PUT users/*/mobiles":
                return p.get(1).equals(userId) ? ok(createMobile(userId, body)) : NOT_FOUND;
            case "PUT users/*/mobiles/*":
            case "DELETE users/*/mobiles/*":
                return updateMobile(userId, p.get(1), p.get(3), method.equals("DELETE"), body);
            case "GET users/*/grants/*":
                return getGrant(userId, p.get(1), p.get(3));
            case "PUT passThrough":
                return putPassThrough(userId, body);
            case "GET locks/*/firmware": {
                // Only for users holding a grant for the lock.
                boolean granted = grants.values().stream().anyMatch(g -> g.userId.equals(userId) && !g.revoked && g.lockId.equals(p.get(1)));
                return granted && firmware.containsKey(p.get(1)) ? ok(firmware.get(p.get(1))) : NOT_FOUND;
            }
            default:
                break;
        }

        Mobile mobile = p.size() > 1 && p.get(0).equals("mobiles") ? mobiles.get(p.get(1)) : null;
        if (mobile == null || !mobile.userId.equals(userId))
            return NOT_FOUND;

        switch (route) {
            case "POST mobiles/*/keys":
                return requestKey(mobile, JsonParser.parseString(body).getAsJsonObject());
            case "GET mobiles/*/keys/*": {
                Key key = keys.get(p.get(3));
                return key == null || !key.mobileId.equals(mobile.id) ? NOT_FOUND : ok(cryptArtifacts(key));
            }
            case "GET mobiles/*/locks/*/rcl": {
                Lock lock = locks.get(p.get(3));
                if (lock == null)
                    return NOT_FOUND;
                Map<String, Object> rcl = new LinkedHashMap<>();
                rcl.put("rcl", encode(lock.rcl));
                rcl.put("rclSerialNo", lock.rclSerialNo);
                return ok(rcl);
            }
            case "GET mobiles/*/locks/*/pushRecords": {
                Lock lock = locks.get(p.get(3));
                List<Map<String, Object>> records = new ArrayList<>();
                if (lock != null)
                    for (byte[] record : lock.pushRecords)
                        records.add(Map.of("record", encode(record)));
                return ok(records);
            }
            case "GET mobiles/*/notifications":
                return ok(notifications.getOrDefault(mobile.id, new ArrayList<>()));
            case "DELETE mobiles/*/notifications/*": {
                List<Notification> pending = notifications.getOrDefault(mobile.id, new ArrayList<>());
                if (!pending.removeIf(n -> n.id.equals(p.get(3))))
                    return NOT_FOUND;
                notificationResults.put(p.get(3), Boolean.parseBoolean(query.get("result")));
                return NO_CONTENT;
            }
            default:
                return NOT_FOUND;
        }
    }

    private Map<String, Object> authConfig() {
        Map<String, Object> exchange = new LinkedHashMap<>();
        exchange.put("endpoint", getBaseUri() + "oauth");
        exchange.put("grantType", "urn:ietf:params:oauth:grant-type:token-exchange");
        exchange.put("clientId", CLIENT_ID);
        return Map.of("nativeTokenExchange", exchange);
    }

    /** The token endpoint: token exchange and refresh-token grants. */
    private Response token(Map<String, String> form) {
        String grantType = form.getOrDefault("grant_type", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token_type", "Bearer");

        if (grantType.equals("refresh_token")) {
            String[] holder = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (holder == null || !holder[1].equals(form.get("client_id")))
                return error(400, "invalid_grant", "unknown refresh token");
            tokenRefreshes++;
            answer.put("access_token", issueAccessToken(holder[0]));
            answer.put("refresh_token", issueRefreshToken(holder[0], holder[1]));
            return ok(answer);
        }

        if (grantType.equals("urn:ietf:params:oauth:grant-type:token-exchange")) {
            String userId = identityTokens.remove(form.getOrDefault("subject_token", ""));
            if (userId == null || !IDENTITY_PROVIDER.equals(form.get("provider")))
                return error(400, "AuthenticationErrorCodes.InvalidSubjectToken", "the identity token was refused");
            users.get(userId).ipId = form.get("provider");
            answer.put("access_token", issueAccessToken(userId));
            return ok(answer);
        }

        return error(400, "unsupported_grant_type", grantType);
    }

    private Map<String, Object> userJson(User user, boolean includeMobiles) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("email", user.email);
        json.put("ipId", user.ipId);
        if (includeMobiles)
            json.put("mobiles", getMobileIds(user.id));
        return json;
    }

    private Map<String, Object> mobileJson(Mobile mobile) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", mobile.id);
        json.put("deviceId", mobile.deviceId);
        json.put("osId", mobile.osId);
        json.put("cloudMessagingKey", mobile.cloudMessagingKey);
        return json;
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private Map<String, Object> createMobile(String userId, String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        Mobile mobile = new Mobile();
        mobile.id = newId("m");
        mobile.userId = userId;
        mobile.deviceId = string(json, "deviceId");
        mobile.osId = string(json, "osId");
        mobile.cloudMessagingKey = string(json, "cloudMessagingKey");
        mobiles.put(mobile.id, mobile);
        return mobileJson(mobile);
    }

    private Response updateMobile(String userId, String pathUserId, String mobileId, boolean delete, String body) {
        Mobile mobile = mobiles.get(mobileId);
        if (!pathUserId.equals(userId) || mobile == null || !mobile.userId.equals(userId))
            return NOT_FOUND;
        if (delete) {
            mobiles.remove(mobileId);
            keys.values().removeIf(k -> k.mobileId.equals(mobileId));
            notifications.remove(mobileId);
            return NO_CONTENT;
        }
        mobile.cloudMessagingKey = string(JsonParser.parseString(body).getAsJsonObject(), "cloudMessagingKey");
        return ok(mobileJson(mobile));
    }

    private Response getGrant(String userId, String pathUserId, String grantId) {
        Grant grant = grants.get(grantId);
        if (!pathUserId.equals(userId))
            return NOT_FOUND;
        if (grant == null || grant.revoked || !grant.userId.equals(userId))
            return NO_CONTENT;

        Map<String, Object> lockType = new LinkedHashMap<>();
        lockType.put("id", "standin-lock");
        lockType.put("manufacturerId", 1);
        lockType.put("modelName", "Stand-in lock");
        Map<String, Object> lock = new LinkedHashMap<>();
        lock.put("physicalLockId", grant.lockId);
        lock.put("lockType", lockType);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", grant.id);
        json.put("validFrom", grant.validFrom.toString());
        json.put("boundLock", lock);
        return ok(json);
    }

    private Response requestKey(Mobile mobile, JsonObject request) {
        String lockId = string(request, "lockId");
        Grant grant = null;
        for (Grant g : grants.values())
            if (g.userId.equals(mobile.userId) && g.lockId.equals(lockId) && !g.revoked)
                grant = g;

        Key current = currentKey(mobile.id, lockId);
        if (grant == null) {
            if (current != null)
                keys.remove(current.id);
            return NO_CONTENT;
        }

        if (current == null || current.renewalDue || !current.grantId.equals(grant.id)
                || current.validBefore.isBefore(Instant.now())) {
            if (current != null)
                keys.remove(current.id);
            current = new Key();
            current.id = newId("k");
            current.grantId = grant.id;
            current.mobileId = mobile.id;
            current.lockId = lockId;
            current.validBefore = Instant.now().plus(KEY_LIFETIME);
            keys.put(current.id, current);
        }
        return ok(cryptArtifacts(current));
    }

    private Map<String, Object> cryptArtifacts(Key key) {
        Grant grant = grants.get(key.grantId);
        Lock lock = locks.get(key.lockId);

        Map<String, Object> symmetricKey = new LinkedHashMap<>();
        symmetricKey.put("keyRef", encode(grant.keyRef));
        symmetricKey.put("key", encode(grant.key));
        symmetricKey.put("cipherAlgorithm", "Aes");
        symmetricKey.put("hashAlgorithm", grant.hashAlgorithm);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", key.id);
        json.put("grantId", grant.id);
        json.put("lockId", key.lockId);
        json.put("revocationList", encode(lock.rcl));
        json.put("rclSerialNumber", lock.rclSerialNo);
        json.put("validBefore", key.validBefore.toString());
        json.put("renewableFrom", key.validBefore.minus(KEY_LIFETIME.dividedBy(2)).toString());
        json.put("now", Instant.now().toString());
        json.put("key", symmetricKey);
        return json;
    }

    private Response putPassThrough(String userId, String body) {
        List<PassThroughRecord> records = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            PassThroughRecord record = new PassThroughRecord();
            record.mobileId = string(json, "mobileId");
            record.timestamp = string(json, "timestamp");
            record.recordType = string(json, "recordType");
            record.payload = Base64.getDecoder().decode(string(json, "payload"));
            Mobile mobile = mobiles.get(record.mobileId);
            if (mobile == null || !mobile.userId.equals(userId))
                return NOT_FOUND;
            records.add(record);
        }
        passThroughRecords.addAll(records);
        return NO_CONTENT;
    }

    // endregion
}
