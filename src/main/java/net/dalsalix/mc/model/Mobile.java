package net.dalsalix.mc.model;

/**
 * A device registration of a user. Null fields are left out of the JSON.
 */
public class Mobile {
    private String id;
    private String deviceId;
    private String androidId;
    private String cloudMessagingToken;

    public Mobile(String id, String deviceId, String androidId, String cloudMessagingToken) {
        this.id = id;
        this.deviceId = deviceId;
        this.androidId = androidId;
        this.cloudMessagingToken = cloudMessagingToken;
    }

    public String getId() {
        return id;
    }
}
