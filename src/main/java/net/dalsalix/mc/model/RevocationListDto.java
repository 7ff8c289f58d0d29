package net.dalsalix.mc.model;

/**
 * A null rcl means the server has no newer list.
 */
public class RevocationListDto {
    private byte[] rcl;
    private long rclSerialNo;

    public byte[] getRcl() {
        return rcl;
    }

    public long getRclSerialNo() {
        return rclSerialNo;
    }
}
