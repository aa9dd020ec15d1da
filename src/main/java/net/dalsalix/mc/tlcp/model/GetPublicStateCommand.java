package net.dalsalix.mc.tlcp.model;

/**
 * Never marked as requiring admin mode.
 */
public class GetPublicStateCommand extends Command {
    /**
     * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.GetPublicStateCommand}.
     */
    public GetPublicStateCommand(byte[] callerData) {
        super(false, callerData);
    }
}
