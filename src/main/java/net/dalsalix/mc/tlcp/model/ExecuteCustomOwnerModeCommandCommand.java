package net.dalsalix.mc.tlcp.model;

/**
 * A custom command that runs only in owner (admin) mode.
 */
public class ExecuteCustomOwnerModeCommandCommand extends AbstractExecuteCustomCommandCommand {
    /**
     * Sets the base's first argument to true; the remaining arguments pass through unchanged.
     */
    public ExecuteCustomOwnerModeCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        super(true, callerData, manufacturerId, customCommandId, data);
    }
}
