package net.dalsalix.mc.tlcp.model;

/**
 * Marked as requiring admin mode, unlike ChangeAdminModeCommand.
 */
public class DeactivateAdminModeCommand extends Command {
    /**
     * Creates a new instance of {@link DeactivateAdminModeCommand}.
     */
    public DeactivateAdminModeCommand(byte[] callerData) {
        super(true, callerData);
    }
}
