/*
 * Shows time-synced lyrics for a track. loadLrc asks LrcLoader for a lyric file, reads it whole,
 * and hands the text to the LyricTextView, which parses it. If no file exists yet, a status panel
 * is shown in its place. Each updateProgress call finds the line whose timestamp the playback time
 * has reached. It then highlights that line and starts the one shared ValueAnimator, whose
 * TransitionListener scrolls the ScrollView toward that line.
 */
package fm.whistle.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.util.Pair;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fm.whistle.remote.R;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.videolan.vlc.gui.view.LyricTextView;
import org.videolan.vlc.util.lyric.LrcLoader;

public final class LrcView {
    private static int animatinDuration = 1000;
    private Context mContext;
    private LyricTextView mTextView;
    private ScrollView mScrollView;
    private TransitionListener mTransitionListener;
    private ValueAnimator mTransitAnimator;
    private int mTextLineWidth = 0;
    private boolean hasLrc = false;
    private String mLrcContent = "";
    private SpannableString mLrcSpannableContent = null;
    private ArrayList<Integer> mTimeStamps = new ArrayList<>();
    private Map<Integer, Pair<Integer, Integer>> mIndexMap = new TreeMap<>();
    private ArrayList<Integer> mLineNoList = new ArrayList<>();
    private boolean mContinuePlayNextLyric = false;
    private int mCurrentIndex = 0;
    private LinearLayout lyricStatus;

    /**
     * Each frame re-reads the current scroll position as the start, so it moves the animated
     * fraction of the remaining distance, not of the first one. From 0 to an end of 300: fraction
     * 0.5 gives 150, then fraction 0.6 gives 150 + 0.6 × 150 = 240. Fraction 1.0 always lands
     * exactly on the end offset.
     */
    private final class TransitionListener implements ValueAnimator.AnimatorUpdateListener {
        private int mStartOffset = 0;
        private int mEndOffset = 0;

        @Override
        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
            mStartOffset = mScrollView.getScrollY();
            float start = mStartOffset;
            float distance = mEndOffset - mStartOffset;
            int y = (int) ((Float) valueAnimator.getAnimatedValue() * distance + start);
            mScrollView.scrollTo(0, y);
        }

        /**
         * Must be set before the animator starts, because every later frame aims at this value.
         */
        public final void setEndOffset(int offset) {
            mEndOffset = offset;
        }
    }

    public LrcView(Context context, ScrollView scrollView, LyricTextView lrcTextView, LinearLayout lyricStatus) {
        mContext = context;
        mScrollView = scrollView;
        mTextView = lrcTextView;
        this.lyricStatus = lyricStatus;
        mTextView.setParentScrollView(scrollView);
        mTransitionListener = new TransitionListener();
        // One animator is built here and reused for every line change; a linear interpolator makes
        // the fraction grow evenly over the duration.
        mTransitAnimator = new ValueAnimator();
        mTransitAnimator.addUpdateListener(mTransitionListener);
        mTransitAnimator.setInterpolator(new LinearInterpolator());
        mTransitAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animator) { }
            @Override
            public final void onAnimationEnd(Animator animator) {
            }
            @Override
            public final void onAnimationCancel(Animator animator) { }
            @Override
            public final void onAnimationRepeat(Animator animator) { }
        });
    }

    public final void loadLrc(String artist, String track) {
        lyricStatus.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mCurrentIndex = 0;
        try {
            if (mTextView != null && mScrollView != null) {
                String content = "";
                hasLrc = false;
                File lrcFile = LrcLoader.getLrcFile(artist, track);
                if (lrcFile != null) {
                    try (Reader is = new FileReader(lrcFile)) {
                        char[] buf = new char[1024];

                        // Reads in 1024-char chunks. If a read fails, whatever was read so far is
                        // still passed to setContent below; the reader is closed either way.
                        int rsz = 0;
                        while ( (rsz = is.read(buf)) > 0 ) {
                            content += String.copyValueOf(buf, 0, rsz);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even after a read failure, so the view may get partial or empty text;
                    // scrolling to 0 starts the new lyrics at the top.
                    mScrollView.setSmoothScrollingEnabled(true);
                    mTextView.setContent(content);
                    mScrollView.scrollTo(0, 0);
                } else {
                    // A null file swaps the lyric text for the downloading status; the old text
                    // view content is left as it was.
                    setLyricStatusText(mContext.getString(R.string.lyric_downloading));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateProgress(int time) {
        if (mTextView != null && mScrollView != null && mTextView.getTimeStamps().size() > 0) {
            // The loop stops at the first timestamp later than time, so timestamps are expected in
            // ascending order. With [0, 5000, 9000] and time 7000 it stops at 9000, giving index
            // 1. A time before the first stamp leaves index 0.
            int index = 0;
            for (int i = 0; i < mTextView.getTimeStamps().size() && time >= mTextView.getTimeStamps().get(i); i++) {
                index = i;
            }
            // Animates only when the line changes, so repeated calls within one line cause no
            // scrolling.
            if (mTextView.getLineNoList().size() > 0 && mCurrentIndex != index) {
                mCurrentIndex = index;
                // The line-number list maps a lyric index to its display row. With a line height
                // of 40 and a row of 3, the target scroll is 120.
                int endOffset = mTextView.getLineHeight() * mTextView.getLineNoList().get(index);
                mContinuePlayNextLyric = true;
                mTransitionListener.setEndOffset(endOffset);
                mTransitAnimator.setDuration(animatinDuration);
                mTransitAnimator.setFloatValues(0.0f, 1.0f);
                // Starting while a previous transition is running restarts it toward the new end
                // offset.
                mTransitAnimator.start();
                mTextView.setHighlightAtIndex(mCurrentIndex);
            }
        }
    }

    public final void setNoLrc() {
        // Shows the failure message in the status panel instead of the lyrics.
        setLyricStatusText(mContext.getString(R.string.lyric_failed));
    }

    /**
     * The status panel and the lyric text are never both visible: this method shows the panel and
     * hides the text.
     */
    private void setLyricStatusText(String status) {
        lyricStatus.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.INVISIBLE);
        ((TextView) lyricStatus.findViewById(R.id.lyric_status_text)).setText(status);
    }

}
