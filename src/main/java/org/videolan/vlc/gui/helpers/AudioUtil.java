package org.videolan.vlc.gui.helpers;

import fm.whistle.WhistleApplication;
import fm.whistle.util.MediaUtil;

import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.AndroidDevices;

public final class AudioUtil {

    /**
     * The cover of a media as an image URI string, the one MediaUtil.getCoverUri gives: the
     * device's art URL in remote mode, otherwise the media's artwork file or a default cover
     * asset picked by its title. Null when there is none: locally without external storage.
     */
    public static String getCoverPath(MediaWrapper media) {
        if (!WhistleApplication.remoteMode && !AndroidDevices.hasExternalStorage())
            return null;
        return MediaUtil.getCoverUri(media).toString();
    }
}
