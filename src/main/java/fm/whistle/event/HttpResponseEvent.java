/*
 * Base for HTTP response events; subclass constructors fill status and statusCode through init.
 */
package fm.whistle.event;

public class HttpResponseEvent {
    public int status;
    public int statusCode;

    public final void init(int status, int statusCode) {
        this.status = status;
        this.statusCode = statusCode;
    }
}
