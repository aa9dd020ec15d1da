/*
 * Sending and receiving are separate calls, so a received message is not tied to any one transmit.
 * Like connect and close, both return promises and accept a cancellation token, except close.
 */
package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * A connection that carries messages both ways, asynchronously.
 */
public interface AsyncDataConnection {
    Promise<Void> connectAsync(CancellationToken ct);

    Promise<Void> closeAsync();

    Promise<Void> transmitAsync(byte[] data, CancellationToken ct);

    Promise<byte[]> receiveAsync(CancellationToken ct);
}
