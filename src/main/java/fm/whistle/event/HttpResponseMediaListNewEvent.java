/*
 * Response to creating a media list, carrying an id string alongside the status fields.
 */
package fm.whistle.event;

public final class HttpResponseMediaListNewEvent extends HttpResponseEvent {
    public String id;

    public HttpResponseMediaListNewEvent(int status, int statusCode, String id) {
        init(status, statusCode);
        this.id = id;
    }
}
