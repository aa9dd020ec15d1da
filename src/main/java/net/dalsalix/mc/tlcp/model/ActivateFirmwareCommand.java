/*
 * Command that carries a file descriptor byte array and passes false to Command, so it never
 * requires admin mode.
 */
package net.dalsalix.mc.tlcp.model;

public class ActivateFirmwareCommand extends Command {
    /**
     * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand}.
     */
    public ActivateFirmwareCommand(byte[] callerData, byte[] fileDescriptor) {
        super(false, callerData);

        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }

    private final byte[] fileDescriptor;
}
