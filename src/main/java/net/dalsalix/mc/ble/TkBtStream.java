/*
 * Adds length-prefixed message framing over another data connection. transmitAsync sends a
 * two-byte big-endian length followed by the payload in one transmit call. receiveAsync reads
 * frames from the transport, takes the length from the first two bytes of the first frame and
 * appends frame contents until that many bytes have arrived. Connect and close pass straight
 * through.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;

/*
    Step 2: TkBtStream acts as the DataConnection, reassembling the received frames and
    length-prefixing bytes to be transmitted
 */
public class TkBtStream implements AsyncDataConnection {

    // Underlying BT connection
    private final AsyncDataConnection transport;

    public TkBtStream(final AsyncDataConnection transport) {

        this.transport = transport;
    }

    @Override
    public Promise<Void> closeAsync() {

        return transport.closeAsync();
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {

        return transport.connectAsync(cancellationToken);
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
        // Holder gives the loop lambdas a mutable slot; it stays null until the first frame
        // supplies the length, which is how the first frame is recognised.
        final Holder<Integer> expectedLength = new Holder<>();

        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Each frame wait is bounded by a timeout of 5000 layered on the caller's token, so a
        // stalled sender fails the receive instead of hanging it.
        return Async.loopAsync(
                () ->
                        // Receive the next frame from the transport
                        Async.firstAsync(
                                () -> transport.receiveAsync(CancellationTokens.withTimeout(cancellationToken, 5000))
                        ).continueOnUi(
                                (frame) -> {
                                    if (frame.length == 0) {
                                        throw new IOException();
                                    }

                                    int offset = 0;

                                    // The first frame contains the length
                                    if (expectedLength.value == null) {
                                        // A first frame must hold both length bytes; a one-byte
                                        // first frame throws IOException.
                                        if (frame.length < 2) {
                                            throw new IOException();
                                        }

                                        // The first byte contains the MSB, the second the LSB of
                                        // the length
                                        expectedLength.value = (frame[0] & 0xFF) << 8 | frame[1] & 0xff;

                                        // E.g. a first frame 0x00 0x05 'a' 'b' 'c' gives an
                                        // expected length of 5, and offset 2 skips the prefix so 3
                                        // payload bytes are stored; masking with 0xFF keeps bytes
                                        // above 0x7F from sign-extending.
                                        offset = 2;
                                    }

                                    os.write(frame, offset, frame.length - offset);

                                    // Is there more?
                                    if (os.size() < expectedLength.value) {
                                        // Throw OperationCanceledException if requested
                                        cancellationToken.throwIfCancellationRequested();

                                        // Loops while fewer bytes than announced have arrived;
                                        // cancellation is checked only here, between frames.
                                        return LoopResult.Continue;
                                    }

                                    return LoopResult.Break;
                                }
                        )
        ).continueOnUi(
                (v) -> {
                    // Confirm that the reassembled data has the expected length
                    if (os.size() != expectedLength.value) {
                        // Overshoot fails here: with 5 expected, a 3-byte first payload followed
                        // by a 4-byte frame gives 7, which throws IOException.
                        throw new IOException();
                    }

                    return os.toByteArray();
                });
    }

    @Override
    public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
        // Prefix the data with two bytes encoding its length
        ByteArrayOutputStream os = new ByteArrayOutputStream(2 + data.length);

        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the high byte goes first:
        // a length of 300 writes 0x01 then 0x2C, and lengths above 65535 lose their upper bits.
        os.write(data.length >> 8);
        os.write(data.length);

        try {
            os.write(data);
        }
        catch (IOException ex) {
            // Never thrown.
            throw new RuntimeException(ex);
        }

        return transport.transmitAsync(os.toByteArray(), cancellationToken);
    }
}
