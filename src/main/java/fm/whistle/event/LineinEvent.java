/*
 * Event carrying a single integer eventType, set when the event is constructed.
 */
package fm.whistle.event;

public final class LineinEvent {
    public int eventType;

    public LineinEvent(int eventType) {
        this.eventType = eventType;
    }
}
