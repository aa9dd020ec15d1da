package com.zallevo.mobile.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

/**
 * Runs commands on a lock over Bluetooth LE.
 */
public interface BleLockCommunicator {

    /**
     * Connects to the lock at the address, reads its hello and runs the command on the
     * connection.
     *
     * @param expectedPublicStateId the lock's public state id in Base64, or null to take any lock.
     */
    <TOut> Promise<TOut> executeCommandAsync(String bluetoothAddress, String expectedPublicStateId,
                                             Func1<TlcpConnection, Promise<TOut>, RuntimeException> command,
                                             CancellationToken cancellationToken);
}
