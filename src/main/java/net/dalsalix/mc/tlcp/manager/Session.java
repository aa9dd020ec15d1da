/*
 * Mutable state for one connection, which the session code updates as messages are exchanged: when
 * the session started, the lock's latest public state, the current nonce, and whether more
 * completed push records remain. Only the bi-directional flag is fixed at construction.
 */
package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * What the phone knows of a lock during one connection: its public state and the nonce that the
 * next command is bound to.
 */
public class Session {

    private ServerClockTime initiatedTime;
    private PublicState publicState;
    /**
     * The only final field, so the direction chosen at construction cannot change during the
     * session.
     */
    private final boolean biDirectional;
    /**
     * Replaced through setSessionNonce as the session goes on, unlike biDirectional.
     */
    private Nonce sessionNonce;
    private boolean hasMoreCompletedPushRecords;

    public Session(ServerClockTime initiatedTime, PublicState publicState, boolean biDirectional,
                   Nonce sessionNonce, boolean hasMoreCompletedPushRecords) {
        this.initiatedTime = initiatedTime;
        this.publicState = publicState;
        this.biDirectional = biDirectional;
        this.sessionNonce = sessionNonce;
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }

    public ServerClockTime getInitiatedTime() {
        return initiatedTime;
    }

    public void setInitiatedTime(ServerClockTime initiatedTime) {
        this.initiatedTime = initiatedTime;
    }

    public PublicState getPublicState() {
        return publicState;
    }

    public void setPublicState(PublicState publicState) {
        this.publicState = publicState;
    }

    public boolean isBiDirectional() {
        return biDirectional;
    }

    public Nonce getSessionNonce() {
        return sessionNonce;
    }

    public void setSessionNonce(Nonce sessionNonce) {
        this.sessionNonce = sessionNonce;
    }

    public boolean isHasMoreCompletedPushRecords() {
        return hasMoreCompletedPushRecords;
    }

    public void setHasMoreCompletedPushRecords(boolean hasMoreCompletedPushRecords) {
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }
}
