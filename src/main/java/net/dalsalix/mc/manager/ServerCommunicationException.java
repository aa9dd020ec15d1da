/*
 * An unchecked exception that only wraps a cause and has no message of its own.
 */
package net.dalsalix.mc.manager;

/**
 * The server could not be reached or did not answer.
 */
public class ServerCommunicationException extends RuntimeException {

    public ServerCommunicationException(Throwable cause) {
        super(cause);
    }
}
