/*
 * Response event for deleting a media list, carrying only the inherited status fields.
 */
package fm.whistle.event;

public final class HttpResponseMediaListDeleteEvent extends HttpResponseEvent {
    public HttpResponseMediaListDeleteEvent(int status, int statusCode) {
        init(status, statusCode);
    }
}
