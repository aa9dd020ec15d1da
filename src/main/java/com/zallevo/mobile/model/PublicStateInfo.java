/*
 * Pairs a lock's public state with the server clock time of the query, so readers can judge how
 * old the state is.
 */
package com.zallevo.mobile.model;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * A lock's public state with the time at which it was queried.
 */
public class PublicStateInfo {
    private final PublicState publicState;
    /**
     * Taken from the server clock, not the device clock.
     */
    private final ServerClockTime queriedAt;

    public PublicStateInfo(PublicState publicState, ServerClockTime queriedAt) {
        this.publicState = publicState;
        this.queriedAt = queriedAt;
    }

    public PublicState getPublicState() {
        return publicState;
    }

    public ServerClockTime getQueriedAt() {
        return queriedAt;
    }
}
