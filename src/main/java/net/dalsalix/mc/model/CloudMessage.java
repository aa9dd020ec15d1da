/*
 * Wraps one push event type in an immutable object; NotificationAvailable is the only type
 * defined.
 */
package net.dalsalix.mc.model;

/**
 * A push message received through the cloud messaging manager.
 */
public class CloudMessage {

    public enum CloudMessageEventType {
        NotificationAvailable
    }

    private final CloudMessageEventType eventType;

    public CloudMessage(CloudMessageEventType eventType) {
        this.eventType = eventType;
    }

    public CloudMessageEventType getEventType() {
        return eventType;
    }
}
