/*
 * Immutable description of one custom command: its type, numeric id, whether it needs extra data,
 * a symbol and a default title. ResponseCodec builds a list of these when decoding a
 * custom-commands descriptor response, one for each list element read by CustomCommandCodec.
 */
package net.dalsalix.mc.tlcp.model;

public class CustomCommandDescriptor {

    /**
     * Creates a new instance of {@link CustomCommandDescriptor}.
     */
    public CustomCommandDescriptor(
            CustomCommandType customCommandType,
            int customCommandId,
            boolean requiresExtraData,
            String commandSymbol,
            String defaultCommandTitle) {
        this.customCommandType = customCommandType;
        this.customCommandId = customCommandId;
        this.requiresExtraData = requiresExtraData;
        this.commandSymbol = commandSymbol;
        this.defaultCommandTitle = defaultCommandTitle;
    }

    public String getCommandSymbol() {
        return commandSymbol;
    }

    public int getCustomCommandId() {
        return customCommandId;
    }

    public CustomCommandType getCustomCommandType() {
        return customCommandType;
    }

    public String getDefaultCommandTitle() {
        return defaultCommandTitle;
    }

    /**
     * Reports whether the command expects a data payload; this class only stores the flag and does
     * not enforce it.
     */
    public boolean isRequiresExtraData() {
        return requiresExtraData;
    }

    public enum CustomCommandType {
        /** Custom command execution is only permitted while in owner mode.*/
        OwnerMode,
        /** Custom command that runs without authentication. */
        Unauthenticated;
    }

    private final CustomCommandType customCommandType;
    private final int customCommandId;
    private final boolean requiresExtraData;
    private final String commandSymbol;
    private final String defaultCommandTitle;
}
