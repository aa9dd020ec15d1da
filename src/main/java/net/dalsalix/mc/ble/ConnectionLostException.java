/*
 * An IOException marking that a link dropped; the message is optional.
 */
package net.dalsalix.mc.ble;

import java.io.IOException;

public class ConnectionLostException extends IOException {

    public ConnectionLostException() {
    }

    public ConnectionLostException(String message) {
        super(message);
    }
}
