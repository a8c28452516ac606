/*
 * Event whose only field, a private eventType, is 0 and has no accessor.
 */
package fm.whistle.event;

public final class PlaybackEvent {
    private int eventType = 0;

}
