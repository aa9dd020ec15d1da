package net.dalsalix.mc.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mono.net.tpky.mc.relay.WebSocket_ListenerImplementor;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.NfcUtils;
import net.dalsalix.nfc.IsoDepConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.lock.LockStandIn;
import standin.nfc.ShadowIsoDepTag;
import standin.nfc.Type4Tag;
import standin.relay.RelayServerStandIn;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class DataConnectionRelayTest {
    private static final byte[] UID = { 4, 1, 2, 3 };

    /**
     * The server reads a Type 4 tag's NDEF file; it starts again when the tag forgot what was
     * selected.
     */
    private static final RelayServerStandIn.Conversation READ_NDEF_FILE = lock -> {
        for (int attempt = 0; ; attempt++) {
            try {
                command(lock, 0.2f, new byte[] { 0, (byte) 0xA4, 4, 0, 7, (byte) 0xD2, 0x76, 0, 0, (byte) 0x85, 1, 1, 0 });
                command(lock, 0.4f, new byte[] { 0, (byte) 0xA4, 0, 0x0C, 2, (byte) 0xE1, 4 });
                // The second byte of this reply becomes the length field of the next command, so
                // the read fetches exactly as much as the reply announced.
                byte[] nlen = command(lock, 0.6f, new byte[] { 0, (byte) 0xB0, 0, 0, 2 });
                byte[] message = command(lock, 0.8f, new byte[] { 0, (byte) 0xB0, 0, 2, nlen[1] });
                // This string is what the relay hands back as its result; the recoverable test
                // expects it uppercased as HELLO LOCK.
                return new String(message, StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (attempt == 2) {
                    throw e;
                }
            }
        }
    };

    private final List<RelayServerStandIn> servers = new ArrayList<>();
    /**
     * Shared by the failure and recovery tests through isoDep, so a leaveFieldAfter setting stays
     * in force across the calls within one test.
     */
    private final Type4Tag tag = new Type4Tag("hello lock".getBytes(StandardCharsets.UTF_8), 64, 32, 32);
    private final DataConnectionRelayImpl relay = new DataConnectionRelayImpl(new AndroidWebSocketFactory(null));

    @After
    public void stopServers() throws InterruptedException {
        for (RelayServerStandIn server : servers) {
            server.stop();
        }
    }

    @Test
    public void aServerMessageReachesTheMonoListener() throws Exception {
        RelayServerStandIn server = start(lock -> "hi");
        WebSocket webSocket = new AndroidWebSocketFactory(null).create(
                new HttpRequest.Builder().setUri(server.getEndpoint()).build(), new WebSocket_ListenerImplementor(), null);
        webSocket.connect();

        String connected = "n_onConnect " + WebSocket_ListenerImplementor.class.getName() + " []";
        // The listener's callbacks land in the runtime's received log as strings. The test polls
        // that log for up to ten seconds until a message line carrying hi appears, and fails if
        // the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (mono.android.Runtime.received().stream().noneMatch(line -> line.startsWith("n_onMessage") && line.contains("\"hi\""))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        List<String> received = mono.android.Runtime.received();
        // Walks back from the newest entry to the last message line, then requires the connect
        // line somewhere before it, so the connect must have been reported first.
        int message = received.size() - 1;
        while (!received.get(message).startsWith("n_onMessage"))
            message--;
        assertTrue(received.subList(0, message).contains(connected));
        webSocket.disconnect();
    }

    @Test
    public void relayCarriesTheServersSyncToTheLockAndReturnsItsResult() throws Exception {
        LockStandIn lock = LockStandIn.withNewKey(new byte[] { 0x0A, 0x1B }, HashAlgorithm.Cmac8);
        RelayServerStandIn server = start(RelayServerStandIn.syncLock(lock.getKey()));
        List<Float> progress = new ArrayList<>();

        // The interceptor built from a single header must add it to the WebSocket handshake; the
        // last assertion reads it back from the server.
        String result = Await.result(relay.relayAsync(
                HttpUtils.buildRequestInterceptorFromHeaders(Collections.singletonList(new HttpHeader("Authorization", "Bearer t1"))),
                lock.messageConnection(), server.getEndpoint(), 5000, progress::add, CancellationTokens.None));

        assertEquals("{\"lockId\":\"0a1b\",\"responseCode\":1}", result);
        assertEquals(Collections.singletonList("SetTime"), lock.getExecuted());
        // Progress values are passed on in order and end at 1.
        assertEquals(Arrays.asList(0.3f, 0.7f, 1f), progress);
        assertEquals("Bearer t1", server.getLastHandshake().getFieldValue("Authorization"));
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        RelayServerStandIn refusing = start(lock -> {
            throw new Exception("LockNotBound");
        });
        AsyncDataConnection connection = ConnectionUtils.asAsyncDataConnection(isoDep());
        // The null arguments are accepted. An exception thrown in the conversation reaches the
        // caller as a TkException whose error code is that exception's message.
        Exception refused = Await.failure(relay.relayAsync(null, connection, refusing.getEndpoint(), null, null, CancellationTokens.None));
        assertEquals("LockNotBound", ((TkException) refused).getErrorCode());

        RelayServerStandIn server = start(READ_NDEF_FILE);
        // After one exchange the tag is gone, so a later command fails on the client. The plain
        // relay then gives up with LockCommunicationError and reports PermError to the server.
        tag.leaveFieldAfter(1);
        Exception lost = Await.failure(relay.relayAsync(null, connection, server.getEndpoint(), null, null, CancellationTokens.None));
        assertEquals(ValidityError.LockCommunicationError.toString(), ((TkException) lost).getErrorCode());
        // The server's thread records the frame the client sent before failing, maybe a bit later.
        long end = System.currentTimeMillis() + 10000;
        // Waits at most ten seconds and then asserts anyway, so a slow server shows up as a failed
        // assertion rather than a hang.
        while (server.getResponseStates().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(Collections.singletonList("PermError"), server.getResponseStates());

        server.stop();
        // With the server stopped, the connection itself fails; the failure surfaces as a
        // WebSocketException carrying NetworkRelatedError rather than as a TkException.
        Exception unreachable = Await.failure(relay.relayAsync(null, connection, server.getEndpoint(), null, null, CancellationTokens.None));
        assertEquals(ValidityError.NetworkRelatedError, ((WebSocketException) unreachable).getValidityError());
    }

    @Test
    public void recoverableRelayWaitsForTheTagAndGoesOnWhenItIsHandedInAgain() throws Exception {
        RelayServerStandIn server = start(READ_NDEF_FILE);
        // Two exchanges succeed before the tag leaves. The recoverable relay reports TempError to
        // the server and waits for the tag instead of failing.
        tag.leaveFieldAfter(2);
        NfcRelay<String> nfcRelay = relay
                .relayRecoverableAsync(null, UID, server.getEndpoint(), null, CancellationTokens.None)
                .continueAsyncOnUi(result -> Async.PromiseFromResult(result.toUpperCase()));
        List<RelayState> states = new ArrayList<>();
        nfcRelay.getStateChanged().addObserver(states::add);

        nfcRelay.getTagConsumer().invoke(UID, isoDep());
        long end = System.currentTimeMillis() + 10000;
        // Idling the main looper in each turn lets work posted to the UI thread run under
        // Robolectric, including the continuation added above.
        while (!states.contains(RelayState.WaitingForTag)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With -1 the tag stays in the field from here on, so handing it in again lets the
        // conversation's retry run to the end.
        tag.leaveFieldAfter(-1);
        nfcRelay.getTagConsumer().invoke(UID, isoDep());

        assertEquals("HELLO LOCK", Await.result(nfcRelay.getCompletedPromise()));
        assertEquals(Collections.singletonList("TempError"), server.getResponseStates());
        // States must arrive in exactly this order, starting with Normal when the first tag is
        // consumed.
        assertEquals(Arrays.asList(RelayState.Normal, RelayState.WaitingForTag, RelayState.Normal, RelayState.Completed), states);
    }

    @Test
    public void aSecondConnectLeavesTheOpenSocketUp() throws Exception {
        RelayServerStandIn server = start(lock -> "hi");
        AsyncWebSocketAdapter socket = AsyncWebSocketAdapter.create(new AndroidWebSocketFactory(null),
                new HttpRequest.Builder().setUri(server.getEndpoint()).build(), null);
        Await.result(socket.connectAsync(CancellationTokens.None));

        // A second connect on an open socket fails with IOException, and the socket still receives
        // the server's message afterwards.
        assertTrue(Await.failure(socket.connectAsync(CancellationTokens.None)) instanceof IOException);
        assertTrue(Await.result(socket.receiveAsync(CancellationTokens.None)).contains("\"hi\""));
        Await.result(socket.disconnectAsync());
    }

    private RelayServerStandIn start(RelayServerStandIn.Conversation conversation) throws InterruptedException {
        // Recording every server here is what lets stopServers stop it even when a test fails
        // midway.
        RelayServerStandIn server = RelayServerStandIn.start(conversation);
        servers.add(server);
        return server;
    }

    private IsoDepConnection isoDep() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowIsoDepTag.present(UID, tag, null));
        return NfcUtils.getIsoDepConnection(intent);
    }

    private static byte[] command(RelayServerStandIn.Lock lock, float progress, byte[] apdu) throws IOException {
        byte[] response = lock.transceive(progress, apdu);
        // A reply whose second-to-last byte is not 0x90 is thrown as IOException, which makes
        // READ_NDEF_FILE start over. Successful replies lose their last two bytes.
        if (response[response.length - 2] != (byte) 0x90) {
            throw new IOException("status " + response[response.length - 2]);
        }
        return Arrays.copyOf(response, response.length - 2);
    }
}
