/*
 * Saves the media listing JSON built by MediaUtil into the cache file named "medias", which
 * WebServerCache places under the web server directory on external storage.
 */
package fm.whistle.cache;

import fm.whistle.util.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;

public final class MediasWebServerCache extends WebServerCache {
    public MediasWebServerCache() {
        super("medias");
    }

    public final void save() {
        String jsonOfMedias = MediaUtil.getJsonOfMedias("songs", "/");
        // Nothing is written when the key or the JSON is null, and any exception while writing is
        // printed and dropped, so callers get no sign of failure.
        if (this.key != null) {
            if (jsonOfMedias != null) {
                try {
                    // written beside and renamed over it, so LibraryListServlet never reads a half-written file
                    File written = new File(getCacheFile().getPath() + ".new");
                    try (FileOutputStream fileOutputStream = new FileOutputStream(written)) {
                        fileOutputStream.write(jsonOfMedias.getBytes("utf-8"));
                    }
                    written.renameTo(getCacheFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
