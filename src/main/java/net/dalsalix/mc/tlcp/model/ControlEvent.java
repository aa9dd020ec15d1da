/*
 * Entity wrapping a single EventType.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Tells the lock how a user interaction ended; the ordinal is the code on the wire.
 */
public class ControlEvent extends Entity {

    private final EventType eventType;

    public ControlEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Order fixes the codes: UserInteractionCompleted is 0, UserInteractionCompletedUnauthorized 1
     * and UserInteractionCompletedWithError 2, so new values belong at the end.
     */
    public enum EventType {
        UserInteractionCompleted,
        UserInteractionCompletedUnauthorized,
        UserInteractionCompletedWithError
    }
}
