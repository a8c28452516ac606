// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (the native VLC engine): plays by the clock, makes no sound.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Time runs on SystemClock.uptimeMillis while playing, pause holds it, setTime moves it, and
 * reaching the media's length (when known) ends the item with an EndReached event. Events arrive on the main
 * thread, as libVLC hands them to the thread that listens.
 */
public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int TimeChanged = 0x10b;

        public final int type;

        protected Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(MediaPlayer.Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            EventListener listener;
            synchronized (MediaPlayer.this) {
                if (!mPlaying) return;
                mPlaying = false;
                mTime = mLength;
                listener = mListener;
            }
            // already on the main thread: told at once, before anything else can start
            if (listener != null) listener.onEvent(new Event(Event.EndReached));
        }
    };
    private EventListener mListener;
    private Media mMedia;
    private long mLength;
    /** Time at mStartedAt while playing, the held time otherwise. */
    private long mTime;
    private long mStartedAt;
    private boolean mPlaying;

    public MediaPlayer(LibVLC libVLC) {
    }

    public synchronized void setEventListener(EventListener listener) {
        mListener = listener;
    }

    /** Parses the media for its length, as opening it does. */
    public synchronized void setMedia(Media media) {
        halt();
        if (media != null) media.parse();
        mMedia = media;
        mTime = 0;
        mLength = media != null ? Math.max(0, media.getDuration()) : 0;
        post(Event.MediaChanged);
    }

    public synchronized Media getMedia() {
        return mMedia;
    }

    /** Starts or resumes; after the end it starts again from the beginning. */
    public synchronized void play() {
        if (mMedia == null || mPlaying) return;
        if (mLength > 0 && mTime >= mLength) mTime = 0;
        mPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        post(Event.Playing);
    }

    public synchronized void pause() {
        if (!mPlaying) return;
        halt();
        post(Event.Paused);
    }

    public synchronized void stop() {
        halt();
        mTime = 0;
        post(Event.Stopped);
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    public synchronized long getTime() {
        if (!mPlaying) return mTime;
        long time = mTime + SystemClock.uptimeMillis() - mStartedAt;
        return mLength > 0 ? Math.min(mLength, time) : time;
    }

    public synchronized void setTime(long time) {
        if (mMedia == null) return;
        mTime = Math.max(0, mLength > 0 ? Math.min(mLength, time) : time);
        if (mPlaying) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
        post(Event.TimeChanged);
    }

    public synchronized long getLength() {
        return mLength;
    }

    public synchronized void release() {
        halt();
        mMedia = null;
        mListener = null;
    }

    /** Holds the time where it is and cancels the pending end. */
    private void halt() {
        mTime = getTime();
        mPlaying = false;
        mHandler.removeCallbacks(mEnd);
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        // an unknown length (0) never ends by itself
        if (mLength > 0) mHandler.postAtTime(mEnd, mStartedAt + mLength - mTime);
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener;
                synchronized (MediaPlayer.this) {
                    listener = mListener;
                }
                if (listener != null) listener.onEvent(new Event(type));
            }
        });
    }
}
