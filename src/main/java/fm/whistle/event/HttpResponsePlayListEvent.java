/*
 * Response carrying a playlist as MediaWrapper items, plus currentPosition, which holds the
 * position argument given to the constructor, alongside the inherited status and statusCode
 * fields.
 */
package fm.whistle.event;

import java.util.ArrayList;

import org.videolan.vlc.media.MediaWrapper;

public final class HttpResponsePlayListEvent extends HttpResponseEvent {
    public ArrayList<MediaWrapper> list;
    public int currentPosition;

    public HttpResponsePlayListEvent(int status, int statusCode, ArrayList<MediaWrapper> list, int position) {
        init(status, statusCode);
        this.list = list;
        this.currentPosition = position;
    }
}
