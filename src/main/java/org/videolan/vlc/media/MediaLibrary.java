package org.videolan.vlc.media;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fm.whistle.WhistleApplication;
import fm.whistle.cache.MediasWebServerCache;
import fm.whistle.event.MediaLibraryEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

/**
 * The songs on external storage. A scan walks the storage on a worker thread, keeps what
 * MediaDatabase knows of unchanged files, parses the others, and ends by sending message 100
 * (MEDIA_ITEMS_UPDATED) to every update handler. It also keeps LibraryListServlet's cache file
 * fresh (onMediaLibraryEvent).
 */
public class MediaLibrary {
    public static final String TAG = "VLC/MediaLibrary";
    public static final int MEDIA_ITEMS_UPDATED = 100;

    private static final HashSet<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp3", "flac", "ogg", "oga", "opus", "m4a", "aac", "wav", "wma", "ape", "aif",
            "aiff", "mka", "amr", "mpc", "wv"));

    private static MediaLibrary sInstance;

    private final ArrayList<MediaWrapper> mItemList = new ArrayList<MediaWrapper>();
    private final ArrayList<Handler> mUpdateHandler = new ArrayList<Handler>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mWorking = false;
    private boolean mCacheStale = false;

    private MediaLibrary() {
    }

    public static synchronized MediaLibrary getInstance() {
        if (sInstance == null)
            sInstance = new MediaLibrary();
        return sInstance;
    }

    public void scanMediaItems() {
        scanMediaItems(false);
    }

    /**
     * Starts a scan unless one is running; with overwrite every file is parsed again, even when
     * the database holds it unchanged.
     */
    public synchronized void scanMediaItems(final boolean overwrite) {
        if (mWorking)
            return;
        mWorking = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    boolean saveCache;
                    synchronized (MediaLibrary.this) {
                        saveCache = mCacheStale;
                        mCacheStale = false;
                    }
                    try {
                        scan(overwrite);
                    } catch (Exception e) {
                        Log.e(TAG, "scan failed", e);
                    }
                    if (saveCache)
                        new MediasWebServerCache().save();
                    synchronized (MediaLibrary.this) {
                        // the cache went stale during this pass: one more
                        if (!mCacheStale) {
                            mWorking = false;
                            break;
                        }
                    }
                }
                notifyUpdateHandlers();
            }
        }, "MediaLibrary scan").start();
    }

    /**
     * LibraryListServlet answered from the cache file: the library is scanned again and the cache
     * saved from that scan, so the next answer is fresh. A scan already running does one more
     * pass for it.
     */
    @Subscribe
    public void onMediaLibraryEvent(MediaLibraryEvent event) {
        synchronized (this) {
            mCacheStale = true;
            if (mWorking)
                return;
        }
        scanMediaItems();
    }

    public synchronized boolean isWorking() {
        return mWorking;
    }

    public synchronized void addUpdateHandler(Handler handler) {
        if (!mUpdateHandler.contains(handler))
            mUpdateHandler.add(handler);
    }

    public synchronized void removeUpdateHandler(Handler handler) {
        mUpdateHandler.remove(handler);
    }

    /**
     * A copy of every item of the last scan.
     */
    public synchronized ArrayList<MediaWrapper> getMediaItems() {
        return new ArrayList<MediaWrapper>(mItemList);
    }

    /**
     * The scan finds audio files only, so these are all the items.
     */
    public ArrayList<MediaWrapper> getAudioItems() {
        return getMediaItems();
    }

    /**
     * The item at this location (a file: URI), or, given a plain path, the item of that file.
     */
    public synchronized MediaWrapper getMediaItem(String location) {
        if (location == null)
            return null;
        if (location.startsWith("/"))
            location = Uri.fromFile(new File(location)).toString();
        for (MediaWrapper item : mItemList) {
            if (item.getLocation().equals(location))
                return item;
        }
        return null;
    }

    private void scan(boolean overwrite) {
        MediaDatabase database = MediaDatabase.getInstance();
        HashMap<String, MediaWrapper> known = database.getMedias();
        LibVLC libVLC = new LibVLC(WhistleApplication.getAppContext());
        ArrayList<MediaWrapper> found = new ArrayList<MediaWrapper>();

        LinkedList<File> folders = new LinkedList<File>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null)
            folders.add(root);
        HashSet<String> visited = new HashSet<String>();
        while (!folders.isEmpty()) {
            File folder = folders.removeFirst();
            try {
                if (!visited.add(folder.getCanonicalPath()))
                    continue;
            } catch (java.io.IOException e) {
                continue;
            }
            File[] files = folder.listFiles();
            if (files == null || new File(folder, ".nomedia").exists())
                continue;
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().startsWith("."))
                    continue;
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (file.isFile() && isAudioFile(file.getName())) {
                    String location = Uri.fromFile(file).toString();
                    MediaWrapper media = known.remove(location);
                    if (overwrite || media == null || media.getLastModified() != file.lastModified()) {
                        Media parsed = new Media(libVLC, Uri.fromFile(file));
                        parsed.parse();
                        media = new MediaWrapper(parsed);
                        media.setLastModified(file.lastModified());
                        parsed.release();
                        database.addMedia(media);
                    }
                    found.add(media);
                }
            }
        }
        // What the database still holds was not found on the storage any more.
        for (String location : known.keySet())
            database.removeMedia(location);
        libVLC.release();

        synchronized (this) {
            mItemList.clear();
            mItemList.addAll(found);
        }
        Log.i(TAG, "scan found " + found.size() + " items");
    }

    /**
     * The handlers are told on the main thread, after the task that started the scan, so a
     * handler added right after scanMediaItems still hears of its end.
     */
    private void notifyUpdateHandlers() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Handler> handlers;
                synchronized (MediaLibrary.this) {
                    handlers = new ArrayList<Handler>(mUpdateHandler);
                }
                for (Handler handler : handlers)
                    handler.sendEmptyMessage(MEDIA_ITEMS_UPDATED);
            }
        });
    }

    private static boolean isAudioFile(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase());
    }
}
