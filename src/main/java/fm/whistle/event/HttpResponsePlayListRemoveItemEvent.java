/*
 * Response event for removing a playlist item, carrying only the inherited status fields.
 */
package fm.whistle.event;

public final class HttpResponsePlayListRemoveItemEvent extends HttpResponseEvent {
    public HttpResponsePlayListRemoveItemEvent(int status, int statusCode) {
        init(status, statusCode);
    }
}
