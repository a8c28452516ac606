// Stand-in for org.videolan.libvlc.Media (VLC's native media): tags and length are read by jaudiotagger.
package org.videolan.libvlc;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

/**
 * A media file. parse() reads its tags and length; an embedded cover is written once to the
 * engine's art folder and its path is the ArtworkURL meta.
 */
public class Media {
    private static final String TAG = "LibVLC/Media";

    public static class Meta {
        public static final int Title = 0;
        public static final int Artist = 1;
        public static final int Genre = 2;
        public static final int Album = 4;
        public static final int ArtworkURL = 15;
        public static final int MAX = 25;
    }

    /**
     * ParsedChanged comes when parse() has read the file.
     */
    public static class Event {
        public static final int ParsedChanged = 3;

        public final int type;

        protected Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Media.Event event);
    }

    static {
        TagOptionSingleton.getInstance().setAndroid(true);
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final String[] mNativeMetas = new String[Meta.MAX];
    private long mDuration = -1;
    private boolean mParsed = false;
    private EventListener mEventListener;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    public synchronized void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Reads the file once; returns false when it is not a local file or cannot be read as audio.
     */
    public synchronized boolean parse() {
        if (mParsed)
            return mDuration >= 0;
        mParsed = true;
        if (!"file".equals(mUri.getScheme()) || mUri.getPath() == null)
            return false;
        File file = new File(mUri.getPath());
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            mDuration = Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                mNativeMetas[Meta.Title] = tagValue(tag, FieldKey.TITLE);
                mNativeMetas[Meta.Artist] = tagValue(tag, FieldKey.ARTIST);
                mNativeMetas[Meta.Album] = tagValue(tag, FieldKey.ALBUM);
                mNativeMetas[Meta.Genre] = tagValue(tag, FieldKey.GENRE);
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null && artwork.getBinaryData() != null)
                    mNativeMetas[Meta.ArtworkURL] = saveArtwork(artwork.getBinaryData());
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "cannot parse " + file + ": " + e);
            mDuration = -1;
            return false;
        } finally {
            if (mEventListener != null)
                mEventListener.onEvent(new Event(Event.ParsedChanged));
        }
    }

    private static String tagValue(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cover file is named by a digest of the picture, so the songs of one album share a file
     * and a changed cover gets a new one.
     */
    private String saveArtwork(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data);
        StringBuilder name = new StringBuilder();
        for (byte b : digest.digest())
            name.append(String.format("%02x", b));
        File art = new File(mLibVLC.getArtFolder(), name.toString());
        if (!art.exists()) {
            File tmp = new File(art.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            tmp.renameTo(art);
        }
        return art.getAbsolutePath();
    }

    /**
     * A meta read by parse(), or null.
     */
    public synchronized String getMeta(int id) {
        if (id < 0 || id >= Meta.MAX)
            return null;
        return mNativeMetas[id];
    }

    /**
     * Length in milliseconds, -1 until parsed or when unknown.
     */
    public synchronized long getDuration() {
        return mDuration;
    }

    public void release() {
    }
}
