/*
 * Makes a text view's shadow radius swing from 1 to 16 density-independent pixels and back, one
 * second each way, with no end. Each frame uses the text's current colour, so the glow follows
 * colour changes. Start and stop both post their work to the activity's UI thread, so callers on
 * any thread can use them.
 */
package fm.whistle.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Makes the text of a view glow: a shadow in the text's own colour that grows and shrinks
 * continuously. Glowing starts when it is built.
 */
public final class GlowingText {
    private static final float MIN_RADIUS = 1f;
    private static final float MAX_RADIUS = 16f;

    private final Activity mActivity;
    private final TextView mView;
    private final ValueAnimator mAnimator;

    public GlowingText(Activity activity, Context context, TextView view) {
        mActivity = activity;
        mView = view;
        final float density = context.getResources().getDisplayMetrics().density;
        // Radii are scaled by screen density, so at a density of 2 the shadow swings between 2 and
        // 32 pixels.
        mAnimator = ValueAnimator.ofFloat(MIN_RADIUS * density, MAX_RADIUS * density);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Zero offsets centre the shadow under the glyphs, so it reads as a glow rather
                // than a drop shadow.
                mView.setShadowLayer((float) animation.getAnimatedValue(), 0, 0, mView.getCurrentTextColor());
            }
        });
        startGlowing();
    }

    public void startGlowing() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The guard stops a second start from restarting a cycle that is already running.
                if (!mAnimator.isStarted()) {
                    mAnimator.start();
                }
            }
        });
    }

    public void stopGlowing() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAnimator.cancel();
                // Cancelling alone would leave the last radius drawn; a zero radius removes the
                // shadow.
                mView.setShadowLayer(0, 0, 0, 0);
            }
        });
    }
}
