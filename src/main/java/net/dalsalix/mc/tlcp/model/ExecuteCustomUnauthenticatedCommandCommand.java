package net.dalsalix.mc.tlcp.model;

/**
 * A custom command that runs without authentication.
 */
public class ExecuteCustomUnauthenticatedCommandCommand extends AbstractExecuteCustomCommandCommand {
    /**
     * Sets the base's first argument to false; the remaining arguments pass through unchanged, as
     * for the owner-mode variant.
     */
    public ExecuteCustomUnauthenticatedCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(false, callerData, manufacturerId, customCommandId, data);
    }
}
