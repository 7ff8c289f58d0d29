package com.tapkey.mobile.model;

import net.dalsalix.mc.model.ServerClockTime;

import protocol.PublicStateData;

/**
 * A public state read from a lock, with the server clock time at which it was read.
 */
public class PublicStateInfo {
    private final PublicStateData publicState;
    private final ServerClockTime queriedAt;

    public PublicStateInfo(PublicStateData publicState, ServerClockTime queriedAt) {
        this.publicState = publicState;
        this.queriedAt = queriedAt;
    }

    public PublicStateData getPublicState() {
        return publicState;
    }

    public ServerClockTime getQueriedAt() {
        return queriedAt;
    }
}
