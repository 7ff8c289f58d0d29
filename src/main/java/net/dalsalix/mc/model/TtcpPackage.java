/*
 * An immutable record that pairs a lock id, a time and a type string with raw bytes; the
 * constructor sets every field.
 */
package net.dalsalix.mc.model;

import java.util.Date;

/**
 * One pass-through record as uploaded to the server.
 */
public class TtcpPackage {
    private final String lockId;
    private final Date date;
    private final String type;
    private final byte[] data;

    public TtcpPackage(String lockId, Date date, String type, byte[] data) {
        this.lockId = lockId;
        this.date = date;
        this.type = type;
        this.data = data;
    }
}
