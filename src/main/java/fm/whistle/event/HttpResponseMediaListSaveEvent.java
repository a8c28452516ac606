/*
 * Save response; on status 0 the media list fragment reloads its list after one second.
 */
package fm.whistle.event;

public final class HttpResponseMediaListSaveEvent extends HttpResponseEvent {
    public HttpResponseMediaListSaveEvent(int status, int statusCode) {
        init(status, statusCode);
    }
}
