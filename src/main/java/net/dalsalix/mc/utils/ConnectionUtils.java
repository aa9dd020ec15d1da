/*
 * Adapts lock connections between several shapes: synchronous IsoDep, NDEF and plain data
 * connections, promise-based data connections with separate transmit and receive, and
 * promise-based client-server connections with a single transceive. Logging wrappers delegate
 * every call and write a debug line before and after it, numbering each wrapper from a static
 * counter so interleaved log output can be told apart. The adapters that split one exchange into
 * transmit then receive keep the in-flight response in a per-instance field, so callers must
 * alternate transmit and receive on the same wrapper. Blocking calls are handed to
 * Async.executeAsync, while asSyncDataConnection turns promises back into blocking calls on the
 * scheduler current when it was created.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncWait;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.Disconnectable;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Utils;

/**
 * Provides helper functions for (asynchronously) communicating with locks.
 */
public class ConnectionUtils {
    private static final String LOG_TAG = "ConnectionUtils";

    /**
     * Shared by both synchronous applyLogging overloads, so IsoDep and NDEF wrappers draw numbers
     * from one sequence and never get the same number.
     */
    private static int loggingConnectionVersion;
    /**
     * Separate sequence for async wrappers, so their numbers start at 0 independently of the
     * synchronous ones.
     */
    private static int loggingAsyncDataConnectionVersion;

    /**
     * Returns null for null input instead of a wrapper. Post-increment numbers the first wrapper
     * 0, the second 1, and so on; the number is captured per wrapper and shown in every log line
     * it writes.
     */
    public static AsyncDataConnection applyLogging(final AsyncDataConnection connection) {
        if (connection == null)
            return null;

        final int version = loggingAsyncDataConnectionVersion++;

        return new AsyncDataConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                // connect and close pass no descriptions, so only the operation name and its
                // outcome are logged.
                return execAsync(
                        () -> connection.connectAsync(ct),
                        "connectAsync",
                        null, null);
            }

            @Override
            public Promise<Void> closeAsync() {
                return execAsync(
                        () -> connection.closeAsync(),
                        "closeAsync",
                        null, null);
            }

            @Override
            public Promise<Void> transmitAsync(final byte[] data, CancellationToken ct) {
                // Outgoing bytes are hex-encoded when the call is made and logged with the start
                // line, before the inner transmit runs.
                return execAsync(
                        () -> connection.transmitAsync(data, ct),
                        "transmitAsync",
                        CodecUtils.toHex(data), null);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                // Nothing is known before the call, so only the completion line carries data: the
                // received bytes, hex-encoded by the getter once the inner promise delivers them.
                return execAsync(
                        () -> connection.receiveAsync(ct),
                        "receiveAsync",
                        null,
                        CodecUtils::toHex);
            }

            private void log(String msg) {
                Log.d(LOG_TAG, "AsyncDataConnection " + version + ": " + msg);
            }

            // Logs the start synchronously, then chains the inner promise through a failure
            // handler and a completion handler. The failure handler rethrows, so the caller still
            // sees the original exception. The completion handler returns r unchanged, so the
            // wrapper never alters the result.
            private <TOut> Promise<TOut> execAsync(
                    Func<Promise<TOut>, RuntimeException> run,
                    final String opName,
                    final String paramDesc,
                    final Func1<TOut, String, RuntimeException> outDescGetter) {

                String msg = opName + " start";
                if (paramDesc != null)
                    msg += " Out: " + paramDesc;
                log(msg);

                return Async.firstAsync(
                        () -> run.invoke())
                        .catchOnUi((ex) -> {
                            log(opName + " failed. " + ex);
                            throw ex;
                        })
                        .continueOnUi((r) -> {
                            String msg2 = opName + " completed";
                            if (outDescGetter != null) {
                                // No space precedes "In:", so a receive logs as "receiveAsync
                                // completedIn: " followed by the hex.
                                msg2 += "In: " + outDescGetter.invoke(r);
                            }
                            log(msg2);
                            return r;
                        });
            }
        };
    }

    /**
     * Returns null for null input. connect, close, setTimeout and transceive write debug lines,
     * while getTimeout passes straight through. Every IOException is logged with its message and
     * rethrown unchanged.
     */
    public static IsoDepConnection applyLogging(final IsoDepConnection conn) {
        if (conn == null)
            return null;

        final int version = loggingConnectionVersion++;

        return new IsoDepConnection() {
            @Override
            public String describe() {
                // The "log->" prefix lets describe() reveal that this logging layer sits in front
                // of the inner connection.
                return "log->" + conn.describe();
            }

            @Override
            public void connect() throws IOException {
                log("Connecting.");

                try {
                    conn.connect();
                    log("Connected.");
                } catch (IOException e) {
                    log("Couldn't connect. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                log("Closing.");

                try {
                    conn.close();
                    log("Closed.");
                } catch (IOException e) {
                    log("Couldn't close. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public int getTimeout() {
                return conn.getTimeout();
            }

            @Override
            public void setTimeout(int timeout) {
                // The timeout is logged before it is forwarded, so the line appears even if the
                // inner setter throws.
                log("Setting timeout to " + timeout + " ms.");
                conn.setTimeout(timeout);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                // A null payload is logged as <null> instead of being hex-converted, but the null
                // is still forwarded to the inner transceive.
                log("out: " + (data == null ? "<null>" : Utils.bytesToHexString(data)));

                try {
                    byte[] res = conn.transceive(data);
                    log("in:  " + (res == null ? "<null>" : Utils.bytesToHexString(res)));
                    return res;
                } catch (IOException e) {
                    log("Error: " + e.getMessage());
                    throw e;
                }
            }

            private void log(String msg) {
                Log.d(LOG_TAG, "IsoDepConnection " + version + ": " + msg);
            }
        };
    }

    /**
     * NDEF counterpart of the IsoDep wrapper. It takes its number from the same counter and adds
     * length-prefixed payload logging.
     */
    public static NdefConnection applyLogging(final NdefConnection conn) {
        if (conn == null)
            return null;

        final int version = loggingConnectionVersion++;

        return new NdefConnection() {

            @Override
            public String describe() {
                return "log->" + conn.describe();
            }

            @Override
            public void connect() throws IOException {
                log("Connecting.");

                try {
                    conn.connect();
                    log("Connected.");
                } catch (IOException e) {
                    log("Couldn't connect. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                log("Closing.");

                try {
                    conn.close();
                    log("Closed.");
                } catch (IOException e) {
                    log("Couldn't close. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public int getMaxSize() {
                return conn.getMaxSize();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                log("getCachedNdefMessage.");

                // getCachedNdefMessage declares no checked exception, so any failure is logged and
                // wrapped in a RuntimeException; an unchecked exception gets wrapped too.
                try {
                    byte[] res = conn.getCachedNdefMessage();
                    // Payloads are logged with their length first, e.g. a 3-byte message appears
                    // as "[3] " followed by its hex form.
                    log("cached:  " + ((res == null) ? "<null>" : "[" + res.length + "] " + Utils.bytesToHexString(res)));
                    return res;
                } catch (Exception e) {
                    log("Couldn't getCachedNdefMessage. " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                log("getNdefMessage.");

                try {
                    byte[] res = conn.getNdefMessage();
                    log("in:  " + ((res == null) ? "<null>" : "[" + res.length + "] " + Utils.bytesToHexString(res)));
                    return res;
                } catch (IOException e) {
                    log("Couldn't getNdefMessage. " + e.getMessage());
                    throw e;
                }
            }

            @Override
            public void writeNdefMessage(byte[] data) throws IOException {
                log("out: " + ((data == null) ? "<null>" : "[" + data.length + "] " + Utils.bytesToHexString(data)));
                try {
                    // No success line is written after a write, only the "out:" line before it.
                    conn.writeNdefMessage(data);
                } catch (IOException e) {
                    log("Couldn't writeNdefMessage. " + e.getMessage());
                    throw e;
                } catch (Exception e) {
                    log("Couldn't writeNdefMessage. [" + e.getClass().getName() + "] " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }

            private void log(String msg) {
                Log.d(LOG_TAG, "NdefConnection " + version + ": " + msg);
            }
        };
    }

    /**
     * Async scheduler for the connection - see {@link Async#switchToScheduler}.
     * Runs each asynchronous operation of the given {@link AsyncDataConnection}
     * on the given scheduler.
     */
    public static AsyncDataConnection switchScheduler(
            AsyncScheduler scheduler,
            AsyncDataConnection connection) {
        return new AsyncDataConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                // Each lambda captures the caller's arguments, including the cancellation token,
                // and passes them through unchanged.
                return Async.switchToScheduler(
                        scheduler,
                        () -> connection.connectAsync(ct));
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.switchToScheduler(
                        scheduler,
                        () -> connection.closeAsync());
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                return Async.switchToScheduler(
                        scheduler,
                        () -> connection.transmitAsync(data, ct));
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                return Async.switchToScheduler(
                        scheduler,
                        () -> connection.receiveAsync(ct));
            }
        };
    }


    /**
     * Exposes the given connection as a {@link TlcpMessageConnection} with the
     * given maximum message size.
     */
    public static TlcpMessageConnection asTlcpMessageConnection(
            final AsyncDataConnection connection, final int maxSize) {
        // Pure delegation. The only added information is getMaxSize, which returns the maxSize
        // fixed when the wrapper was created.
        return new TlcpMessageConnection() {

            @Override
            public int getMaxSize() {
                return maxSize;
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return connection.connectAsync(ct);
            }

            @Override
            public Promise<Void> closeAsync() {
                return connection.closeAsync();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                return connection.transmitAsync(data, ct);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                return connection.receiveAsync(ct);
            }
        };
    }

    /**
     * Connect, the callback and close run as one job given to Async.executeAsync, and the promise
     * carries the callback's result or exception. If connect throws, the callback and close are
     * skipped. A failing close is only logged, so it never replaces the callback's result or
     * exception.
     */
    public static <T> Promise<T> connectAndRunOnWorker(
            final NdefConnection conn,
            final Func1<NdefConnection, T, Exception> run) {

        return Async.executeAsync(() -> {
            conn.connect();

            try {
                return run.invoke(conn);
            } finally {
                try {
                    conn.close();
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "Couldn't close connection.", ex);
                }
            }
        });
    }

    /**
     * A connection that cannot be force-disconnected resolves at once with null. Otherwise
     * forceDisconnection runs inside a connect/close cycle. Any failure from these steps,
     * including from connect, is logged and turned into a null result, so the returned promise
     * does not fail because of them.
     */
    public static Promise<Void> disconnectAsync(final NdefConnection ndefConnection) {
        if (!(ndefConnection instanceof Disconnectable)) {
            return Async.PromiseFromResult(null);
        }

        final Disconnectable disconnectable = (Disconnectable) ndefConnection;
        return ConnectionUtils.<Void>connectAndRunOnWorker(ndefConnection, conn -> {
            disconnectable.forceDisconnection();
            return null;
        }).catchOnUi(ex -> {
            Log.d(LOG_TAG, "forceDisconnection() raised an exception - nothing to worry about.");
            return null;
        });
    }

    /**
     * Merges transmit and receive into one transceive. Receive is chained after transmit, and both
     * use the same token, so the result is the reply to the data just sent.
     */
    public static AsyncClientServerDataConnection asAsyncClientServerDataConnection(final AsyncDataConnection inner) {
        return new AsyncClientServerDataConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return inner.connectAsync(ct);
            }

            @Override
            public Promise<Void> closeAsync() {
                return inner.closeAsync();
            }

            @Override
            public Promise<byte[]> transceiveAsync(byte[] data, CancellationToken ct) {
                return Async
                        .firstAsync(() -> inner.transmitAsync(data, ct))
                        .continueAsyncOnUi(
                                ignored -> inner.receiveAsync(ct));
            }
        };
    }

    /**
     * Splits a transceive-based connection into transmit and receive. Transmit starts the whole
     * exchange and stores the response promise; receive hands it out and clears the slot. Calls
     * must alternate, starting with transmit. A second transmit before receive fails with
     * "transceive pending", and a receive with nothing stored fails with "no transceive pending".
     */
    public static AsyncDataConnection asAsyncDataConnection(final AsyncClientServerDataConnection inner) {
        return new AsyncDataConnection() {
            // Holds the exchange started by the last transmit until receive claims it or the
            // exchange fails.
            private Promise<byte[]> receivePromise;

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return inner.connectAsync(ct);
            }

            @Override
            public Promise<Void> closeAsync() {
                return inner.closeAsync();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                if (receivePromise != null) {
                    return Async.PromiseFromException(new IllegalStateException("transceive pending"));
                }

                receivePromise = inner.transceiveAsync(data, ct);
                // The void promise returned to the caller follows the whole exchange, so it
                // completes when the reply has arrived, not merely when the data has been sent.
                return receivePromise
                        .catchOnUi((ex) -> {
                            // On failure the slot is cleared so the next transmit is allowed.
                            receivePromise = null;
                            throw ex;
                        })
                        .asVoid();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                Promise<byte[]> rv = this.receivePromise;

                if (rv == null) {
                    return Async.PromiseFromException(new IllegalStateException("no transceive pending"));
                }

                // The slot is cleared before the response is handed out, so the next transmit may
                // start while the caller still waits on this one.
                this.receivePromise = null;
                // The stored response is wrapped with this call's token, which may differ from the
                // token given to transmit.
                return rv.cancelable(ct, true);
            }
        };
    }

    /**
     * Gives a blocking DataConnection the transmit/receive shape. Transmit runs the blocking
     * transceive through Async.executeAsync and keeps its response promise; receive returns that
     * promise. The one-transmit-one-receive order of the other adapter applies, with "response
     * pending" and "no response pending" as the errors.
     */
    public static AsyncDataConnection asAsyncDataConnection(final DataConnection conn) {
        return new AsyncDataConnection() {
            private Promise<byte[]> pendingResponse;

            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return Async
                        .executeAsync(() -> {
                            // The token is checked inside the job, so a cancellation made before
                            // the job starts prevents conn.connect() from running.
                            ct.throwIfCancellationRequested();
                            conn.connect();
                            return null;
                        })
                        .continueOnUi(ignored -> {
                            // A successful connect drops any response left from an earlier
                            // session, so the first transmit afterwards is not rejected as
                            // pending.
                            pendingResponse = null;
                            return null;
                        });
            }

            @Override
            public Promise<Void> closeAsync() {
                // close leaves pendingResponse as it is. Only connect, receive or a failed
                // transmit clear it.
                return Async.executeAsync(() -> {
                    conn.close();
                    return null;
                });
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                if (pendingResponse != null) {
                    return Async.PromiseFromException(new IllegalStateException("response pending"));
                }

                pendingResponse = Async
                        .executeAsync(() -> {
                            ct.throwIfCancellationRequested();
                            return conn.transceive(data);
                        })
                        .cancelable(ct, true);
                return pendingResponse
                        .catchOnUi((ex) -> {
                            // A failure clears the slot so the next transmit is allowed; the
                            // exception is then rethrown to the caller.
                            pendingResponse = null;
                            throw ex;
                        })
                        .asVoid();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                try {
                    // A cancelled token is reported as a failed promise rather than a thrown
                    // exception. pendingResponse is left in place for a later receive.
                    ct.throwIfCancellationRequested();
                } catch (Exception ex) {
                    return Async.PromiseFromException(ex);
                }

                Promise<byte[]> rv = this.pendingResponse;

                if (rv == null) {
                    return Async.PromiseFromException(new IllegalStateException("no response pending"));
                }
                this.pendingResponse = null;
                return rv.cancelable(ct, true);
            }
        };
    }

    /**
     * Emulates request/response over NDEF. transceive writes the data as an NDEF message, then
     * reads the current NDEF message and returns it as the reply.
     */
    public static DataConnection asDataConnection(final NdefConnection conn) {
        return new DataConnection() {
            @Override
            public void connect() throws IOException {
                conn.connect();
            }

            @Override
            public void close() throws IOException {
                conn.close();
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                conn.writeNdefMessage(data);
                return conn.getNdefMessage();
            }
        };
    }

    /**
     * Presents a DataConnection as IsoDep. Timeouts are not supported: getTimeout reports 0 and
     * setTimeout ignores its argument.
     */
    public static IsoDepConnection asIsoDepConnection(final DataConnection conn) {
        return new IsoDepConnection() {
            @Override
            public String describe() {
                return "DataConnectionWrapper(" + conn + ")";
            }

            @Override
            public void connect() throws IOException {
                conn.connect();
            }

            @Override
            public void close() throws IOException {
                conn.close();
            }

            @Override
            public int getTimeout() {
                return 0;
            }

            @Override
            public void setTimeout(int i) {
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                return conn.transceive(data);
            }
        };
    }

    /**
     * Blocking view of a client-server connection. The scheduler is captured when the wrapper is
     * created, and every call waits on it through AsyncWait.waitForAsyncOp. The single token given
     * here is reused for every connect and transceive; close takes none.
     */
    public static DataConnection asSyncDataConnection(
            final AsyncClientServerDataConnection conn,
            final CancellationToken ct) {
        final AsyncScheduler scheduler = AsyncSchedulers.current();

        return new DataConnection() {
            private <T> T run(Func<Promise<T>, RuntimeException> getReq) throws IOException {
                try {
                    return AsyncWait.waitForAsyncOp(
                            scheduler,
                            getReq);
                } catch (AsyncException e) {
                    // If the source exception carried by the AsyncException is an IOException, it
                    // is rethrown as itself so callers see the declared type. Anything else is
                    // wrapped in a RuntimeException.
                    Exception src = e.getSyncSrcException();
                    if (src instanceof IOException) {
                        throw (IOException) src;
                    }

                    throw new RuntimeException(e);
                }
            }

            @Override
            public void connect() throws IOException {
                run(() -> conn.connectAsync(ct));
            }

            @Override
            public void close() throws IOException {
                run(() -> conn.closeAsync());
            }

            @Override
            public byte[] transceive(final byte[] out) throws IOException {
                return run(() -> conn.transceiveAsync(out, ct));
            }
        };
    }

    /**
     * Adds forceDisconnection to an NDEF connection by invoking the given action; with a null
     * action, forceDisconnection does nothing. Every other method delegates unchanged.
     */
    public static DisconnectableNdefConnection makeDisconnectable(
            final NdefConnection conn,
            final Action<IOException> forceDisconnect) {

        return new DisconnectableNdefConnection() {
            @Override
            public void forceDisconnection() throws IOException {
                if (forceDisconnect != null) {
                    forceDisconnect.invoke();
                }
            }

            @Override
            public String describe() {
                return conn.describe();
            }

            @Override
            public void connect() throws IOException {
                conn.connect();
            }

            @Override
            public void close() throws IOException {
                conn.close();
            }

            @Override
            public int getMaxSize() {
                return conn.getMaxSize();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                return conn.getCachedNdefMessage();
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                return conn.getNdefMessage();
            }

            @Override
            public void writeNdefMessage(byte[] data) throws IOException {
                conn.writeNdefMessage(data);
            }
        };
    }

    /**
     * Runs the operation, then chains disconnectAsync on the connection once the operation
     * settles. disconnectAsync turns its own failures into a null result, so what reaches the
     * caller is decided by the operation.
     */
    public static <T> Promise<T> runAndDisconnectAsync(
            final NdefConnection ndefConnection,
            Func<Promise<T>, RuntimeException> getPromise) {
        return Async
                .firstAsync(getPromise)
                .finallyAsyncOnUi(() ->
                        disconnectAsync(ndefConnection));
    }
}
