/*
 * Carries the lock time that a set-time command asks for, and passes the caller's data unchanged
 * to Command.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Never marked as requiring admin mode.
 */
public class SetTimeCommand extends Command {

    private final TkDateTime newDateTime;

    public SetTimeCommand(byte[] callerData, TkDateTime newDateTime) {
        super(false, callerData);
        this.newDateTime = newDateTime;
    }

    public TkDateTime getNewDateTime() {
        return newDateTime;
    }
}
