package fm.whistle;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.whistle.webservice.PlaybackWebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.MurmurHash;

/**
 * Plays a queue of MediaWrapper through libVLC's MediaPlayer. Started and bound; the servlets of
 * PlaybackWebService, which this service starts once, reach it through getService() from Jetty
 * threads, so the queue is guarded by the service's lock and callbacks run on the main thread.
 * Repeat type 0 plays the queue once, 1 repeats the current item, 2 wraps around; shuffling picks
 * the next item among the others.
 */
public class PlaybackService extends Service {
    private static final String TAG = "PlaybackService";

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;

    // the saved queue and position; "current_song" is read by WhistleAIDLService
    private static final String KEY_AUDIO_LIST = "audio_list";
    private static final String KEY_AUDIO_POSITION = "position_in_audio_list";
    private static final String KEY_CURRENT_SONG = "current_song";

    private static PlaybackService sService;
    private static boolean sWebServiceStarted;

    public interface Callback {
        void update();
        void updateProgress();
        void onMediaEvent(Media.Event event);
        void onMediaPlayerEvent(MediaPlayer.Event event);
    }

    private final IBinder mBinder = new LocalBinder();
    private final ArrayList<MediaWrapper> mMediaList = new ArrayList<>();
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private SharedPreferences mSettings;
    private MediaSession mMediaSession;
    private int mCurrentIndex = -1;
    private int mRepeating = REPEAT_ALL;
    private boolean mShuffling = false;

    public static PlaybackService getService() {
        return sService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLibVLC = new LibVLC(this);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(mMediaPlayerListener);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        sService = this;
        // the HTTP control API on port 8080 drives this service
        synchronized (PlaybackService.class) {
            if (!sWebServiceStarted) {
                sWebServiceStarted = true;
                new PlaybackWebService().start();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            mMediaPlayer.release();
            if (mMediaSession != null) mMediaSession.release();
            mCallbacks.clear();
        }
        if (sService == this) sService = null;
        super.onDestroy();
    }

    private final class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    //========================================
    // queue
    //========================================

    /** Replaces the queue with a copy of the list and plays the item at position. */
    public synchronized void load(List<MediaWrapper> mediaList, int position) {
        mMediaList.clear();
        mMediaList.addAll(mediaList);
        saveMediaList();
        if (mMediaList.isEmpty()) {
            mCurrentIndex = -1;
            mMediaPlayer.stop();
            notifyUpdate();
            return;
        }
        playIndex(position >= 0 && position < mMediaList.size() ? position : 0);
    }

    /** The live queue: changing it changes what plays next. */
    public List<MediaWrapper> getMedias() {
        return mMediaList;
    }

    public synchronized boolean hasMedia() {
        return mCurrentIndex >= 0 && mCurrentIndex < mMediaList.size();
    }

    public synchronized void playIndex(int index) {
        openIndex(index, true);
    }

    /** Makes the item at position the current one, playing it only if play is set. */
    public synchronized void loadIndex(int position, boolean play) {
        openIndex(position, play);
    }

    private void openIndex(int index, boolean play) {
        if (index < 0 || index >= mMediaList.size()) return;
        mCurrentIndex = index;
        MediaWrapper media = mMediaList.get(index);
        Media vlcMedia = new Media(mLibVLC, media.getUri());
        vlcMedia.setEventListener(mMediaListener);
        mMediaPlayer.setMedia(vlcMedia);
        if (play) mMediaPlayer.play();
        saveCurrentMedia();
        notifyUpdate();
    }

    public synchronized void remove(int position) {
        if (position < 0 || position >= mMediaList.size()) return;
        mMediaList.remove(position);
        if (position < mCurrentIndex) {
            mCurrentIndex--;
        } else if (position == mCurrentIndex) {
            // the item playing is gone: the one after it (or the first) takes its place
            boolean playing = mMediaPlayer.isPlaying();
            mMediaPlayer.stop();
            if (mMediaList.isEmpty()) {
                mCurrentIndex = -1;
            } else {
                openIndex(mCurrentIndex < mMediaList.size() ? mCurrentIndex : 0, playing);
            }
        }
        saveMediaList();
        notifyUpdate();
    }

    /** Moves the item at from so that it ends at to; the current item stays current. */
    public synchronized void moveItem(int from, int to) {
        int size = mMediaList.size();
        if (from < 0 || from >= size || to < 0 || to >= size || from == to) return;
        MediaWrapper current = hasMedia() ? mMediaList.get(mCurrentIndex) : null;
        mMediaList.add(to, mMediaList.remove(from));
        if (current != null) mCurrentIndex = mMediaList.indexOf(current);
        saveMediaList();
        notifyUpdate();
    }

    //========================================
    // saved queue
    //========================================

    private void saveMediaList() {
        JSONArray locations = new JSONArray();
        for (MediaWrapper media : mMediaList) {
            locations.put(media.getLocation());
        }
        mSettings.edit().putString(KEY_AUDIO_LIST, locations.toString())
                .putInt(KEY_AUDIO_POSITION, mCurrentIndex).apply();
    }

    private void saveCurrentMedia() {
        mSettings.edit().putInt(KEY_AUDIO_POSITION, mCurrentIndex)
                .putString(KEY_CURRENT_SONG, mMediaList.get(mCurrentIndex).getLocation()).apply();
    }

    /**
     * Refills the queue saved by the last load, with the saved position as current item but
     * nothing opened: loadIndex opens it. Type 0 is the audio queue, the only one saved; items
     * the library no longer has are left out.
     */
    public synchronized void loadLastPlaylist(int type) {
        if (type != 0) return;
        ArrayList<MediaWrapper> mediaList = new ArrayList<>();
        try {
            JSONArray locations = new JSONArray(mSettings.getString(KEY_AUDIO_LIST, "[]"));
            for (int i = 0; i < locations.length(); i++) {
                MediaWrapper media = MediaLibrary.getInstance().getMediaItem(locations.getString(i));
                if (media != null) mediaList.add(media);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadLastPlaylist: " + e);
        }
        if (mediaList.isEmpty()) return;
        mMediaPlayer.setMedia(null);
        mMediaList.clear();
        mMediaList.addAll(mediaList);
        int position = mSettings.getInt(KEY_AUDIO_POSITION, 0);
        mCurrentIndex = position >= 0 && position < mMediaList.size() ? position : 0;
        notifyUpdate();
    }

    //========================================
    // playback
    //========================================

    public synchronized void play() {
        if (!hasMedia()) return;
        if (mMediaPlayer.getMedia() == null) {
            openIndex(mCurrentIndex, true);
            return;
        }
        mMediaPlayer.play();
        notifyUpdate();
    }

    public synchronized void pause() {
        mMediaPlayer.pause();
        notifyUpdate();
    }

    /** Stops at the start of the current item; play starts it again. */
    public synchronized void stop() {
        mMediaPlayer.stop();
        notifyUpdate();
    }

    public synchronized boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /** Moves on as the end of an item does: repeat one plays the current item again. */
    public synchronized void next() {
        openIndex(nextIndex(false), true);
    }

    public synchronized void previous() {
        openIndex(previousIndex(false), true);
    }

    /** Moves to another item even when repeating one. */
    public synchronized void forceNext() {
        openIndex(nextIndex(true), true);
    }

    public synchronized void forcePrevious() {
        openIndex(previousIndex(true), true);
    }

    public synchronized boolean hasNext() {
        return nextIndex(true) >= 0;
    }

    public synchronized boolean hasPrevious() {
        return previousIndex(true) >= 0;
    }

    private int nextIndex(boolean force) {
        int size = mMediaList.size();
        if (size == 0) return -1;
        if (mRepeating == REPEAT_ONE && !force && hasMedia()) return mCurrentIndex;
        if (mShuffling && size > 1) return randomOtherIndex();
        if (mCurrentIndex + 1 < size) return mCurrentIndex + 1;
        return mRepeating == REPEAT_ALL ? 0 : -1;
    }

    private int previousIndex(boolean force) {
        int size = mMediaList.size();
        if (size == 0) return -1;
        if (mRepeating == REPEAT_ONE && !force && hasMedia()) return mCurrentIndex;
        if (mShuffling && size > 1) return randomOtherIndex();
        if (mCurrentIndex - 1 >= 0 && mCurrentIndex - 1 < size) return mCurrentIndex - 1;
        return mRepeating == REPEAT_ALL ? size - 1 : -1;
    }

    private int randomOtherIndex() {
        if (!hasMedia()) return mRandom.nextInt(mMediaList.size());
        int index = mRandom.nextInt(mMediaList.size() - 1);
        return index >= mCurrentIndex ? index + 1 : index;
    }

    public synchronized void shuffle() {
        mShuffling = !mShuffling;
        notifyUpdate();
    }

    public synchronized boolean isShuffling() {
        return mShuffling;
    }

    public synchronized void setRepeatType(int repeatType) {
        mRepeating = repeatType;
        notifyUpdate();
    }

    public synchronized int getRepeatType() {
        return mRepeating;
    }

    public synchronized long getTime() {
        return mMediaPlayer.getTime();
    }

    public synchronized void setTime(long time) {
        mMediaPlayer.setTime(time);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : mCallbacks) callback.updateProgress();
            }
        });
    }

    public synchronized long getLength() {
        return mMediaPlayer.getLength();
    }

    private final Media.EventListener mMediaListener = new Media.EventListener() {
        @Override
        public void onEvent(final Media.Event event) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : mCallbacks) callback.onMediaEvent(event);
                }
            });
        }
    };

    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (event.type == MediaPlayer.Event.EndReached) {
                synchronized (PlaybackService.this) {
                    // something else may have started meanwhile
                    if (mMediaPlayer.isPlaying()) return;
                    int next = nextIndex(false);
                    // with nothing after it, the queue stays at its last item, ended
                    if (next >= 0) openIndex(next, true);
                    else notifyUpdate();
                }
            }
            for (Callback callback : mCallbacks) callback.onMediaPlayerEvent(event);
        }
    };

    //========================================
    // current item
    //========================================

    public synchronized MediaWrapper getCurrentMediaWrapper() {
        return hasMedia() ? mMediaList.get(mCurrentIndex) : null;
    }

    public synchronized int getCurrentMediaPosition() {
        return mCurrentIndex;
    }

    public synchronized String getCurrentMediaLocation() {
        MediaWrapper media = getCurrentMediaWrapper();
        return media != null ? media.getLocation() : null;
    }

    public synchronized String getTitle() {
        MediaWrapper media = getCurrentMediaWrapper();
        return media != null ? media.getTitle() : null;
    }

    /**
     * "" for a song that names no artist: the players hand it on to the lyric lookup, which
     * builds a file name from it.
     */
    public synchronized String getArtist() {
        MediaWrapper media = getCurrentMediaWrapper();
        if (media == null) return null;
        return media.getArtist() != null ? media.getArtist() : "";
    }

    public synchronized String getAlbum() {
        MediaWrapper media = getCurrentMediaWrapper();
        return media != null ? media.getAlbum() : null;
    }

    /**
     * The cover as a URI: the artwork file, or for a song without one the default cover the
     * title picks (asset:///images/ListItem_Default_Cover_<last digit of its hash>.jpg).
     */
    public synchronized String getCoverPath() {
        MediaWrapper media = getCurrentMediaWrapper();
        if (media == null) return null;
        // items of the server's lists carry its art URL as artwork: the library's item has the file
        MediaWrapper item = MediaLibrary.getInstance().getMediaItem(media.getLocation());
        if (item != null) media = item;
        String artwork = media.getArtworkURL();
        if (artwork != null) return "file://" + artwork;
        String hash = String.valueOf(Math.abs(MurmurHash.hash32(media.getTitle())));
        return "asset:///images/ListItem_Default_Cover_" + hash.charAt(hash.length() - 1) + ".jpg";
    }

    //========================================
    // volume of the music stream
    //========================================

    /** The music stream's volume in percent. */
    public int getVolume() {
        int max = getMaxVolume();
        return max > 0 ? getCurrentVolume() * 100 / max : 0;
    }

    public void setVolume(int percent) {
        int volume = Math.round(Math.max(0, Math.min(100, percent)) * getMaxVolume() / 100f);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        notifyUpdate();
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    //========================================
    // media session and callbacks
    //========================================

    /** Takes the media keys (again) for this player, as a switch back to its source needs. */
    public synchronized void initMediaSession() {
        if (mMediaSession == null) {
            mMediaSession = new MediaSession(this, TAG);
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { play(); }
                @Override public void onPause() { pause(); }
                @Override public void onStop() { stop(); }
                @Override public void onSkipToNext() { next(); }
                @Override public void onSkipToPrevious() { previous(); }
                @Override public void onSeekTo(long pos) { setTime(pos); }
            }, mHandler);
        }
        mMediaSession.setActive(true);
        updateMediaSession();
    }

    private void updateMediaSession() {
        if (mMediaSession == null) return;
        MediaWrapper media = getCurrentMediaWrapper();
        if (media != null) {
            mMediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, media.getTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, media.getArtist())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, media.getAlbum())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, mMediaPlayer.getLength())
                    .build());
        }
        mMediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SEEK_TO)
                .setState(mMediaPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        mMediaPlayer.getTime(), 1f)
                .build());
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    private void notifyUpdate() {
        updateMediaSession();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : mCallbacks) callback.update();
            }
        });
    }

    /**
     * How an activity or fragment reaches the service: connect starts and binds it, and the
     * callback hears when it is there and when it is gone.
     */
    public static class Client {
        public interface Callback {
            void onConnected(PlaybackService service);
            void onDisconnected();
        }

        private final Context mContext;
        private final Callback mCallback;
        private boolean mBound = false;

        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (!mBound || !(service instanceof LocalBinder)) return;
                mCallback.onConnected(((LocalBinder) service).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBound = false;
                mCallback.onDisconnected();
            }
        };

        /**
         * An activity makes its Client as a field, before it has a base context, so the
         * application context is taken only when connecting.
         */
        public Client(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
        }

        public void connect() {
            if (mBound) return;
            Context app = mContext.getApplicationContext();
            Intent intent = new Intent(app, PlaybackService.class);
            app.startService(intent);
            mBound = app.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if (!mBound) return;
            mBound = false;
            mContext.getApplicationContext().unbindService(mServiceConnection);
            mCallback.onDisconnected();
        }
    }
}
