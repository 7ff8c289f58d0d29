/*
 * Carries the event type of an incoming cloud message; the enum has a single constant.
 */
package net.dalsalix.mc.model;

public class CloudMessage {
    private CloudMessageEventType eventType;

    public CloudMessageEventType getEventType() {
        return eventType;
    }

    public enum CloudMessageEventType {
        NotificationAvailable
    }
}
