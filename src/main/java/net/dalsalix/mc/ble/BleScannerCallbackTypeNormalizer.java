/*
 * Adapts a scanner that may report a device only on first and last match into one that keeps
 * reporting it. Each scan call has its own map from device address to the cancellation source of
 * that device's repeat loop. A first-match result starts or restarts the loop, and device loss or
 * closing the returned registration cancels it. All-match results pass straight through.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a {@link BleScanner} and turns
 * {@link BleScanner.CallbackType#FirstAndLastMatch} results into
 * {@link BleScanner.CallbackType#AllMatches} results that are delivered
 * repeatedly at a fixed interval until the device is lost.
 */
public class BleScannerCallbackTypeNormalizer implements BleScanner
{
    private final BleScanner inner;

    /**
     * Delay between repeated deliveries; a device found at time zero is reported again about every
     * 1000 ms until it is lost.
     */
    private final int callbackIntervalMs = 1000;

    public BleScannerCallbackTypeNormalizer(final BleScanner inner)
    {
        this.inner = inner;
    }

    @Override
    public ObserverRegistration scan(final BleScanner.ScanResultCallback callback)
    {
        // Per-scan state holding at most one running loop per address.
        final Map<String, CancellationTokenSource> pendingResults = new HashMap<>();

        final ObserverRegistration scanRegistration = inner.scan(new ScanResultCallback()
        {
            @Override
            public void onScanResult(GenericScanResult scanResult, CallbackType callbackType)
            {
                switch (callbackType)
                {
                    case AllMatches:
                        callback.onScanResult(scanResult, callbackType);
                        break;

                    case FirstAndLastMatch:
                        // Replace any running observation of this device and re-deliver
                        // the result periodically until the device is lost.
                        CancellationTokenSource cts = pendingResults.remove(scanResult.getAddress());
                        // Cancelling the old loop first means a second first-match for one address
                        // replaces its loop rather than adding one, and the new loop repeats the
                        // newer scanResult.
                        if (cts != null)
                        {
                            cts.requestCancellation();
                        }

                        cts = observeDevice(scanResult);
                        if (cts != null)
                        {
                            pendingResults.put(scanResult.getAddress(), cts);
                        }
                        break;

                    // Any other callback type is dropped.
                    default:
                        break;
                }
            }

            // Stops the repeat loop for that address; the event is not forwarded to the wrapped
            // callback.
            @Override
            public void onDeviceLost(String deviceAddress)
            {
                CancellationTokenSource cts = pendingResults.remove(deviceAddress);
                if (cts != null)
                {
                    cts.requestCancellation();
                }
            }

            // Starts a loop that calls scanOnce until it yields Break. The loop's promise is
            // concluded and not kept, so the returned source is the only handle that stops it.
            private CancellationTokenSource observeDevice(final GenericScanResult scanResult)
            {
                final CancellationTokenSource cts = new CancellationTokenSource();

                Async.loopAsync(() -> {
                    return Async.firstAsync(() -> scanOnce(cts, callback, scanResult));
                }).conclude();

                return cts;
            }

            // A single loop step: if not cancelled, it delivers the result as AllMatches and waits
            // callbackIntervalMs. Cancelling during the wait makes the delay fail, which maps to
            // Break, so no further delivery happens; any other failure of the delay also ends the
            // loop.
            private Promise<LoopResult> scanOnce(
                final CancellationTokenSource cts,
                final BleScanner.ScanResultCallback callback, final GenericScanResult scanResult)
            {
                if (!cts.getToken().isCancellationRequested())
                {
                    callback.onScanResult(scanResult, BleScanner.CallbackType.AllMatches);

                    return
                        Async.delayAsync(callbackIntervalMs, cts.getToken())
                            .asConst(LoopResult.Continue)
                            .catchOnUi(ex -> LoopResult.Break);
                }
                else
                {
                    return Async.PromiseFromResult(LoopResult.Break);
                }
            }
        });

        // Closes the inner scan first so no new result can add an entry, then cancels every
        // running loop and empties the map.
        return () ->
        {
            scanRegistration.close();

            for (CancellationTokenSource cts : pendingResults.values())
            {
                cts.requestCancellation();
            }

            pendingResults.clear();
        };
    }
}
