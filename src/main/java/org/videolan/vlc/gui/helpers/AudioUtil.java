package org.videolan.vlc.gui.helpers;

import fm.whistle.util.MediaUtil;

import org.videolan.vlc.media.MediaWrapper;

public final class AudioUtil {

    /**
     * The cover of a media as an image URI string, the same one MediaUtil.getCoverUri gives: the
     * device's art URL in remote mode, otherwise the media's artwork file or a default cover
     * asset picked by its title.
     */
    public static String getCoverPath$210b43ac(MediaWrapper media) {
        return MediaUtil.getCoverUri(media).toString();
    }
}
