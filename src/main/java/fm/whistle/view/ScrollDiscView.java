/*
 * Shows an image that spins on a 30 second loop and slides vertically as a pager-style position
 * and offset change. updateOffset stores the pair and redraws, and onDraw turns it into a
 * translation before drawing. stopRotate can remember the play time so the next startRotate
 * resumes at the same angle.
 */
package fm.whistle.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.facebook.drawee.view.SimpleDraweeView;

public class ScrollDiscView extends SimpleDraweeView {
    private int position;
    private float positionOffset;
    private long mPlayTime = 0l;
    private ValueAnimator mRotateAnimator = new ValueAnimator();

    public ScrollDiscView(Context context) {
        this(context, null);
    }

    public ScrollDiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRotation((float) animation.getAnimatedValue());
            }
        });
    }

    public void updateOffset(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centX = getWidth() / 2, centY = getHeight() / 2;
        setPivotY(centY);
        setPivotX(centX);

        // Position 1 sits half its height down; otherwise it moves from a full height down at
        // offset 0 to half at offset 1.
        if (position == 1)
            setTranslationY(getHeight() / 2);
        else setTranslationY(getHeight() - getHeight() / 2 * positionOffset);
        super.onDraw(canvas);
    }

    public void startRotate() {
        if (!mRotateAnimator.isRunning()) {
            mRotateAnimator.setFloatValues(0, 360);
            mRotateAnimator.setDuration(30000);
            mRotateAnimator.setInterpolator(new LinearInterpolator());
            mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mRotateAnimator.start();
            // Seeking after start resumes from the play time saved by stopRotate, or from 0 after
            // a reset.
            mRotateAnimator.setCurrentPlayTime(mPlayTime);
        }
    }

    public void stopRotate(boolean reset) {
        if (mRotateAnimator.isRunning()) {
            // Without reset the current play time is kept for the next startRotate.
            if (!reset)
                mPlayTime = mRotateAnimator.getCurrentPlayTime();
            else mPlayTime = 0;
            mRotateAnimator.cancel();
        }
    }

}
