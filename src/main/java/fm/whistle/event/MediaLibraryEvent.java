package fm.whistle.event;

/**
 * There is only the default constructor, so eventType stays 0 unless a poster assigns it.
 */
public final class MediaLibraryEvent {
    /**
     * Media Library event type
     */
    public int eventType = 0;
}
