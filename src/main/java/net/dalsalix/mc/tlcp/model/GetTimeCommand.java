package net.dalsalix.mc.tlcp.model;

/**
 * Never marked as requiring admin mode.
 */
public class GetTimeCommand extends Command {
    /**
     * Hands only the caller data to the Command base.
     */
    public GetTimeCommand(byte[] callerData) {
        super(false, callerData);
    }
}
