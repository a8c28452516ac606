/*
 * Contract for lyric sources: set a result Handler, then request lyrics by title and artist.
 */
package org.videolan.vlc.util.lyric;

import android.os.Handler;

public interface LrcDownloader {
    void downloadByMusicInfo(String title, String artist);

    void setHandler(Handler handler);
}
