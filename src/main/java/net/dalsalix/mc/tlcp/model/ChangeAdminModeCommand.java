/*
 * Command that holds a change type and a target admin mode as plain ints. It passes false to
 * Command, so it never requires admin mode itself.
 */
package net.dalsalix.mc.tlcp.model;

public class ChangeAdminModeCommand extends Command {
    /**
     * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand}.
     */
    public ChangeAdminModeCommand(byte[] callerData, int type, int adminMode) {
        super(false, callerData);

        this.type = type;
        this.adminMode = adminMode;
    }

    public int getAdminMode() {
        return adminMode;
    }

    public int getType() {
        return type;
    }

    /**
     * Values 0 to 3 for the type argument; the constructor does not check its input against them,
     * so any int is stored.
     */
    public static class Type {
        public static final int None = 0;
        public static final int Activate = 1;
        public static final int Deactivate = 2;
        public static final int Toggle = 3;
    }

    private final int type;
    private final int adminMode;
}
