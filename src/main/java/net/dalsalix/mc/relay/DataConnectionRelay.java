/*
 * relayAsync works over a data connection that the caller already holds. relayRecoverableAsync is
 * given only a tag uid and returns an NfcRelay through which a new tag can be handed in. Both
 * report progress through onProgress and resolve to a string.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Lets a server talk to a lock: the server's requests, received over a web socket, are carried out
 * on a data connection to the lock and answered with its responses until the server sends the
 * result.
 */
public interface DataConnectionRelay {
    /**
     * The timeout is boxed, so callers may pass null.
     */
    Promise<String> relayAsync(
            HttpRequestInterceptor requestInterceptor,
            AsyncDataConnection dataConnection,
            String endpoint,
            Integer timeout,
            Action1<Float, RuntimeException> onProgress,
            CancellationToken ct);

    /**
     * Relays to an NFC tag with the given uid that may be lost and handed in again through the
     * returned relay's tag consumer.
     */
    NfcRelay<String> relayRecoverableAsync(
            HttpRequestInterceptor requestInterceptor,
            byte[] uid,
            String endpoint,
            Action1<Float, RuntimeException> onProgress,
            CancellationToken ct);
}
