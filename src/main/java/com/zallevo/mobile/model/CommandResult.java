/*
 * Carries the outcome of one lock command: an overall result code, the lock and server times,
 * untyped response data, per-user results, and two values taken from the lock's public state when
 * one is supplied. The public state itself is not kept; the constructor reads what it needs from
 * it and drops it.
 */
package com.zallevo.mobile.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.LockUtils;

/**
 * Encapsulates data of the command result.
 */
public class CommandResult
{
    public enum CommandResultCode
    {
        Ok,
        WrongLockMode,
        LockVersionTooOld,
        LockVersionTooYoung,
        LockNotFullyAssembled,
        ServerCommunicationError,
        LockDateTimeInvalid,
        TemporarilyUnauthorized,
        Unauthorized_NotYetValid,
        Unauthorized,
        LockCommunicationError,
        UnknownTagType,
        UserSpecificError, // The response contains error information that is related to a specific user.
        TechnicalError
    }

    private final Date lockTime;

    private final ServerClockTime serverTime;

    private final CommandResultCode commandResultCode;

    /**
     * Typed as Object, so callers must know which response type the executed command produces and
     * cast it themselves.
     */
    private final Object responseData;
    private final List<UserCommandResult> userCommandResults;
    private final Boolean isBound;
    private final Integer batteryWarnLevel;

    public CommandResult(
        Date lockTime,
        ServerClockTime serverTime,
        CommandResultCode commandResultCode,
        Object responseData,
        List<UserCommandResult> userCommandResults,
        PublicState publicState)
    {
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
        this.lockTime = lockTime;
        this.serverTime = serverTime;
        // A null public state leaves both isBound and batteryWarnLevel null, which the getters
        // report as unknown rather than false or zero; LockUtils is consulted only when a state is
        // present.
        this.isBound = publicState == null ? null : publicState.isBound();
        this.batteryWarnLevel = (publicState != null) ? LockUtils.getBatteryWarnLevel(publicState) : null;
    }

    /**
     * Returns the battery warn level, or <code>null</code> if no public state is known.
     */
    public Integer getBatteryWarnLevel()
    {
        return batteryWarnLevel;
    }

    public CommandResultCode getCommandResultCode()
    {
        return commandResultCode;
    }

    public Date getLockTime()
    {
        return lockTime;
    }

    public Object getResponseData()
    {
        return responseData;
    }

    public ServerClockTime getServerTime()
    {
        return serverTime;
    }

    /**
     * Returns whether the lock is bound after the command has been executed.
     *
     * @return <code>null</code> if unknown, <code>true</code> if bound,
     * <code>false</code> if unbound.
     */
    public Boolean isBound()
    {
        return isBound;
    }

    public List<UserCommandResult> getUserCommandResults()
    {
        return userCommandResults;
    }

    /**
     * Result for one user within a command; unlike the enclosing class it is Serializable, and the
     * fixed serialVersionUID keeps its serialized form compatible as long as the fields stay
     * compatible.
     */
    public static class UserCommandResult implements Serializable
    {
        private static final long serialVersionUID = 2299993261077959965L;
        private final String userId;
        private final UserCommandResultCode userCommandResultCode;
        private final Object responseData;

        public UserCommandResult(String userId, UserCommandResultCode userCommandResultCode, Object responseData)
        {
            this.userId = userId;
            this.userCommandResultCode = userCommandResultCode;
            this.responseData = responseData;
        }

        public Object getResponseData()
        {
            return responseData;
        }

        public UserCommandResultCode getUserCommandResultCode()
        {
            return userCommandResultCode;
        }

        public String getUserId()
        {
            return userId;
        }

        /**
         * A separate enum from CommandResultCode even where the names overlap, such as Ok or
         * Unauthorized, so converting between the two needs an explicit mapping rather than a
         * direct comparison.
         */
        public enum UserCommandResultCode
        {
            Ok,
            Unauthorized,
            ServerCommunicationError,
            LockCommunicationError,
            BindingError,
            UnauthorizedAtThisTime,
            TemporarilyUnauthorized,
            LockNotFullyAssembled,
            TechnicalError,
            ReauthenticationRequired,
            LockDateTimeInvalid;
        }
    }
}
