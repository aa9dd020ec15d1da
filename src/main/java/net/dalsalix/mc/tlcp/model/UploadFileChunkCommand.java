/*
 * Command that carries one chunk of file bytes; it passes false to Command, so it never requires
 * admin mode.
 */
package net.dalsalix.mc.tlcp.model;

public class UploadFileChunkCommand extends Command {
    /**
     * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.UploadFileChunkCommand}.
     */
    public UploadFileChunkCommand(byte[] callerData, byte[] chunk) {
        super(false, callerData);

        this.chunk = chunk;
    }

    public byte[] getChunk() {
        return chunk;
    }

    private final byte[] chunk;
}
