package h5;

import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

/**
 * Estimates the server's time from the last server time it was given. The offset is kept against
 * the wall clock (System.currentTimeMillis).
 */
public class ServerClock {
    /**
     * Server time minus local time in ms; null until the first server time is set.
     */
    private volatile Long offset;

    public ServerClock() {
    }

    /**
     * Before the first sync the server time is null and the best time is the local time. After it
     * both are the same Date instance.
     */
    public ServerClockTime now() {
        Long currentOffset = offset;
        if (currentOffset == null) {
            return new ServerClockTime(null, new Date());
        }

        Date estimate = new Date(System.currentTimeMillis() + currentOffset);
        return new ServerClockTime(estimate, estimate);
    }

    public void setServerTime(Date serverNow) {
        offset = serverNow.getTime() - System.currentTimeMillis();
    }
}
