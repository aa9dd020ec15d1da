package net.dalsalix.mc.tlcp.model;

/**
 * The admin mode requirement is a boxed Boolean, so it is null when null is passed in; the
 * subclasses shown always pass true or false.
 */
public class Command extends Entity {
    /** Indicates whether or not this command requires the 'Admin Mode' to
     * be activated for it to be executed successfully. */
    public Boolean getRequiresAdminMode() {
        return requiresAdminMode;
    }

    /** Gets the caller data passed along with this command. */
    public byte[] getCallerData() {
        // Returns the stored array itself, so changes to it are visible to this command.
        return callerData;
    }

    /**
     * Creates a new instance of {@link Command}.
     */
    public Command(
            Boolean requiresAdminMode,
            byte[] callerData) {
        this.requiresAdminMode = requiresAdminMode;
        this.callerData = callerData;
    }

    private final Boolean requiresAdminMode;
    private final byte[] callerData;
}
