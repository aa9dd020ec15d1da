/*
 * A checked exception carrying the user a command failed for together with the overall and the
 * per-user result code, all three fixed at construction. The constructor checks none of them, so
 * any may be null, and it passes no message or cause to Exception, so getMessage and getCause
 * yield null.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.model.CommandResult;

import net.dalsalix.mc.model.InternalUser;

/**
 * A command could not be run for a user; carries the codes to report.
 */
public class CommandExecutionException extends Exception {
    private final InternalUser user;
    private final CommandResult.CommandResultCode commandResultCode;
    private final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode;

    public CommandExecutionException(InternalUser user, CommandResult.CommandResultCode commandResultCode,
                                     CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode) {
        this.user = user;
        this.commandResultCode = commandResultCode;
        this.userCommandResultCode = userCommandResultCode;
    }

    public InternalUser getUser() {
        return user;
    }

    public CommandResult.CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    public CommandResult.UserCommandResult.UserCommandResultCode getUserCommandResultCode() {
        return userCommandResultCode;
    }
}
