/*
 * Base for commands that run a custom command, holding a manufacturer id, a custom command id and
 * a data payload. Unlike the commands with a fixed flag, it lets each subclass pass its own
 * admin-mode requirement to Command.
 */
package net.dalsalix.mc.tlcp.model;

public abstract class AbstractExecuteCustomCommandCommand extends Command {
    /**
     * Creates a new instance of {@link AbstractExecuteCustomCommandCommand}.
     */
    public AbstractExecuteCustomCommandCommand(
            boolean requiresAdminMode,
            byte[] callerData,
            int manufacturerId,
            int customCommandId,
            byte[] data) {
        super(requiresAdminMode, callerData);

        this.manufacturerId = manufacturerId;
        this.customCommandId = customCommandId;
        this.data = data;
    }

    public int getCustomCommandId() {
        return customCommandId;
    }

    public byte[] getData() {
        return data;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    private final int manufacturerId;
    private final int customCommandId;
    private final byte[] data;
}
