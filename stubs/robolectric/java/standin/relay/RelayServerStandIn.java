package standin.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.Container;
import net.dalsalix.mc.tlcp.codec.ContainerCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the relay server: a web socket server on 127.0.0.1 (a free port). For each client
 * it runs a Conversation with the lock behind the client's data connection: every exchange is a
 * data-request frame ({"type":"DataRequest","progress":p,"data":base64}) answered by a response
 * frame ({"data":base64} or {"state":"TempError"|"PermError"}); after TempError the request is sent
 * again. It ends with a result frame: {"type":"Result","resultCode":"Ok","result":value} with the
 * conversation's value, or, when the conversation throws, resultCode "Error" with a
 * TkErrorDescriptor whose errorCode is the exception's message. syncLock(key) is the server's side
 * of an online sync with a lock whose key it shares (e.g. standin.lock.LockStandIn).
 */
public class RelayServerStandIn extends WebSocketServer {

    /** The lock as the server reaches it through the client. */
    public interface Lock {
        byte[] transceive(float progress, byte[] request) throws IOException;
    }

    /** What the server does with the lock; returns the result it reports. */
    public interface Conversation {
        String run(Lock lock) throws Exception;
    }

    private static final String CLOSED = "\0closed";

    /**
     * Gets the lock's hello, sets the lock's time to the server's with a SetTime command sealed
     * under the key and the session nonce, and reports {"lockId":hex,"responseCode":n} from the
     * hello and the lock's Response.
     */
    public static Conversation syncLock(SymmetricKey key) {
        return lock -> {
            Session session = new TapkeyMessageManager(null, -1)
                    .processHelloMessage(new ServerClock().getTime(), lock.transceive(0.3f, new byte[0]));
            int version = session.getPublicState().getProtocolVersion();
            CertificateStore store = keyRef -> Arrays.equals(keyRef, key.getKeyRef()) ? key : null;

            TapkeyRecord command = new TapkeyRecord(RecordType.Command, CodecUtils.Serialize(
                    new CommandCodec(version), new SetTimeCommand(null, TkDateTime.fromDate(new Date()))));
            Container container = new Container(true, true, key.getKeyRef(),
                    CodecUtils.SerializeRecord(command), session.getSessionNonce().getNonce());
            TapkeyRecord sealed = new TapkeyRecord(RecordType.CryptContainer,
                    CodecUtils.Serialize(new ContainerCodec(store, version), container));
            byte[] answer = lock.transceive(0.7f, CodecUtils.Serialize(
                    new TapkeyMessageCodec(), new TapkeyMessage(Collections.singletonList(sealed))));

            JsonObject result = new JsonObject();
            result.addProperty("lockId", CodecUtils.toHex(session.getPublicState().getId()));
            for (Entity entity : new TapkeyMessageManager(store, version).processResponseMessage(answer)) {
                if (entity instanceof Response) {
                    result.addProperty("responseCode", ((Response) entity).getResponseCode());
                }
            }
            return result.toString();
        };
    }

    private final Conversation conversation;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<WebSocket, BlockingQueue<String>> inboxes = new ConcurrentHashMap<>();
    private final List<String> responseStates = Collections.synchronizedList(new ArrayList<>());
    private volatile ClientHandshake lastHandshake;

    private RelayServerStandIn(Conversation conversation) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.conversation = conversation;
        setDaemon(true);
    }

    public static RelayServerStandIn start(Conversation conversation) throws InterruptedException {
        RelayServerStandIn server = new RelayServerStandIn(conversation);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        return server;
    }

    public String getEndpoint() {
        return "ws://127.0.0.1:" + getPort() + "/relay";
    }

    /** The states of the failed exchanges that clients reported, in order. */
    public List<String> getResponseStates() {
        return new ArrayList<>(responseStates);
    }

    /** The latest client's opening request (path and headers, e.g. Authorization). */
    public ClientHandshake getLastHandshake() {
        return lastHandshake;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        lastHandshake = handshake;
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        inboxes.put(conn, inbox);
        Thread thread = new Thread(() -> converse(conn, inbox), "relay stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        inboxes.get(conn).add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        BlockingQueue<String> inbox = inboxes.remove(conn);
        if (inbox != null) {
            inbox.add(CLOSED);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    private void converse(WebSocket conn, BlockingQueue<String> inbox) {
        JsonObject result = new JsonObject();
        result.addProperty("type", "Result");
        result.addProperty("progress", 1f);
        try {
            String value = conversation.run((progress, request) -> exchange(conn, inbox, progress, request));
            result.addProperty("resultCode", "Ok");
            result.addProperty("result", value);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.getMessage());
            result.addProperty("resultCode", "Error");
            result.addProperty("resultType", "TkErrorDescriptor");
            result.add("result", error);
        }
        if (conn.isOpen()) {
            conn.send(result.toString());
        }
    }

    private byte[] exchange(WebSocket conn, BlockingQueue<String> inbox, float progress, byte[] request)
            throws IOException {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "DataRequest");
        frame.addProperty("progress", progress);
        frame.addProperty("data", Base64.getEncoder().encodeToString(request));

        while (true) {
            conn.send(frame.toString());
            String reply;
            try {
                reply = inbox.poll(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (reply == null || CLOSED.equals(reply)) {
                throw new IOException("ClientGone");
            }

            JsonObject response = JsonParser.parseString(reply).getAsJsonObject();
            if (response.has("state")) {
                String state = response.get("state").getAsString();
                responseStates.add(state);
                if ("TempError".equals(state)) {
                    continue;
                }
                throw new IOException(state);
            }
            return Base64.getDecoder().decode(response.get("data").getAsString());
        }
    }
}
