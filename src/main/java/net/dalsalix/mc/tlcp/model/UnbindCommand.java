package net.dalsalix.mc.tlcp.model;

/**
 * Marked as requiring admin mode.
 */
public class UnbindCommand extends Command {
    /**
     * Creates a new instance of {@link UnbindCommand}.
     */
    public UnbindCommand(byte[] callerData) {
        super(true, callerData);
    }
}
