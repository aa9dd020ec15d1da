/*
 * Turns a descriptor into an immutable command value. The constructor maps the descriptor's type
 * onto the local two-value enum and copies the id, the extra-data flag, the symbol and the title
 * once.
 */
package net.dalsalix.mc.model;

import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;

public class CustomCommand {
    public CustomCommand(CustomCommandDescriptor descriptor) {
        // Any descriptor type other than Unauthenticated or OwnerMode throws
        // IllegalStateException, so a new descriptor type needs a case here or construction fails.
        // A null type throws NullPointerException at the switch.
        switch (descriptor.getCustomCommandType()){
            case Unauthenticated: customCommandType = CustomCommandType.Unauthenticated; break;
            case OwnerMode: customCommandType = CustomCommandType.OwnerMode; break;
            default: throw new IllegalStateException("Unexpected value: " + descriptor.getCustomCommandType());
        }
        customCommandId = descriptor.getCustomCommandId();
        requiresExtraData = descriptor.isRequiresExtraData();
        commandSymbol = descriptor.getCommandSymbol();
        defaultCommandTitle = descriptor.getDefaultCommandTitle();
    }

    public enum CustomCommandType {
        OwnerMode,
        Unauthenticated
    }

    /**
     * All fields are final and set only in the constructor.
     */
    private final CustomCommandType customCommandType;
    private final int customCommandId;
    private final boolean requiresExtraData;
    private final String commandSymbol;
    private final String defaultCommandTitle;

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

    public boolean isRequiresExtraData() {
        return requiresExtraData;
    }
}
