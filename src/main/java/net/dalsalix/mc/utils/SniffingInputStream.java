/*
 * Passes reads through to an inner stream and writes each returned byte to a sink, so the sink
 * ends with an exact copy of what was consumed.
 */
package net.dalsalix.mc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the inner stream into a sink.
 */
public class SniffingInputStream extends InputStream {
    private final InputStream in;
    private final OutputStream copySink;
    private final boolean leaveOpen;

    /**
     * @param leaveOpen whether closing this stream leaves the inner stream open.
     */
    public SniffingInputStream(InputStream in, OutputStream copySink, boolean leaveOpen) {
        this.in = in;
        this.copySink = copySink;
        this.leaveOpen = leaveOpen;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // A result of -1 marks the end and is not copied.
        if (b >= 0) {
            copySink.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            // Only the n bytes actually read are copied, starting at off.
            copySink.write(b, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        // The sink is never closed here; its owner must close it.
        if (!leaveOpen) {
            in.close();
        }
    }
}
