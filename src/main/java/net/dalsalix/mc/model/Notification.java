/*
 * A server notification that says what to do, for which lock and mobile key, with extra properties
 * in a loose map. There are no setters, so the fields are filled from outside, such as by
 * reflective parsing.
 */
package net.dalsalix.mc.model;

import java.util.Map;

/**
 * Something the server asks a mobile to do, e.g. delete or renew a key.
 */
public class Notification {

    public enum NotificationType {
        DeleteKey,
        RenewKey,
        UpdateRcl,
        UpdatePushRecords
    }

    private String id;
    private NotificationType notificationType;
    private String lockId;
    private String mobileKeyId;
    /**
     * The values are plain Objects, so readers must check each value's type before casting it.
     */
    private Map<String, Object> props;

    public String getId() {
        return id;
    }

    /**
     * Null for a type this client does not know.
     */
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
}
