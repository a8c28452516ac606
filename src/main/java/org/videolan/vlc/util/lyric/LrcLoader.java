/*
 * Finds an already-saved lyric file under /whistle/lyrics, its name built from title and artist by
 * Utility; both downloaders check it before starting.
 */
package org.videolan.vlc.util.lyric;

import java.io.File;

import org.videolan.vlc.Utility;

public final class LrcLoader {

    public static File getLrcFile(String title, String artist) {
        return Utility.getLocalFile("/whistle/lyrics/" + Utility.getLrcNameByInfo(title, artist));
    }

}
