/*
 * Runs one command against a BLE lock chosen by address. It looks up the device, builds a
 * transport whose work runs on a dedicated single-thread scheduler, and connects with up to four
 * attempts with growing delays. It then sends an empty frame to get the lock's hello, builds a
 * TLCP connection over it and passes that to the caller's command. Per-address state in an
 * expiring map makes commands to one lock share a call separator. A cancellation timer and the
 * final step share one close promise, and the characteristic UUIDs for both directions are derived
 * from the service UUID in the constructor.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Tuple;

import java.io.IOException;
import java.util.concurrent.Executors;

import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.TkBleIoConnectionAdapter;
import net.dalsalix.mc.ble.TkBleTransport;
import net.dalsalix.mc.ble.TkBtStream;
import net.dalsalix.mc.concurrent.AsyncDeStresser;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class BleLockCommunicatorImpl implements BleLockCommunicator {

    private static final String TAG = BleLockCommunicatorImpl.class.getSimpleName();

    /**
     * Public and mutable; getLockTransport reads it each time it builds a transport, so a change
     * affects only later commands.
     */
    public static boolean DEBUG = false;

    /**
     * Fragments written into bits 32 to 47 of the service UUID's high half: P2C gives the receive
     * characteristic and C2P the transmit one.
     */
    private static final int CHARACTERISTIC_IDFRAGMENT_P2C = 2;
    private static final int CHARACTERISTIC_IDFRAGMENT_C2P = 3;
    /**
     * Grace period after cancellation before the transport is force-closed, if no close has
     * started by then.
     */
    private static final int CANCELLATION_TIMEOUT_MS = 5000;

    /**
     * Minimum time between successive commands to the same lock.
     */
    private static final int MIN_COMMAND_SEPARATION_TIME_MS = 250;

    private final ServerClock serverClock;

    private final BleLockManagerHelper helper;

    /**
     * A single thread, so all transport work moved here by getLockTransport runs in order on one
     * thread.
     */
    private final AsyncScheduler bleScheduler = AsyncSchedulers.fromExecutor(Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tapkey BLE");
        t.setPriority(Thread.MAX_PRIORITY);

        return t;
    }));

    private final String serviceUUID;
    private final String txCharacterisiticUuid;
    private final String rxCharacterisiticUuid;

    /**
     * Keyed by Bluetooth address, with entries ageing out after MIN_COMMAND_SEPARATION_TIME_MS;
     * executeCommandAsync reuses an unexpired entry, so successive commands to one lock share its
     * call separator.
     */
    private final ExpiringMap<String, BleLockState> lockStatesByAddress;

    public BleLockCommunicatorImpl(ServerClock serverClock, BleLockManagerHelper helper, String serviceUUID) {

        this.serverClock = serverClock;
        this.helper = helper;
        this.serviceUUID = serviceUUID;

        // Value1 holds groups 1-3, the upper 64 bits, and value2 groups 4-5; toUUIDString takes
        // them in that same order, keeping the service UUID layout.
        Tuple<Long, Long> highLow = getBitsFromUUIDString(serviceUUID);
        long high = highLow.getValue1();
        long low = highLow.getValue2();
        // Clear the 16 bits that carry the characteristic id fragment.
        high &= ~0xFFFF00000000L;

        // Bits 32 to 47 are the last four hex digits of the first UUID group. So for a service
        // UUID starting 12340001, the transmit id starts 12340003 and the receive id 12340002,
        // with every other digit unchanged.
        txCharacterisiticUuid = toUUIDString(high | ((long) CHARACTERISTIC_IDFRAGMENT_C2P << 32), low);
        rxCharacterisiticUuid = toUUIDString(high | ((long) CHARACTERISTIC_IDFRAGMENT_P2C << 32), low);

        lockStatesByAddress = new ExpiringMap<>(MIN_COMMAND_SEPARATION_TIME_MS);
    }

    /**
     * Wraps a transport that is already connected. connectAsync only sets a flag, and closeAsync
     * clears it without touching inner, so a close through this wrapper leaves inner open for
     * executeCommandAsync's final step. A second connect before a close fails, and so do transmit
     * and receive while not connected.
     */
    private static AsyncDataConnection applyNoneClosing(AsyncDataConnection inner) {

        return new AsyncDataConnection() {

            private boolean connected = false;

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                if (connected) {
                    return Async.PromiseFromException(new IOException("Already connected."));
                }

                connected = true;

                return Async.first();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken) {
                if (!connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }
                return inner.transmitAsync(data, cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                if (!connected) {
                    return Async.PromiseFromException(new IOException("Not connected."));
                }
                return inner.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> closeAsync() {
                // Only pretends to close; the underlying connection is left open.
                connected = false;
                return Async.first();
            }
        };
    }

    /**
     * Zero-pads the low digits*4 bits of val to exactly that many hex characters by setting a
     * marker bit above them and dropping its leading 1. E.g. digits(0x2a, 4) gives 0x1002a, then
     * "1002a", then "002a". Holds for digits up to 15; callers pass at most 12.
     */
    private static String digits(long val, int digits) {
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    public static void enableDebugLogging(boolean debugEnable) {
        DEBUG = debugEnable;
    }

    /**
     * Prefixes each of the five dash-separated groups with 0x for Long.decode. Groups 1 to 3 are
     * packed as 32, 16 and 16 bits into high, and groups 4 and 5 as 16 and 48 bits into low. Any
     * group count other than five throws IllegalArgumentException, and a non-hex group throws
     * NumberFormatException.
     */
    private static Tuple<Long, Long> getBitsFromUUIDString(String uuid) {

        String[] uuidParts = uuid.split("-");
        if (uuidParts.length != 5) {
            throw new IllegalArgumentException("Invalid UUID string: " + uuid);
        }

        for (int nIndex = 0; nIndex < 5; ++nIndex){
            uuidParts[nIndex] = "0x" + uuidParts[nIndex];
        }

        long part1 = Long.decode(uuidParts[0]);
        long part2 = Long.decode(uuidParts[1]);
        long part3 = Long.decode(uuidParts[2]);

        long part4 = Long.decode(uuidParts[3]);
        long part5 = Long.decode(uuidParts[4]);

        long high = (part1 << 16) | part2;
        high = (high << 16) | part3;

        long low = (part4 << 48) | part5;

        return new Tuple<>(high, low);
    }

    /**
     * Inverse of getBitsFromUUIDString: each shift picks out a group and digits masks and pads it,
     * so sign bits from the arithmetic shifts never reach the output.
     */
    static private String toUUIDString(long high, long low) {
        return digits(high >> 32, 8) + "-" + digits(high >> 16, 4) + "-" + digits(high, 4) + "-" +
                digits(low >> 48, 4) + "-" + digits(low, 12);
    }

    /**
     * Stacks the device adapter, TkBleTransport and TkBtStream, then moves their work onto
     * bleScheduler; the only null result is for a null device.
     */
    private AsyncDataConnection getLockTransport(GenericAsyncBluetoothDevice btDevice) {
        if (btDevice == null) {
            return null;
        }

        TkBleIoConnectionAdapter connectionAdapter = new TkBleIoConnectionAdapter(btDevice, serviceUUID, txCharacterisiticUuid, rxCharacterisiticUuid);

        TkBleTransport transport = new TkBleTransport(connectionAdapter, 34);
        TkBtStream connection = new TkBtStream(transport);

        AsyncDataConnection ret = ConnectionUtils.switchScheduler(bleScheduler, connection);

        if (DEBUG) {
            ret = ConnectionUtils.applyLogging(ret);
        }

        return ret;
    }

    @Override
    public <TOut> Promise<TOut> executeCommandAsync(String bluetoothAddress, String expectedPublicStateId, Func1<TlcpConnection, Promise<TOut>, RuntimeException> command, CancellationToken ct) {

        if (bluetoothAddress == null || bluetoothAddress.equals("")) {
            return Async.PromiseFromException(new IllegalStateException("bluetoothAddress is required"));
        }

        GenericAsyncBluetoothDevice btDevice = helper.getGenericAsyncBluetoothDeviceByAddress(bluetoothAddress);

        AsyncDataConnection lockTransport = getLockTransport(btDevice);
        // getLockTransport yields null when the helper finds no device. That case is thrown, while
        // a blank address comes back as a failed promise, so callers must handle both.
        if (lockTransport == null) {
            throw new IllegalStateException("lock not found");
        }

        // Reuses the unexpired state for this address; put runs in either case, so a newly made
        // state gets stored.
        BleLockState clientState = lockStatesByAddress.get(bluetoothAddress);
        if (clientState == null) {
            AsyncDeStresser callSeparator = new AsyncDeStresser(MIN_COMMAND_SEPARATION_TIME_MS, 0);
            clientState = new BleLockState(callSeparator);
        }
        lockStatesByAddress.put(bluetoothAddress, clientState);

        Holder<Long> startTimestamp = new Holder<>(0L);
        Holder<Promise<Void>> closeFuture = new Holder<>();

        // Each run passes through this lock's call separator with ct, and everything inside, from
        // connecting to closing, belongs to that one run.
        return clientState.getCallSeparator().runAsync(() -> {
            return Async.firstAsync(() -> {
                // Marks this address's entry for the run; the final step calls unfixItem on every
                // path that reaches it.
                lockStatesByAddress.fixItem(bluetoothAddress);

                // We expect to see at most four connection attempts.
                final int MAX_CONNECTION_ATTEMPTS = 4;
                final Holder<Integer> retryDelay = new Holder<>(MIN_COMMAND_SEPARATION_TIME_MS);

                // Each attempt sets retryDelay to null on success or doubles it on failure. The
                // last stage then breaks on null, or waits retryDelay and continues. From 250 ms,
                // failures wait 500, 1000 and 2000 ms, and the attempt numbered
                // MAX_CONNECTION_ATTEMPTS - 1 rethrows instead of retrying.
                return Async.forAsync(MAX_CONNECTION_ATTEMPTS, (attemptNumber) -> {
                    return Async.firstAsync(() -> lockTransport.connectAsync(ct))
                            .continueOnUi(r -> {
                                Log.d(TAG, "connection succeeded on attempt " + attemptNumber);
                                retryDelay.value = null;
                                return null; // Short-circuit out of further attempts.
                            })
                            .catchOnUi(ex -> {
                                // A cancellation is rethrown at once, skipping any further attempt
                                // or delay.
                                if (ct.isCancellationRequested()) {
                                    throw sneakyThrow(ex);
                                }

                                if (attemptNumber >= MAX_CONNECTION_ATTEMPTS - 1) {
                                    Log.i(TAG, "failed to establish BLE connection - giving up");
                                    throw sneakyThrow(ex);
                                }

                                Log.i(TAG, "failed to establish BLE connection - retrying");

                                // Exponential back-off between attempts.
                                retryDelay.value = retryDelay.value * 2;
                                return null;
                            })
                            .continueAsyncOnUi(r -> {
                                if (retryDelay.value == null) {
                                    return Async.PromiseFromResult(LoopResult.Break);
                                } else {
                                    return Async.delayAsync(retryDelay.value, ct).asConst(LoopResult.Continue);
                                }
                            });
                });
            })

                    .continueOnUi(r -> {
                        // Record the start timestamp so that we can measure the exact time from here on.
                        startTimestamp.value = System.currentTimeMillis();
                        return null;
                    })

                    .continueAsyncOnUi(cc -> {
                        // Perform all of the processing.
                        CancellationTokenRegistration registration = ct.register(() -> {
                            // On cancellation, waits CANCELLATION_TIMEOUT_MS and closes only if no
                            // close has started. closeFuture is shared with the final step, so
                            // that step reuses this close instead of issuing another.
                            AsyncSchedulers.current().postDelayed(() -> {
                                if (closeFuture.value == null) {
                                    Log.i(TAG, "Cancellation timed out, so we force close the BLE connection.");

                                    closeFuture.value = lockTransport.closeAsync();
                                }
                            }, CANCELLATION_TIMEOUT_MS);
                        });

                        return Async.firstAsync(() -> {
                            // An empty frame goes out first, and the reply read next is treated as
                            // the lock's hello message.
                            return lockTransport.transmitAsync(new byte[0], ct);
                        })

                                .continueAsyncOnUi(r -> {
                                    return lockTransport.receiveAsync(ct);
                                })

                                .continueAsyncOnUi(receivedBytes -> {

                                    // The TLCP layer sees only the wrapper over the connected
                                    // transport, so closing the real transport stays with the
                                    // final step.
                                    AsyncDataConnection noneClosingTransport = applyNoneClosing(lockTransport);
                                    TlcpMessageConnection messageClient = ConnectionUtils.asTlcpMessageConnection(noneClosingTransport, 598);
                                    TlcpConnection tlcpConnection = new TlcpConnection(serverClock, messageClient, TransportChannel.BLE);

                                    tlcpConnection.processHelloMessage(receivedBytes);

                                    // Ensure we are still connected to the expected lock state.
                                    if (expectedPublicStateId != null) {
                                        byte[] actualPublicStateId = tlcpConnection.getSession().getPublicState().getId();
                                        String encodedPublicStateId = Base64.encodeToString(actualPublicStateId, Base64.NO_WRAP);
                                        // A mismatch fails without running the command. The
                                        // expected id must equal the Base64 NO_WRAP form, standard
                                        // alphabet with padding.
                                        if (!expectedPublicStateId.equals(encodedPublicStateId)) {
                                            return Async.PromiseFromException(new IllegalStateException("Unexpected lock " + encodedPublicStateId + "."));
                                        }
                                    }

                                    return command.invoke(tlcpConnection);
                                })
                                .finallyOnUi(() -> {
                                    // Drops the cancellation callback once the command settles,
                                    // whether it succeeded or failed.
                                    registration.close();
                                });
                    })
                    .finallyAsyncOnUi(() -> {
                        lockStatesByAddress.unfixItem(bluetoothAddress);

                        long duration = System.currentTimeMillis() - startTimestamp.value;

                        Log.d(TAG, "BLE communication sequence w/o connect took " + (duration / 1000.0) + " ms.");

                        // Closes the real transport unless the cancellation timer already did, and
                        // hands that close promise back to finallyAsyncOnUi.
                        if (closeFuture.value == null) {
                            closeFuture.value = lockTransport.closeAsync();
                        }

                        return closeFuture.value;
                    });
        }, ct);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions pass out of
        // lambdas undeclared. The return type lets callers write throw so the compiler sees the
        // branch end; nothing is ever returned.
        throw (T) thrown;
    }

    /**
     * Per-address entry in lockStatesByAddress; keeping the separator here lets commands to one
     * lock reuse it while the entry lives.
     */
    private static class BleLockState {
        // Prevents sending back-to-back communications.
        private final AsyncDeStresser callSeparator;

        public BleLockState(AsyncDeStresser callSeparator) {
            this.callSeparator = callSeparator;
        }

        public AsyncDeStresser getCallSeparator() {
            return callSeparator;
        }
    }
}
