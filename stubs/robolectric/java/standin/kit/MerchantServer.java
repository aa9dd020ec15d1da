package standin.kit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lockprotocol.KeyHashUtil;

/**
 * Stand-in for the merchant server behind the kit's merchant REST API (JDK HttpServer on
 * 127.0.0.1, in memory). It holds merchants' locks with their keys and settings, keyfobs, and the
 * activity and error reports it receives; it answers 504 to a bad access token, 507 for a lock it
 * does not know, 516 for a lock of another merchant, and computes every answer from its state.
 */
public class MerchantServer {

    public static final String TOKEN = "merchant-a-token";
    public static final String OTHER_TOKEN = "merchant-b-token";

    public static class Lock {
        public String merchant;
        public int number;
        public String originKey = StandInLock.FACTORY_MK1;
        public String adminKey;
        public String masterKey;
        public boolean registered;
        public boolean deployed;
        public final Map<String, Integer> settings = new LinkedHashMap<>();
        /** Every admin and master key pair issued for this lock, by the master key. */
        final Map<String, String> issued = new LinkedHashMap<>();
    }

    public static class Keyfob {
        public String uuid;
        public int major;
        public int minor;
        public String assignedTo;
    }

    public final Map<String, String> merchants = new ConcurrentHashMap<>();
    public final Map<String, Lock> locks = new ConcurrentHashMap<>();
    public final Map<String, Keyfob> keyfobs = new ConcurrentHashMap<>();
    public final List<JsonObject> activities = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> errors = Collections.synchronizedList(new ArrayList<>());
    public final List<String> remoteUnlocks = Collections.synchronizedList(new ArrayList<>());

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public MerchantServer() throws IOException {
        merchants.put(TOKEN, "merchant-a");
        merchants.put(OTHER_TOKEN, "merchant-b");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A lock of this merchant (null: of none yet) under this number. */
    public Lock addLock(String mac, String merchant, int number) {
        Lock lock = new Lock();
        lock.merchant = merchant;
        lock.number = number;
        locks.put(mac, lock);
        return lock;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String merchant = authorization == null ? null : merchants.get(authorization.replace("Bearer ", ""));
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        Object answer;
        if (merchant == null) {
            answer = 504;
        } else if (call.equals("activities")) {
            activities.add(body);
            answer = new JsonObject();
        } else if (call.equals("errors")) {
            errors.add(body);
            answer = new JsonObject();
        } else if (call.startsWith("keyfobs/")) {
            answer = keyfob(call, body);
        } else {
            answer = lock(call, merchant, body);
        }
        byte[] reply = gson.toJson(answer instanceof Integer ? Map.of("message", "error " + answer) : answer)
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object lock(String call, String merchant, JsonObject body) {
        String mac = body.has("mac_address") ? body.get("mac_address").getAsString() : null;
        if (call.equals("locks/fetch_by_number")) {
            int number = body.get("lock_number").getAsInt();
            mac = locks.entrySet().stream().filter(e -> e.getValue().number == number && e.getValue().merchant != null)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }
        Lock lock = mac == null ? null : locks.get(mac);
        if (lock == null || (lock.merchant == null && !call.equals("locks/bond"))) {
            return 507;
        }
        if (lock.merchant != null && !lock.merchant.equals(merchant)) {
            return 516;
        }
        switch (call) {
            case "locks/bond":
                lock.merchant = merchant;
                break;
            case "locks/gen_master_key":
                String admin = newKey();
                String master = newKey();
                lock.issued.put(master, admin);
                return Map.of("data", Map.of("access_key_master", admin, "access_key_master_2", master,
                        "access_key_origin", lock.originKey, "access_key_origin_v2", lock.originKey));
            case "locks/register_keys":
                lock.adminKey = body.get("access_key_admin").getAsString();
                lock.masterKey = body.get("access_key_master").getAsString();
                lock.registered = true;
                break;
            case "locks/fix_keys":
                String crc = body.get("key_crc").getAsString();
                String found = lock.issued.keySet().stream().filter(key -> crc.equals(String.valueOf(crc(key))))
                        .findFirst().orElse(null);
                if (found == null) {
                    return 409;
                }
                lock.masterKey = found;
                lock.adminKey = lock.issued.get(found);
                lock.registered = true;
                break;
            case "locks/clear_keys":
                lock.registered = false;
                lock.adminKey = null;
                lock.masterKey = null;
                break;
            case "locks/deploy_state":
                lock.deployed = body.get("deployed").getAsBoolean();
                break;
            case "locks/remote_unlock":
                remoteUnlocks.add(mac);
                return new JsonObject();
            case "locks/fetch":
            case "locks/fetch_by_number":
                break;
            default:
                return 404;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lock_serial_no", mac);
        data.put("is_key_registered", lock.registered);
        data.put("is_key_revoked", false);
        data.put("access_key_admin", lock.adminKey);
        data.put("access_key_admin_2", lock.adminKey);
        data.put("v2_access_key_admin_2", lock.adminKey);
        data.put("access_key_master_2", lock.masterKey);
        data.put("setting_configuration", lock.settings);
        return Collections.singletonMap("data", data);
    }

    private Object keyfob(String call, JsonObject body) {
        if (call.equals("keyfobs/revoke")) {
            String lockMac = body.get("lock_mac_address").getAsString();
            keyfobs.values().stream().filter(k -> lockMac.equals(k.assignedTo)).forEach(k -> k.assignedTo = null);
            return new JsonObject();
        }
        String mac = body.get("mac_address").getAsString();
        Keyfob keyfob = keyfobs.get(mac);
        if (keyfob == null) {
            return 507;
        }
        if (call.equals("keyfobs/assign")) {
            keyfob.assignedTo = body.get("lock_mac_address").getAsString();
            return new JsonObject();
        }
        return Map.of("data", Map.of("mac_address", mac, "uuid", keyfob.uuid,
                "major", String.valueOf(keyfob.major), "minor", String.valueOf(keyfob.minor)));
    }

    private String newKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static int crc(String hexKey) {
        byte[] key = KeyHashUtil.toBytes(hexKey);
        return KeyHashUtil.crc(key, key.length);
    }
}
