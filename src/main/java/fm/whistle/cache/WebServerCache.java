package fm.whistle.cache;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Cache files for the web server, stored under external storage
 */
public class WebServerCache {
    public String key = null;

    public WebServerCache(String key) {
        this.key = key;

    }

    /**
     * Also creates the base directory as a side effect, through getBasePath.
     */
    public final boolean existed() {
        return this.getCacheFile().exists();
    }

    public final File getCacheFile() {
        // The key is the file name under whistle/webserver in external storage, so each subclass
        // key maps to one file.
        File file = new File(getBasePath().getPath(), this.key);
        Log.i("WebServerCache", "============= getCacheFile: " + file.getPath());
        return file;
    }

    /**
     * Creates the directory on first use. Both creating and deleting it go through here.
     */
    private static File getBasePath() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "whistle/webserver");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Deletes the cache files, then the directory, which can only go once it is empty.
     */
    public static void clear() {
        File[] files = getBasePath().listFiles();
        if (files != null) for (File file : files) file.delete();
        getBasePath().delete();
    }
}
