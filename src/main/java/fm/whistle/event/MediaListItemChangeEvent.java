/*
 * Event carrying one MediaWrapper in a public field that starts as null.
 */
package fm.whistle.event;

import org.videolan.vlc.media.MediaWrapper;

public final class MediaListItemChangeEvent {

    public MediaWrapper media;

}
