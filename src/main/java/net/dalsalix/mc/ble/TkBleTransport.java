/*
 * Runs a windowed, acknowledged frame transport over a lower-level BLE link, where each frame ends
 * in a two-byte trailer: the sender's frame ID with a confirmation-request bit, then the confirmed
 * peer ID with a loss bit, or 0xFF for control frames. connectAsync registers observers on the
 * inner link, connects it, and trades hello frames to learn the peer's version, frame size and
 * window. The data observer feeds rxInFramesQueue. One transmitReceiveAsync loop at a time drains
 * that queue, sends payload slices, processes acknowledgements and retransmits. Frame counters,
 * window and frame size persist in fields across operations.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class TkBleTransport implements AsyncDataConnection {

    private final static String LOG_TAG = "TkBleTransport";
    /**
     * Sent in our hello frames; a full hello announcing version 1 or lower is rejected by
     * decodeHelloFrame.
     */
    private final static byte TK_BLE_TRANSPORT_VERSION = 2;
    private final static byte TK_BLE_CONTROL_FRAME_TYPE_Hello = 1;
    private final static byte TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect = 1;
    /**
     * Stored as -1 so it fits a byte; compared with (value & 0xff), it reads as 0xFF in the last
     * trailer byte of control frames.
     */
    private final static byte TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR = -1;
    /**
     * NEXT_FRAME_ID only yields 0 to 126, so 127 marks a frame without payload, and a confirmation
     * byte holding it is skipped during ack processing.
     */
    private final static int TK_BLE_TRANSPORT_INVALID_FRAMEID = 127;
    /**
     * Modulus of the frame-ID space: IDs wrap from 126 back to 0.
     */
    private final static int TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS = 127;
    /**
     * Bit 7 of the sender's frame-ID byte (second to last); it shares its value with the loss flag
     * because the two flags live in different trailer bytes.
     */
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation = (1 << 7);
    /**
     * Bit 7 of the confirmation byte (last trailer byte), set by the receiver to ask for
     * everything after the confirmed frame to be resent.
     */
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss = (1 << 7);
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask = 127;
    /**
     * Two trailer bytes follow the payload, so a 20-byte frame holds 18 payload bytes.
     */
    private static final int FRAME_HEADER_SIZE = 2;
    /**
     * Upper bound for our suggested window and for a window a peer announces; also the span used
     * to judge out-of-order and repeated IDs.
     */
    private static final byte TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES = 63;
    /**
     * Floor for the window when it shrinks after receive timeouts.
     */
    private static final byte TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES = 6;
    /**
     * Used when a peer's hello omits the window byte or is only two bytes long.
     */
    private static final byte TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES = 16;

    /**
     * Example: 5 gives 6, and 126 wraps to 0.
     */
    private static int TK_BLE_TRANSPORT_NEXT_FRAME_ID(int curFrameId) {
        return ((curFrameId + 1) % TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS);
    }

    /**
     * Modular distance from b forward to a. Example: a=2, b=125 gives 2+127-125=4; equal IDs give
     * 0.
     */
    private static int TK_BLE_TRANSPORT_FRAMEID_MINUS(int a, int b) {

        if (a < b)
            a += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;

        return a - b;
    }

    /**
     * True when frameId lies from base up to base+windowSize counting forward with wrap; frameId
     * equal to base counts as inside. Example: base=120, frameId=5, window 63 gives 132<=183,
     * true; base=5, frameId=4 gives 131<=68, false.
     */
    private static boolean TK_BLE_TRANSPORT_IS_IN_WINDOW(int base, int frameId, int windowSize) {

        return (frameId + ((frameId < base) ? TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS : 0)) <= base + windowSize;
    }

    /**
     * Lower-level link whose observers feed rxInFramesQueue and whose transmitAsync writes each
     * assembled frame.
     */
    private final AsyncIoConnection innerConnection;
    /**
     * Raw frames pushed by the data observer and pulled, one per loop pass, by the negotiation and
     * transmit/receive loops.
     */
    private final AsyncQueue<byte[]> rxInFramesQueue = new AsyncQueue<>();
    /**
     * Payloads of in-order data frames with the trailer stripped; receive operations take from its
     * head, so each frame's payload is returned by its own receive call.
     */
    private final Queue<byte[]> rxOutBuffer = new ArrayDeque<>();

    /**
     * Total frame size including the trailer; starts at 20 and is raised only while no sent data
     * is unacknowledged, because acked offsets are computed from the current payload size.
     */
    private int currentMaxFrameSize = 20;
    /**
     * Last hello decoded from the peer; null until negotiation succeeds, and cleared on each
     * connect.
     */
    private HelloFrameData peerParameters = null;
    private final int suggestedWindowSizeNofFrames;
    /**
     * Stays -1 until negotiation copies the peer's window; shrunk on timeouts and replaced when
     * the peer sends a new hello.
     */
    private int currentWindowSizeNofFrames = -1;
    /**
     * ID of the last data frame sent (0 by default); moved back on loss or timeout so the next
     * frame repeats unacknowledged data.
     */
    private int lastTransmittedFrameNo;
    /**
     * ID of the last in-order frame received; its successor is the only ID accepted next, and it
     * is echoed as the confirmation in every frame we send.
     */
    private int lastReceivedFrameNo;

    // Set while a transmit/receive operation is pending. The wrapped Boolean is set to 'true' when
    // the BLE connection has been lost, so that waiting for new frames from 'rxInFramesQueue' stops.
    private Holder<Boolean> pendingTransmitReceiveConnectionLost;
    /**
     * Closed and nulled by cleanup, so connectAsync can register again after a loss or close.
     */
    private ObserverRegistration dataReceivedListenerRegistration;
    private ObserverRegistration connectionLostListenerRegistration;

    private ConnectionState connectionState = ConnectionState.NotConnected;
    /**
     * How long a pass waits for an incoming frame when it expects one; a timeout triggers the
     * go-back and window shrink.
     */
    private long readTimeoutMs = 750;
    /**
     * Per-frame write timeout, combined with the caller's token.
     */
    private long writeTimeoutMs = 2000;

    /**
     * The suggestion must lie in 1..63, otherwise IllegalArgumentException; the minimum of 6
     * applies only when the window shrinks.
     */
    public TkBleTransport(AsyncIoConnection connection, int suggestedWindowSizeNofFrames) {

        if(suggestedWindowSizeNofFrames <= 0 || suggestedWindowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
            throw new IllegalArgumentException();

        innerConnection = connection;
        this.suggestedWindowSizeNofFrames = suggestedWindowSizeNofFrames;
    }

    /**
     * Detaches both observers and cancels pending dequeues on rxInFramesQueue; rxOutBuffer and the
     * frame counters are left as they are.
     */
    private void cleanup() {

        if (connectionLostListenerRegistration != null) {

            connectionLostListenerRegistration.close();
            connectionLostListenerRegistration = null;
        }

        if (dataReceivedListenerRegistration != null) {

            dataReceivedListenerRegistration.close();
            dataReceivedListenerRegistration = null;
        }

        rxInFramesQueue.clearAndCancelPending();
    }

    /**
     * Builds a seven-byte hello: type, version, accepted frame size low byte first, window size, a
     * flag byte and 0xFF. The flag byte sits where a data frame's ID goes; with the flag it holds
     * RequestConfirmation plus the ID two past lastTransmittedFrameNo (0x82 when that is 0),
     * otherwise 0, which decodeHelloFrame uses to tell a peer-initiated hello from a reply.
     */
    private byte[] encodeHelloControlFrame(HelloFrameData parameters, boolean withConfirmationFlag) {

        byte[] payload = new byte[7];

        int payloadOffset = 0;

        payload[payloadOffset++] = TK_BLE_CONTROL_FRAME_TYPE_Hello;
        payload[payloadOffset++] = (byte) parameters.getVersion();
        // The size is cut to 16 bits, low byte first; callers pass 0xffff, sent as two 0xFF bytes.
        payload[payloadOffset++] = (byte) (parameters.getWillAcceptMaxFrameSize() & 0xff);
        payload[payloadOffset++] = (byte) ((parameters.getWillAcceptMaxFrameSize() >> 8) & 0xff);
        payload[payloadOffset++] = (byte) parameters.getWindowSizeNofFrames();
        payload[payloadOffset++] = withConfirmationFlag
                ? (byte) (TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation | TK_BLE_TRANSPORT_NEXT_FRAME_ID(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo)))
                : (byte) 0;
        payload[payloadOffset++] = TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR;

        return payload;
    }

    /**
     * Payload bytes per frame: frame size minus the two-byte trailer, 18 at the initial 20.
     */
    private int getFrameMaxPayloadSize() {

        return currentMaxFrameSize - FRAME_HEADER_SIZE;
    }

    /**
     * Sends our hello, waits up to readTimeoutMs for one frame, and repeats until a frame decodes
     * as a reply hello; the peer's window then becomes the current window. Runs after
     * connectionState is already Connected.
     */
    private Promise<Void> negotiateParametersAsync(CancellationToken cancellationToken) {

        // Repeat sending the hello frame until the peer answers with its parameters.
        return Async.loopAsync(() ->
                Async.firstAsync(() ->
                        innerConnection.transmitAsync(
                                encodeHelloControlFrame(
                                        new HelloFrameData(
                                                TK_BLE_TRANSPORT_VERSION,
                                                0xffff,
                                                suggestedWindowSizeNofFrames), true), cancellationToken))
                        .continueAsyncOnUi(nothing ->
                                rxInFramesQueue.dequeueAsync(readTimeoutMs, cancellationToken))
                        .continueOnUi(nextItem -> {

                            // A timeout or empty item restarts the loop, which resends the hello.
                            if (nextItem == null || nextItem.value == null) {
                                return LoopResult.Continue;
                            }

                            cancellationToken.throwIfCancellationRequested();

                            // Reply hellos must have a zero flag byte; frames that fail the format
                            // checks are skipped and the hello is resent, but a bad version or
                            // frame size throws IOException out of this continuation.
                            peerParameters = decodeHelloFrame(nextItem.value, false);
                            if (peerParameters == null) {
                                return LoopResult.Continue;
                            }

                            currentWindowSizeNofFrames = peerParameters.getWindowSizeNofFrames();

                            return LoopResult.Break;
                        }));
    }

    /**
     * Parses a hello from a raw frame. virtualFrame selects whether the flag byte before 0xFF must
     * be nonzero (peer-initiated hello seen during transfers) or zero (reply during negotiation).
     */
    private static HelloFrameData decodeHelloFrame(byte[] frame, boolean virtualFrame) throws IOException {

        if (frame == null) {
            return null;
        }

        // The defaults carry version 1, so the frame size stays at 20 bytes; the size update in
        // transmitReceiveAsync requires version 2 or higher.
        if (frame.length == 2) {
            // A two-byte response carries no parameters; use default values.
            return new HelloFrameData(1, 20, TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES);
        }

        // A full hello needs at least type, version, two size bytes, flag byte and indicator.
        if (frame.length < 6) {
            Log.i(LOG_TAG, "Unexpected hello response length.");
            return null;
        }

        if (frame[frame.length - 1] != TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR) {
            Log.i(LOG_TAG, "Unexpected hello response indicator.");
            return null;
        }

        if ((frame[frame.length - 2] != 0) != virtualFrame) {
            Log.i(LOG_TAG, "Unexpected hello response flags.");
            return null;
        }

        int offset = 0;
        if (frame[offset++] != TK_BLE_CONTROL_FRAME_TYPE_Hello) {
            Log.i(LOG_TAG, "Unexpected hello response message type.");
            return null;
        }

        byte version = frame[offset++];
        // Unlike the malformed cases above, which return null so the caller skips the frame, a
        // version of 1 or lower, or a frame size below 20, throws IOException to the caller.
        if (version <= 1) {
            throw new IOException();
        }

        // Low byte first: bytes 0x00 0x01 give 256.
        int willAcceptMaxFrameSize = (frame[offset++] & 0xff) + ((frame[offset++] & 0xff) << 8);
        if (willAcceptMaxFrameSize < 20) {
            throw new IOException();
        }

        // The window byte is present only in frames of seven or more bytes; six-byte hellos get
        // the default 16. Values are clamped to 1..63, so 0 becomes 1 and 200 becomes 63.
        int windowSize = offset < (frame.length - 2) ? (frame[offset++] & 0xff) : TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES;
        if(windowSize < 1)
            windowSize = 1;
        else if(windowSize > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
            windowSize = TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;

        return new HelloFrameData(version, willAcceptMaxFrameSize, windowSize);
    }

    /**
     * Half-open check that actual lies in [expectedFirst, expectedLast) with wrap at 127. Example:
     * 125, 3, 1 unwraps to 125<=128<130, true; equal bounds form an empty range.
     */
    static boolean tkBleTrans_isBetweenFrameIds(int expectedFirst, int expectedLast, int actual) {

        if (expectedLast < expectedFirst)
            expectedLast += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;

        if (actual < expectedFirst)
            actual += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;

        return expectedFirst <= actual && actual < expectedLast;
    }

    /**
     * Runs one transfer: sends txData (null for receive only) in frames of at most
     * getFrameMaxPayloadSize bytes while reading frames, until every byte is acknowledged and, for
     * receive operations, one in-order payload has arrived. Only one call may run at a time; the
     * holders below are shared by the loop's continuations.
     */
    private Promise<byte[]> transmitReceiveAsync(byte[] txData, boolean isSendReceiveOperation, CancellationToken cancellationToken) {

        // Empty data is refused; null means nothing to send.
        if(txData != null && txData.length == 0)
            return Async.PromiseFromException(new IllegalArgumentException());

        // The holder doubles as the busy marker; finallyOnUi clears it.
        if(pendingTransmitReceiveConnectionLost != null)
            return Async.PromiseFromException(new IllegalStateException("operation already pending"));

        if(connectionState != ConnectionState.Connected)
            return Async.PromiseFromException(new IOException("not connected"));

        // For both receiveAsync and transceiveAsync, a payload already buffered from an earlier
        // frame is returned at once, and nothing is transmitted.
        if (isSendReceiveOperation) {

            byte[] queuedResponse = rxOutBuffer.poll();
            if (queuedResponse != null) {

                return Async.PromiseFromResult(queuedResponse);
            }
        }

        Holder<Boolean> connectionLostNotificationReference = new Holder<>(false);
        // The connection-lost observer sets this holder's value to true, which the loop checks
        // before and after each dequeue.
        pendingTransmitReceiveConnectionLost = connectionLostNotificationReference;

        int txDataLength = txData == null ? 0 : txData.length;
        // Offsets into txData. Acked counts whole acknowledged frames times the payload size, so
        // it may pass txDataLength after a short last frame; sent is where the next slice starts
        // and moves back on retransmission; highest is the furthest ever sent.
        Holder<Integer> ackedTxDataOffset = new Holder<>(0);
        // First ID not yet acknowledged; frames from here up to lastTransmittedFrameNo are in
        // flight.
        Holder<Integer> firstUnackedTxFrameNo = new Holder<>(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo));
        Holder<Integer> highestSentTxDataOffset = new Holder<>(0);
        Holder<Integer> sentTxDataOffset = new Holder<>(0);
        // Frames sent since the last confirmation request in this transfer.
        Holder<Integer> currentTxRoundNo = new Holder<>(0);
        // Transmit-only calls need no response, so they start complete.
        Holder<Boolean> rxResponseComplete = new Holder<>(!isSendReceiveOperation);
        Holder<Boolean> txDataComplete = new Holder<>(txData == null || txDataLength == 0);

        return Async.firstWithAsyncStackTraceEnabled(false)
                .continueAsyncOnUi(nothing -> Async.loopAsync(() -> {

                    // Per-pass flags: whether this pass must send a frame even without data (the
                    // peer asked for confirmation, or loss was seen) and whether to set the loss
                    // bit.
                    Holder<Boolean> rxRetransmissionRequested = new Holder<>(false);
                    Holder<Boolean> rxPackageLossDetected = new Holder<>(false);

                    // In-flight count is the modular distance from firstUnackedTxFrameNo to the
                    // next ID; first 10 and last sent 25 give 16, full for a window of 16.
                    final boolean isWindowFull =
                            TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), firstUnackedTxFrameNo.value) >= currentWindowSizeNofFrames;

                    // Wait for a frame only when nothing can be sent right now; otherwise poll
                    // with zero timeout so sending goes on.
                    final boolean expectFrame = txData == null || isWindowFull || sentTxDataOffset.value >= txDataLength;

                    // If we're waiting for a frame to arrive, apply read timeout. otherwise, don't
                    // wait if there is nothing to be dequeued.
                    return Async.firstAsync(() -> {

                                // A lost connection fails the pass with ConnectionLostException,
                                // which the catch below may still turn into success.
                                if (connectionLostNotificationReference.value)
                                    return Async.PromiseFromException(new ConnectionLostException());

                                return rxInFramesQueue.dequeueAsync(
                                        expectFrame ? readTimeoutMs : 0L,
                                        cancellationToken).catchOnUi(exception -> {

                                    // A dequeue failure after the connection was lost is reported
                                    // as ConnectionLostException rather than as the raw failure.
                                    if (connectionLostNotificationReference.value)
                                        throw new ConnectionLostException();

                                    throw exception;
                                });
                            }).continueAsyncOnUi(bleFrame -> {

                                if (bleFrame != null) {

                                    final byte[] frameItemData = bleFrame.value;

                                    if (frameItemData.length < FRAME_HEADER_SIZE) {
                                        throw new IOException();
                                    }

                                    // Second to last byte is the sender's frame ID with the
                                    // confirmation-request bit; the last is the ID it confirms
                                    // with the loss bit, or 0xFF for control frames.
                                    int packageFrameId = frameItemData[frameItemData.length - 2] & 0xff;
                                    int peerConfirmedFrameId = frameItemData[frameItemData.length - 1] & 0xff;

                                    int peerConfirmedFrameIdNoFlags = peerConfirmedFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

                                    // A 0xFF last byte with a zero ID byte is not treated as
                                    // control and falls through to frame-ID handling, as does a
                                    // control frame that fails to decode.
                                    if (peerConfirmedFrameId == (TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR & 0xff)) {

                                        if (packageFrameId != 0) {

                                            // BLE frame is a control frame
                                            HelloFrameData helloFrameData = decodeHelloFrame(frameItemData, true);
                                            if (helloFrameData != null) {

                                                // The peer renegotiates; answer with our own parameters.
                                                peerParameters = helloFrameData;
                                                currentWindowSizeNofFrames = helloFrameData.getWindowSizeNofFrames();
                                                byte[] helloFrame = encodeHelloControlFrame(new HelloFrameData(
                                                                TK_BLE_TRANSPORT_VERSION,
                                                                0xffff,
                                                                suggestedWindowSizeNofFrames), false);

                                                rxRetransmissionRequested.value = false;

                                                // Returning here skips data handling for this frame;
                                                // the loop then checks completion and runs again.
                                                return innerConnection.transmitAsync(helloFrame, cancellationToken);
                                            }
                                        }
                                    } else if (peerConfirmedFrameIdNoFlags != TK_BLE_TRANSPORT_INVALID_FRAMEID) {

                                        // Accepts confirmations in [firstUnacked, next ID). With
                                        // 20-byte frames: first 10 and confirmed 12 acknowledge 3
                                        // frames, move first to 13 and add 3*18=54 to the acked
                                        // offset.
                                        if (tkBleTrans_isBetweenFrameIds(firstUnackedTxFrameNo.value, TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), peerConfirmedFrameIdNoFlags)) {

                                            int txFramesAcked = TK_BLE_TRANSPORT_FRAMEID_MINUS(peerConfirmedFrameIdNoFlags, firstUnackedTxFrameNo.value) + 1;
                                            firstUnackedTxFrameNo.value = TK_BLE_TRANSPORT_NEXT_FRAME_ID(peerConfirmedFrameIdNoFlags);
                                            ackedTxDataOffset.value += txFramesAcked * getFrameMaxPayloadSize();

                                            // With the loss bit, everything after the confirmed
                                            // frame is resent: the next frame reuses ID
                                            // confirmed+1 and restarts from the acked offset.
                                            if ((peerConfirmedFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss) != 0) {

                                                lastTransmittedFrameNo = peerConfirmedFrameIdNoFlags;
                                                sentTxDataOffset.value = ackedTxDataOffset.value;
                                                currentTxRoundNo.value = 0;
                                                Log.i(LOG_TAG, "Peer detected package loss after frame " + peerConfirmedFrameIdNoFlags + "; retransmitting.");
                                            }
                                        } else {

                                            // Confirmations up to 63 IDs before firstUnacked are
                                            // repeats and pass silently; others are logged. Both
                                            // are otherwise ignored.
                                            final int peerConfirmedFrameIdRangeMinimum = TK_BLE_TRANSPORT_FRAMEID_MINUS(firstUnackedTxFrameNo.value, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);
                                            final boolean isExpectedConfirmation = tkBleTrans_isBetweenFrameIds(peerConfirmedFrameIdRangeMinimum, firstUnackedTxFrameNo.value, peerConfirmedFrameIdNoFlags);
                                            if (!isExpectedConfirmation) {
                                                Log.d(LOG_TAG, "Peer confirmed unexpected frame ID; expected between " + peerConfirmedFrameIdRangeMinimum + " and " + firstUnackedTxFrameNo.value + " but received " + peerConfirmedFrameIdNoFlags + "; ignoring.");
                                            }
                                        }
                                    }

                                    final int frameId = packageFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;
                                    // Frame ID 127 marks a frame carrying only the trailer.
                                    if (frameId == TK_BLE_TRANSPORT_INVALID_FRAMEID) {

                                        if (frameItemData.length != FRAME_HEADER_SIZE) {
                                            // A frame with the invalid frame ID must not carry any data.
                                            throw new IOException();
                                        }

                                    } else {

                                        final int expectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);
                                        // The peer's confirmation request forces this pass to send
                                        // a frame back, even one without payload.
                                        rxRetransmissionRequested.value = ((packageFrameId & TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation) != 0);
                                        // Only the exact next ID is accepted; its payload is
                                        // buffered and completes a receive.
                                        if (frameId == expectedFrameId) {

                                            byte[] dataReceived = Arrays.copyOfRange(frameItemData, 0, frameItemData.length - FRAME_HEADER_SIZE);
                                            rxOutBuffer.add(dataReceived);
                                            lastReceivedFrameNo = frameId;
                                            rxResponseComplete.value = true;
                                            rxPackageLossDetected.value = false;

                                        } else {

                                            // An ID up to 63 after lastReceivedFrameNo, that same
                                            // ID included, counts as loss; the reply then carries
                                            // the loss bit so the peer resends from
                                            // lastReceivedFrameNo+1. IDs behind it are ignored.
                                            // Example: last 5, got 8 flags loss; got 4 is ignored.
                                            rxPackageLossDetected.value = TK_BLE_TRANSPORT_IS_IN_WINDOW(lastReceivedFrameNo, frameId, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);
                                            if (rxPackageLossDetected.value) {
                                                rxRetransmissionRequested.value = true;
                                                Log.i(LOG_TAG, "Packages lost, retransmitting; expected " + expectedFrameId + ", received " + frameId + ".");
                                            } else {
                                                Log.i(LOG_TAG, "Received unexpected frame ID; ignoring; expected " + expectedFrameId + ", received " + frameId + ".");
                                            }
                                        }
                                    }

                                } else {
                                    final int expectedFrameId = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);
                                    // No frame arrived within readTimeoutMs while one was awaited.
                                    if (expectFrame) {
                                        // Goes back to the first unacknowledged frame and shrinks
                                        // the window to three quarters, at least 6: 16 becomes 12,
                                        // then 9, then 6 and stays there.
                                        if (sentTxDataOffset.value > ackedTxDataOffset.value) {
                                            lastTransmittedFrameNo = TK_BLE_TRANSPORT_FRAMEID_MINUS(firstUnackedTxFrameNo.value, 1);
                                            sentTxDataOffset.value = ackedTxDataOffset.value;
                                            currentTxRoundNo.value = 0;
                                            currentWindowSizeNofFrames = Math.max((currentWindowSizeNofFrames * 3) / 4, TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES);
                                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedFrameId + ". Requesting retransmission. New window size: " + currentWindowSizeNofFrames + " frames");
                                        } else {
                                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedFrameId + ".");
                                        }
                                    }
                                }

                                // Nothing left to send and no confirmation owed: no frame is
                                // written this pass.
                                if (!rxRetransmissionRequested.value && sentTxDataOffset.value >= txDataLength) {
                                    // No pending data and retransmission request to send.
                                    return Async.first();
                                }

                                // The frame size only changes when all data sent so far is
                                // acknowledged, because the ack arithmetic multiplies frame counts
                                // by the current payload size.
                                if (highestSentTxDataOffset.value.equals(ackedTxDataOffset.value)) {
                                    // The peer has caught up. currentMaxFrameSize can be updated.
                                    if (peerParameters != null && peerParameters.getVersion() >= 2) {
                                        currentMaxFrameSize =
                                                Math.min(innerConnection.getMaxFrameSize(), peerParameters.getWillAcceptMaxFrameSize());
                                    }
                                }

                                final int maxPayloadSize = getFrameMaxPayloadSize();
                                // Zero once all data is sent, when a frame goes out only to
                                // confirm.
                                final int bytesRemaining = sentTxDataOffset.value >= txDataLength ? 0 : txDataLength - sentTxDataOffset.value;
                                int payloadSize = Math.min(maxPayloadSize, bytesRemaining);

                                // A full window sends a trailer-only frame so confirmations still
                                // flow.
                                if (TK_BLE_TRANSPORT_FRAMEID_MINUS(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo), firstUnackedTxFrameNo.value) >= currentWindowSizeNofFrames) {
                                    Log.d(LOG_TAG, "Window size limit reached; pausing.");
                                    payloadSize = 0;
                                }

                                byte[] nextWriteBuffer = new byte[payloadSize + FRAME_HEADER_SIZE];
                                // Every frame confirms the last in-order ID received.
                                int rxConfirmFrameNo = lastReceivedFrameNo;
                                if (rxPackageLossDetected.value) {
                                    rxConfirmFrameNo |= TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss;
                                }

                                int txFrameNo;
                                if (payloadSize == 0) {
                                    // Frames without payload carry the reserved invalid frame ID.
                                    txFrameNo = TK_BLE_TRANSPORT_INVALID_FRAMEID;
                                } else {

                                    txFrameNo = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);
                                    // Within a tx round, confirmation is only requested once half the window
                                    // has been sent or for the last frame of the data.
                                    if (currentTxRoundNo.value < (currentWindowSizeNofFrames / 2) &&
                                            sentTxDataOffset.value + payloadSize < txDataLength) {

                                        currentTxRoundNo.value++;
                                    } else {

                                        txFrameNo |= TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation;
                                        currentTxRoundNo.value = 1;
                                    }

                                    System.arraycopy(txData, sentTxDataOffset.value, nextWriteBuffer, 0, payloadSize);

                                    // Stores the ID without the flag bit, since the window
                                    // arithmetic works on plain IDs.
                                    lastTransmittedFrameNo = (txFrameNo & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask);
                                    sentTxDataOffset.value += payloadSize;
                                    highestSentTxDataOffset.value = Math.max(sentTxDataOffset.value, highestSentTxDataOffset.value);
                                    // Latches once the last byte has been sent, even if sending
                                    // later rolls back for retransmission.
                                    txDataComplete.value = txDataComplete.value || sentTxDataOffset.value >= txDataLength;
                                }

                                nextWriteBuffer[nextWriteBuffer.length - 1] = (byte) rxConfirmFrameNo;
                                nextWriteBuffer[nextWriteBuffer.length - 2] = (byte) txFrameNo;

                                // writeTimeoutMs is cast to int for the timeout token.
                                return innerConnection.transmitAsync(nextWriteBuffer, CancellationTokens.withTimeout(cancellationToken, (int)writeTimeoutMs));
                            })
                            .continueOnUi(nothing1 -> {

                                // Done once a response is buffered (or none was needed) and the
                                // acked offset covers all data.
                                if (rxResponseComplete.value && ackedTxDataOffset.value >= txDataLength) {
                                    return LoopResult.Break;
                                }

                                cancellationToken.throwIfCancellationRequested();
                                return LoopResult.Continue;
                            })
                            .catchOnUi(exception -> {

                                Exception newException = exception instanceof AsyncException
                                        ? exception.getSyncSrcException()
                                        : exception;

                                // Losing the connection or being cancelled after the response
                                // arrived and every byte was sent at least once counts as success,
                                // even if the final acknowledgement never came.
                                if ((newException instanceof ConnectionLostException ||
                                        newException instanceof CancellationException) &&
                                        rxResponseComplete.value && txDataComplete.value) {

                                    // Even though we had a connection loss, the response
                                    // completed and transferred all data. This is a good case.
                                    return LoopResult.Break;
                                }

                                throw exception;
                            });
                }))
                .continueOnUi(nothing -> isSendReceiveOperation ? rxOutBuffer.remove() : null)
                .finallyOnUi(() -> {

                    // Mark the operation as finished and allow the next one to start.
                    connectionLostNotificationReference.value = true;
                    // Runs on success and failure alike, so a failed transfer never leaves the
                    // busy marker set.
                    pendingTransmitReceiveConnectionLost = null;
                });
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {

        // Receive only: reads frames and answers confirmation requests until one payload arrives.
        return transmitReceiveAsync(null, true, cancellationToken);
    }

    /**
     * Sends txData and also waits for one in-order payload from the peer.
     */
    public Promise<byte[]> transceiveAsync(byte[] txData, CancellationToken cancellationToken) {

        return transmitReceiveAsync(txData, true, cancellationToken);
    }

    @Override
    public Promise<Void> transmitAsync(byte[] txData, CancellationToken cancellationToken) {


        // Completes once all data is acknowledged; received payloads stay in rxOutBuffer for later
        // receives.
        return transmitReceiveAsync(txData, false, cancellationToken).asVoid();
    }

    @Override
    public Promise<Void> closeAsync() {

        // State is dropped and observers removed before the disconnect frame is sent, so frames
        // arriving during close are not queued.
        boolean wasConnected =
                connectionState == ConnectionState.Connected;

        connectionState = ConnectionState.NotConnected;
        cleanup();

        Promise<Void> resultAsync;
        if (wasConnected) {

            // The disconnect write and the short pause share a 500 ms budget.
            CancellationToken disconnectCancellationToken = CancellationTokens.fromTimeout(500);

            byte [] disconnectControlFrame = { TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect };

            // Failures while sending the disconnect frame are logged and swallowed, so the inner
            // connection is still closed.
            resultAsync = innerConnection.transmitAsync(disconnectControlFrame, disconnectCancellationToken)
                    .continueAsyncOnUi(nothing1 -> Async.delayAsync(50L, disconnectCancellationToken))
                    .catchOnUi(exception -> {
                        Log.i(LOG_TAG, "Couldn't send disconnect frame to BLE peer. " + exception.getMessage());
                        return null;
                    });
        } else {
            resultAsync = Async.first();
        }

        return resultAsync.continueAsyncOnUiWithAsyncResult(nothingAnswer -> innerConnection.closeAsync());
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {

        // Only allowed from NotConnected; a failed connect resets the state through closeAsync.
        if (connectionState != ConnectionState.NotConnected) {
            return Async.PromiseFromException(
                    new IllegalStateException("already connected"));
        }

        // The null checks keep one registration each; cleanup nulls them so a later connect
        // registers again.
        if(connectionLostListenerRegistration == null)
            connectionLostListenerRegistration = innerConnection.getOnConnectionLost().addObserver(nothing -> {

                // Flags the running transfer so its loop fails with ConnectionLostException.
                if(pendingTransmitReceiveConnectionLost != null)
                    pendingTransmitReceiveConnectionLost.value = true;

                connectionState = ConnectionState.NotConnected;
                cleanup();
            });

        if(dataReceivedListenerRegistration == null)
            dataReceivedListenerRegistration = innerConnection.getOnDataReceived().addObserver(item -> {
                // Data arriving while not connected is dropped. Data arriving while still
                // connecting is kept, as it is needed for the parameter negotiation.
                if(connectionState == ConnectionState.NotConnected)
                    return;

                rxInFramesQueue.enqueue(item);
            });

        // Only the peer's parameters are cleared; frame counters and window from an earlier
        // session stay until negotiation replaces the window.
        peerParameters = null;
        connectionState = ConnectionState.Connecting;

        return Async.firstAsync(() -> innerConnection.connectAsync(cancellationToken))
                .continueAsyncOnUi(nothing -> {
                    // Marked Connected before negotiation starts, so negotiation runs in the
                    // Connected state.
                    connectionState = ConnectionState.Connected;
                    return negotiateParametersAsync(cancellationToken);
                })
                .catchAsyncOnUi(exception ->
                        closeAsync().continueOnUi(nothing -> { throw exception; }));
    }

    /**
     * Applies to the next dequeue, including those during negotiation.
     */
    public void setReadTimeoutMs(long value) {
        readTimeoutMs = value;
    }

    public void setWriteTimeoutMs(long value) {
        writeTimeoutMs = value;
    }

    /**
     * Connecting spans the inner connect; the data observer queues frames in Connecting and
     * Connected only.
     */
    private enum ConnectionState {
        NotConnected,
        Connecting,
        Connected;
    }

    /**
     * Immutable parameters from one hello frame: protocol version, largest frame the sender
     * accepts, and its window in frames.
     */
    private static class HelloFrameData {

        private final int version;
        private final int willAcceptMaxFrameSize;
        private final int windowSizeNofFrames;

        public HelloFrameData(int version, int willAcceptMaxFrameSize, int windowSizeNofFrames) {
            this.version = version;
            this.willAcceptMaxFrameSize = willAcceptMaxFrameSize;
            this.windowSizeNofFrames = windowSizeNofFrames;
        }

        public int getVersion() {
            return version;
        }

        public int getWillAcceptMaxFrameSize() {
            return willAcceptMaxFrameSize;
        }

        public int getWindowSizeNofFrames() {
            return windowSizeNofFrames;
        }
    }
}
