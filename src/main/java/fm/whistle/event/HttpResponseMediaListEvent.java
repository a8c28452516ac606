/*
 * Response carrying a list's media. When status is 0, the media list fragment adopts mediaList as
 * its displayed list object.
 */
package fm.whistle.event;

import java.util.ArrayList;

import org.videolan.vlc.media.MediaWrapper;

public final class HttpResponseMediaListEvent extends HttpResponseEvent {
    public ArrayList<MediaWrapper> mediaList;

    public HttpResponseMediaListEvent(int status, int statusCode, ArrayList<MediaWrapper> mediaList) {
        init(status, statusCode);
        this.mediaList = mediaList;
    }
}
