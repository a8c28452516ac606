/*
 * Response event for moving a playlist item, carrying only the inherited status fields.
 */
package fm.whistle.event;

public final class HttpResponsePlayListMoveItemEvent extends HttpResponseEvent {
    public HttpResponsePlayListMoveItemEvent(int status, int statusCode) {
        init(status, statusCode);
    }
}
