/*
 * A server notification naming a kind of change, the lock and mobile key it concerns, and
 * free-form extra properties. The nested enum lists the four kinds of change it can carry.
 */
package net.dalsalix.mc.model;

import java.util.Map;

/**
 * A change the server announces for this mobile. An unknown type reads as null.
 */
public class Notification {
    private String id;
    private NotificationType notificationType;
    private String lockId;
    private String mobileKeyId;
    /**
     * The values are untyped Objects, so readers must check or cast each one to the type they
     * expect.
     */
    private Map<String, Object> props;

    public String getId() {
        return id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public enum NotificationType {
        DeleteKey,
        RenewKey,
        UpdateRcl,
        UpdatePushRecords
    }
}
