package net.dalsalix.mc.model;

/**
 * Body of a key request. Null fields are left out of the JSON.
 */
public class KeyRequest {
    private final String lockId;
    private final Long rclSerialNumber;
    private final ReplacementInfo replacementInfo;

    public KeyRequest(String lockId, Long rclSerialNumber, ReplacementInfo replacementInfo) {
        this.lockId = lockId;
        this.rclSerialNumber = rclSerialNumber;
        this.replacementInfo = replacementInfo;
    }

    /**
     * Names the artifacts the requested ones replace.
     */
    public static class ReplacementInfo {
        private final String id;

        public ReplacementInfo(String id) {
            this.id = id;
        }
    }
}
