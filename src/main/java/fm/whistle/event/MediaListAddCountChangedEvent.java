/*
 * Empty marker event; only its type carries meaning to subscribers.
 */
package fm.whistle.event;

public final class MediaListAddCountChangedEvent {
}
