package net.dalsalix.mc.model;

import java.util.Date;

/**
 * serverTime is null until the clock was synchronised with the server; bestTime is never null.
 * Once synchronised both refer to the same Date instance, so callers may compare them with ==.
 */
public class ServerClockTime {
    private final Date serverTime;
    private final Date bestTime;

    public ServerClockTime(Date serverTime, Date bestTime) {
        this.serverTime = serverTime;
        this.bestTime = bestTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public Date getBestTime() {
        return bestTime;
    }
}
