/*
 * A request-response connection with connect, exchange and close steps, each returning a promise.
 * transceiveAsync completes with the reply to the bytes it sent.
 */
package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A connection on which each request gets one response, asynchronously.
 */
public interface AsyncClientServerDataConnection {
    Promise<Void> connectAsync(CancellationToken ct);

    Promise<Void> closeAsync();

    Promise<byte[]> transceiveAsync(byte[] data, CancellationToken ct);
}
