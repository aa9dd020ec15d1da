/*
 * Frame-level link: connect, transmit frames, watch received data and loss, then close.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * A link that carries frames of at most getMaxFrameSize() bytes and reports what arrives.
 */
public interface AsyncIoConnection {

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<Void> closeAsync();

    /**
     * Callers split longer data themselves; data beyond getMaxFrameSize() must not be passed in
     * one call.
     */
    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    int getMaxFrameSize();

    Observable<Void> getOnConnectionLost();

    Observable<byte[]> getOnDataReceived();
}
