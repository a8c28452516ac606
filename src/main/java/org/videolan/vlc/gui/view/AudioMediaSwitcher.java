package org.videolan.vlc.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fm.whistle.PlaybackService;

/**
 * Shows the current media and turns gestures on it into switches: a horizontal fling to the right
 * asks for the previous media (1), to the left for the next one (3), and a tap is reported as
 * onTouchClick. Locally the media comes from the PlaybackService, remotely from a status reply.
 */
public abstract class AudioMediaSwitcher extends FrameLayout {

    private AudioMediaSwitcherListener mAudioMediaSwitcherListener;
    private final GestureDetector mDetector;

    public AudioMediaSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mAudioMediaSwitcherListener != null)
                    mAudioMediaSwitcherListener.onTouchClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || mAudioMediaSwitcherListener == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                // Only a mostly horizontal move of at least a fifth of the width switches.
                if (Math.abs(dx) < getWidth() / 5f || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
                    return false;
                mAudioMediaSwitcherListener.onMediaSwitched(dx > 0
                        ? AudioMediaSwitcherListener.PREVIOUS_MEDIA : AudioMediaSwitcherListener.NEXT_MEDIA);
                return true;
            }
        });
    }

    public void setAudioMediaSwitcherListener(AudioMediaSwitcherListener l) {
        mAudioMediaSwitcherListener = l;
    }

    /**
     * Shows the service's current media; nothing changes while it has none.
     */
    public void updateMedia(PlaybackService service) {
        if (service == null || !service.hasMedia())
            return;
        showMedia(service.getTitle(), service.getArtist(), service.getCoverPath());
    }

    /**
     * Shows the media of a remote status reply; artUrl is the full URL of its cover.
     */
    public void updateRemote(String title, String artist, String artUrl) {
        showMedia(title, artist, artUrl);
    }

    private void showMedia(String title, String artist, String artUrl) {
        removeAllViews();
        addMediaView(LayoutInflater.from(getContext()), title, artist, artUrl);
    }

    protected abstract void addMediaView(LayoutInflater inflater, String title, String artist, String artUrl);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    public interface AudioMediaSwitcherListener {
        int PREVIOUS_MEDIA = 1;
        int NEXT_MEDIA = 3;

        void onMediaSwitched(int direction);

        void onTouchClick();
    }
}
