/*
 * Response event for renaming a media list, carrying only the inherited status fields.
 */
package fm.whistle.event;

public final class HttpResponseMediaListRenameEvent extends HttpResponseEvent {
    public HttpResponseMediaListRenameEvent(int status, int statusCode) {
        init(status, statusCode);
    }
}
