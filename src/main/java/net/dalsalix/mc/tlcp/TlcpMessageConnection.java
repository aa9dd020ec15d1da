package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.nfc.AsyncDataConnection;

/**
 * A data connection that carries whole lock protocol messages.
 */
public interface TlcpMessageConnection extends AsyncDataConnection {
    /**
     * The largest message that the connection carries.
     */
    int getMaxSize();
}
