/*
 * Serves only as a namespace for the EventType enum; the class has no state or methods.
 */
package core;

/**
 * Kinds of user events the logger tracks.
 */
public class EventTracker {

    /**
     * A_TYPE_FIRST: the scores were opened; B_TYPE_SECOND: the app was shared.
     */
    public enum EventType {
        A_TYPE_FIRST,
        B_TYPE_SECOND
    }
}
