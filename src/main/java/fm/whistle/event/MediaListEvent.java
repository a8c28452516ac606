/*
 * Event naming a media list by id and title; eventType defaults to 0.
 */
package fm.whistle.event;

public final class MediaListEvent {
    public int eventType = 0;
    public String id;
    public String title;

    public MediaListEvent(String id, String title) {
        this.id = id;
        this.title = title;
    }

}
