/*
 * Drives ArcSeekBar with synthetic MotionEvents on a 400 by 200 layout. It checks how a touch
 * position maps to progress, that a touch away from the ring is refused, and that lifting the
 * finger reaches the stop-tracking listener. A second test builds the bar without attributes and
 * checks that it lays out, takes progress and draws onto a bitmap canvas.
 */
package fm.whistle.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import fm.whistle.whistle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcSeekBarTest {

    /**
     * Down time and event time are both now, with meta state 0.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dragAlongTheArcMovesProgressAndReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, "150px")
                .addAttribute(R.attr.ringWidth, "10px")
                .addAttribute(R.attr.trackWidth, "2px")
                .addAttribute(R.attr.highlightSlidingEnabled, "true")
                .build();
        ArcSeekBar bar = new ArcSeekBar(activity, attrs);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 200);
        // A one-element array lets the anonymous listener record the bar it was handed.
        final ArcSeekBar[] stopped = new ArcSeekBar[1];
        bar.seekBarChangeListener = new OnArcSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(ArcSeekBar seekBar) {
                stopped[0] = seekBar;
            }
        };

        // radius 150px from the attributes: a touch at the top of the ring is half way
        assertEquals(true, bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 50)));
        // The arc's centre is at (200, 200), so (200, 50) lies 150px straight above it, on the
        // ring at mid arc: progress 50 of 100.
        assertEquals(50, bar.getProgress());
        // a touch far inside the ring is refused, and leaves the bar taking progress
        assertEquals(false, bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 190)));
        bar.setProgress(30);
        // setProgress still takes effect after the refused touch.
        assertEquals(30, bar.getProgress());
        // dragging to the right end of the arc reaches the maximum
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 350, 199));
        // (350, 199) lies 150px right of the centre and 1px above it, at the arc's right end, so
        // the drag reaches 100.
        assertEquals(100, bar.getProgress());
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, 350, 199));
        assertSame(bar, stopped[0]);
        // a touch on the left side of the arc, at 45 degrees
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200 - 106, 200 - 106));
        // (94, 94) is 106px left of and above the centre, about 150px away along the 45 degree
        // line: a quarter of the half circle, so progress 25.
        assertEquals(25, bar.getProgress());
    }

    @Test
    public void aBarMadeInCodeDrawsAndTakesProgress() {
        ArcSeekBar bar = new ArcSeekBar(Robolectric.buildActivity(Activity.class).setup().get());
        // There is no measure call here; layout alone gives the bar its 400 by 200 bounds before
        // it draws.
        bar.layout(0, 0, 400, 200);
        bar.setProgress(40);
        assertEquals(40, bar.getProgress());
        bar.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
    }
}
