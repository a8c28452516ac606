// Stand-in for org.videolan.libvlc.LibVLC (VLC's native engine instance): holds the app context.
package org.videolan.libvlc;

import android.content.Context;

import java.io.File;

/**
 * One engine instance. Media read through it keep their embedded covers under the context's
 * cache folder, in "art".
 */
public class LibVLC {
    private final Context mContext;

    public LibVLC(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * Folder of the covers taken out of media files; created on first use.
     */
    File getArtFolder() {
        File folder = new File(mContext.getCacheDir(), "art");
        if (!folder.isDirectory())
            folder.mkdirs();
        return folder;
    }

    public void release() {
    }
}
