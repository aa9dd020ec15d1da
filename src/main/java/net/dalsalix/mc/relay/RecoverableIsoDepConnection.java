package net.dalsalix.mc.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * IsoDepConnection whose underlying tag connection can be swapped while the caller stays
 * connected. transceive blocks until a connection is supplied and retries once after an I/O error.
 */
public class RecoverableIsoDepConnection implements IsoDepConnection
{
    private static final String LOG_TAG = "RecoverableIsoDepConnection";
    private final Object syncObj;
    @Nullable
    private IsoDepConnection innerConnection;
    @Nullable
    private Integer timeoutMilliseconds;
    private final byte[] uid;
    /**
     * Whether the caller has called connect and not yet close.
     */
    private boolean outerConnected;
    /**
     * Whether innerConnection has already been connected by this class. A fresh replacement stays
     * false until the next transceive.
     */
    private boolean innerConnected;
    /**
     * Only ever set, never cleared. After close, every transceive fails.
     */
    private boolean closed;

    public RecoverableIsoDepConnection(@NonNull byte[] uid)
    {
        syncObj = new Object();
        this.uid = uid;
        this.outerConnected = false;
        this.innerConnected = false;
    }

    @Override
    public void close() throws IOException
    {
        IsoDepConnection connectionToClose = null;

        synchronized (syncObj) {
            if (!outerConnected) {
                // Not connected, nothing to close.
                return;
            }

            if (innerConnected) {
                // Only a connection this class has connected gets closed. An unused replacement is
                // dropped without closing it.
                connectionToClose = innerConnection;
            }

            innerConnection = null;
            innerConnected = false;
            outerConnected = false;
            closed = true;

            // Wakes transceive calls waiting for a connection, so they see closed and throw.
            syncObj.notifyAll();

            if (connectionToClose != null) {
                connectionToClose.close();
            }
        }
    }

    @Override
    public void connect()
    {
        synchronized (syncObj) {
            // A second connect without close throws. Connect after close succeeds, but transceive
            // still fails because closed stays set.
            if (outerConnected) {
                throw new IllegalStateException();
            }

            outerConnected = true;
        }
    }

    @NonNull
    @Override
    public String describe()
    {
        IsoDepConnection connection = innerConnection;
        return "recoverable->" + (connection == null ? "<none>" : connection.describe());
    }

    @Override
    public int getTimeout()
    {
        synchronized (syncObj) {
            if (timeoutMilliseconds != null) {
                return timeoutMilliseconds;
            }
        }

        // Used when setTimeout was never called. The inner connection is not asked.
        return 125;
    }

    @NonNull
    public byte[] getUid()
    {
        return uid;
    }

    public boolean hasConnection()
    {
        return innerConnection != null;
    }

    /**
     * The uid must match the one given at construction. The old connection is closed outside the
     * lock, and only if it had been connected. A close failure surfaces as RuntimeException.
     */
    public void replaceConnection(@NonNull byte[] uid,
                                  @NonNull IsoDepConnection replacement)
    {
        if (uid == null || replacement == null) {
            throw new IllegalArgumentException();
        }

        if (!Arrays.equals(this.uid, uid)) {
            throw new IllegalArgumentException();
        }

        Log.i(LOG_TAG, "Replacing connection.");

        IsoDepConnection connectionToClose = null;

        synchronized (syncObj) {
            if (innerConnected) {
                connectionToClose = innerConnection;
            }

            innerConnection = replacement;
            // Makes the next transceive connect the replacement and reapply the stored timeout.
            innerConnected = false;

            // Releases transceive calls blocked waiting for a connection.
            syncObj.notifyAll();
        }

        if (connectionToClose != null) {
            try {
                connectionToClose.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void setTimeout(int milliseconds)
    {
        synchronized (syncObj) {
            // Stored so that connections supplied later receive it when they are connected.
            timeoutMilliseconds = milliseconds;

            if (innerConnection != null) {
                innerConnection.setTimeout(milliseconds);
            }
        }
    }

    @NonNull
    @Override
    public byte[] transceive(@NonNull byte[] bytes) throws IOException
    {
        boolean isNewConnection;
        IsoDepConnection currentConnection;
        Integer currentTimeoutMilliseconds;

        synchronized (syncObj) {
            if (!outerConnected) {
                throw new IllegalStateException();
            }

            // Wait until a connection is available or this connection gets closed.
            while (innerConnection == null && !closed) {
                try {
                    // Waits with no time limit; only replaceConnection or close wakes it.
                    // Interruption becomes a RuntimeException.
                    syncObj.wait();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

            if (closed) {
                throw new IOException("Connection closed.");
            }

            isNewConnection = !innerConnected;
            currentConnection = innerConnection;
            currentTimeoutMilliseconds = timeoutMilliseconds;
            // Set before connect actually runs, so a concurrent transceive does not connect the
            // same connection again.
            innerConnected = true;
        }

        try {
            // Connecting happens outside the lock, so slow tag I/O does not block
            // replaceConnection or close.
            if (isNewConnection) {
                currentConnection.connect();
                if (currentTimeoutMilliseconds != null) {
                    currentConnection.setTimeout(currentTimeoutMilliseconds);
                }
            }

            return currentConnection.transceive(bytes);
        } catch (IOException ex) {
            Log.i(LOG_TAG, "Transceive error: " + ex.getMessage());
            Log.d(LOG_TAG, "Transceive error.", ex);

            // Single retry: reconnect the same connection and send the same bytes again.
            try {
                currentConnection.close();
                currentConnection.connect();
                if (currentTimeoutMilliseconds != null) {
                    currentConnection.setTimeout(currentTimeoutMilliseconds);
                }

                return currentConnection.transceive(bytes);
            } catch (Exception reconnectionException) {
                Log.i(LOG_TAG, "Couldn't reestablish connection.", reconnectionException);

                try {
                    currentConnection.close();
                } catch (Exception inner) {
                    Log.w(LOG_TAG, "Couldn't close connection.", inner);
                }

                synchronized (syncObj) {
                    // Cleared only if no replacement arrived meanwhile. The next transceive then
                    // waits for a new connection.
                    if (innerConnection == currentConnection) {
                        innerConnection = null;
                        innerConnected = false;
                    }
                }

                // Bubbling up the original exception.
                throw new TagTemporarilyLostException(ex);
            }
        }
    }
}
