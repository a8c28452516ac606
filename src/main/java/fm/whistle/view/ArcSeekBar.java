/*
 * A half-circle seek bar drawn as stacked filled circles centred on the bottom middle of the view,
 * so only their upper halves show, with a slider dot on the outer edge placed by progress. Touches
 * become progress through their angle around that pivot: 0 at the left end and max at the right
 * end. Progress can also glide to 60 through a 200 ms linear animation. The mProgressSettable flag
 * is cleared while a drag or that animation runs, and setProgress is ignored then. onDraw writes
 * slideBlockX/Y, and the next touch down reads them to tell a grab of the dot from a tap on the
 * ring.
 */
package fm.whistle.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import fm.whistle.whistle.R;

import org.videolan.vlc.Utility;

public class ArcSeekBar extends View {

    /**
     * May be null; only its onStopTrackingTouch is called, once when a touch ends or is cancelled.
     */
    OnArcSeekBarChangeListener seekBarChangeListener;

    /**
     * Set by an accepted touch down and cleared on up or cancel; together with
     * highlightSlidingEnabled it makes onDraw paint the coloured highlight ring.
     */
    boolean sliding = false;
    boolean highlightSlidingEnabled = false;

    /**
     * Stored as floats so the animator and setMax can hold fractional values; getMax and
     * getProgress truncate them to int.
     */
    private float
            // Progress: 0--100 or 0--max
            max,
            progress;

    /**
     * False while a drag or the progress animation is under way, so outside setProgress calls
     * cannot fight the user or the animation.
     */
    private boolean
        mProgressSettable = true,
        hideSlideBlock;

    private Paint paint;

    private float
        radius,
        ringWidth,
        trackWidth,
        sliderRadius;

    private int
        centreColor,
        trackColor,
        ringColor,
        sliderColor;

    /**
     * Centre of the slide block as last drawn, in view coordinates; onDraw writes it and
     * ACTION_DOWN compares the touch against it.
     */
    private float slideBlockX, slideBlockY;

    private ValueAnimator mProgressAnimator;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        max = 100;
        progress = 0;
        paint = new Paint();
        mProgressAnimator = new ValueAnimator();

        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator)
            {

                // Writes the field directly rather than calling setProgress, because
                // mProgressSettable is false for the whole animation and setProgress would drop
                // the value.
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        mProgressAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public final void onAnimationCancel(Animator animator)
            {
            }
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                mProgressSettable = true;
            }
            @Override
            public final void onAnimationRepeat(Animator animator)
            {
            }
            @Override
            public final void onAnimationStart(Animator animator)
            {
                // Blocks setProgress until onAnimationEnd restores the flag; end() in the down
                // handler also reaches onAnimationEnd.
                mProgressSettable = false;
            }
        });

        /** Get custom attrs */
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ArcSeekBar);

        // The fallback dimensions are raw pixels.
        radius = typeArray.getDimension(R.styleable.ArcSeekBar_radius, 300);
        ringWidth = typeArray.getDimension(R.styleable.ArcSeekBar_ringWidth, 16);
        trackWidth = typeArray.getDimension(R.styleable.ArcSeekBar_trackWidth, 4);
        sliderRadius = typeArray.getDimension(R.styleable.ArcSeekBar_sliderRadius, 15);

        centreColor = typeArray.getColor(R.styleable.ArcSeekBar_centreColor, 0xFF2F2F2F);
        trackColor = typeArray.getColor(R.styleable.ArcSeekBar_trackColor, 0xFFFFFFFF);
        ringColor = typeArray.getColor(R.styleable.ArcSeekBar_ringColor, 0xFF888888);
        sliderColor = typeArray.getColor(R.styleable.ArcSeekBar_sliderColor, 0xFFFFFFFF);

        hideSlideBlock = typeArray.getBoolean(R.styleable.ArcSeekBar_hideSlideBlock, false);
        highlightSlidingEnabled = typeArray.getBoolean(R.styleable.ArcSeekBar_highlightSlidingEnabled, false);

        typeArray.recycle();

    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        // Progress from 0 to max maps onto these 180 degrees of the upper half-circle.
        int sweepAngle = 180;

        int width = getWidth(), height = getHeight();

        // Outermost first; each circle is painted over the previous one, leaving bands: outer
        // track, ring, inner track, then the centre disc. With radius 300, ringWidth 16 and
        // trackWidth 4 the radii are 324, 320, 304 and 300.
        float[] radiusList = {
                radius + 2 * trackWidth + ringWidth,
                radius + trackWidth + ringWidth,
                radius  + trackWidth,
                radius};
        int[] colors = {trackColor, ringColor, trackColor, centreColor};

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        for(int i = 0; i < 4; i++){
            paint.setColor(colors[i]);
            // The pivot sits on the bottom edge, so the lower half of every circle falls outside
            // the view.
            canvas.drawCircle(getWidth() / 2.0F, getHeight(), radiusList[i], paint);
        }

        if(highlightSlidingEnabled && sliding){
            // With ringWidth 16 this strokes a circle at radius + 10.
            final float WHEEL_LIGHT_RADIUS = radius + ringWidth / 2 + 2;
            final int[] mColors = new int[] {0xFFFFC180, 0xFF80EBFF, 0xFFB9FF80, 0xFFFFFF80, 0xFFFFC180};
            final SweepGradient sweepGradient = new SweepGradient((float)width / 2, (float)height,
                    mColors, new float[] {0.0f, 0.5f, 0.667f, 0.833f, 1.0f});
            Paint mColorWheelPaint = new Paint();
            mColorWheelPaint.setShader(sweepGradient);
            mColorWheelPaint.setStyle(Paint.Style.STROKE);
            mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);
            mColorWheelPaint.setAntiAlias(true);
            mColorWheelPaint.setStrokeWidth(ringWidth);

            RectF mColorWheelRectangle = new RectF();
            mColorWheelRectangle.set((float)width / 2 - WHEEL_LIGHT_RADIUS, (float)height - WHEEL_LIGHT_RADIUS,
                    (float)width / 2 + WHEEL_LIGHT_RADIUS, (float)height + WHEEL_LIGHT_RADIUS);

            // Android arc angles run clockwise from 3 o'clock, so starting at 180 begins at the
            // left end and sweeps up over the top. The sweep is 30 plus the progress share of 180:
            // progress 50 of 100 gives 120 degrees, and max gives 210.
            canvas.drawArc(mColorWheelRectangle, 180, 30 + progress / max * sweepAngle, false, mColorWheelPaint);

            // Mask the highlight ring except for a transparent window around the current progress
            final int[] maskColors = new int[] {0xFF888888, 0x00888888, 0x00888888, 0xFF888888, 0xFF888888};
            // Sweep positions count whole turns clockwise from 3 o'clock, so 0.5 is the left end
            // and progress fraction p adds p/2. For p = 0.5 the stops are 0.5, 0.75 (straight up)
            // and 0.833. The ring is clear from the left end to the progress point, then fades
            // back to grey over the next 30 degrees.
            final float[] maskPositions = new float[] {0.0f, 0.5f, 0.5f + ((progress / max) / 2),
                    0.5f + (((progress / max) + (1 / 6f)) / 2), 1.0f};
            final SweepGradient maskGradient = new SweepGradient((float)width / 2, (float)height,
                    maskColors, maskPositions);
            mColorWheelPaint.setShader(maskGradient);
            mColorWheelRectangle.set((float)width / 2 - WHEEL_LIGHT_RADIUS, (float)height - WHEEL_LIGHT_RADIUS,
                    (float)width / 2 + WHEEL_LIGHT_RADIUS, (float)height + WHEEL_LIGHT_RADIUS);

            // The full-circle mask is grey everywhere except that window, covering the rest of the
            // highlight.
            canvas.drawArc(mColorWheelRectangle, 180, 360, false, mColorWheelPaint);
        }

        if(!hideSlideBlock) {
            // Draw slide block
            float sliderCircleRadius = radius + 2 * trackWidth + ringWidth;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sliderColor);
            // Equals PI * progress / max; progress 0 gives 0 (left end), half of max gives PI/2
            // (top), and max gives PI (right end).
            float rad = (float) Math.PI * (sweepAngle * progress / max) / 180;
            slideBlockX = width / 2.0F - (float) Math.cos(rad) * sliderCircleRadius;
            // For PI/2 this puts the dot at x = width/2 and y = height - sliderCircleRadius, on
            // the outer edge of the outermost circle.
            slideBlockY = height - (float) Math.sin(rad) * sliderCircleRadius;

            canvas.drawCircle(slideBlockX, slideBlockY, sliderRadius, paint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        float x = event.getX();
        float y = event.getY();
        // Half-size of the square around the slide block that counts as grabbing it: a 24 dp box
        // in all.
        float sensibility = Utility.dp2px(this.getContext(), 12);

        float distanceFromPivot;

        // Distance from the bottom-centre pivot, used to accept taps only near the ring.
        distanceFromPivot = (float)Math.sqrt( (x -  (float)getWidth() / 2) *(x -  (float)getWidth() / 2) + (y - (float)getHeight()) * ( y -  (float)getHeight()));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sliding = true;
                Log.w("ArcSeekBar", "Action down");
                mProgressSettable = false;
                if(mProgressAnimator.isRunning())
                {
                    mProgressAnimator.end();
                }
                if (Math.abs(slideBlockX - x) > sensibility
                        || Math.abs(slideBlockY - y) > sensibility) {
                    // Not on the slide block: accept touches close to the ring only
                    if (distanceFromPivot - radius <= 20 && radius - distanceFromPivot <= 80) {
                        // Reached when the distance lies between radius - 80 and radius + 20
                        // pixels, for example 220 to 320 for radius 300. The tap jumps progress to
                        // the touch angle and re-enables setProgress at once.
                        handled = true;
                        setValue(x, y);
                        mProgressSettable = true;
                    } else {
                        // Returning false on ACTION_DOWN stops the rest of this gesture from being
                        // delivered, so no UP comes to undo the down's state: undone here.
                        handled = false;
                        sliding = false;
                        mProgressSettable = true;
                    }
                } else {
                    // A grab of the block leaves mProgressSettable false until up or cancel, so
                    // only the drag moves progress.
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.w("ArcSeekBar", "Action move x:" + x + " y:" + y);
                // Moves reach here only after ACTION_DOWN returned true, so each follows an
                // accepted down.
                mProgressSettable = false;
                setValue(x, y);
                handled = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            // Cancel is handled like up so an interrupted drag still re-enables setProgress and
            // tells the listener.
            case MotionEvent.ACTION_UP:
                sliding = false;
                invalidate();
                Log.w("ArcSeekBar", "Action up");
                mProgressSettable = true;
                Log.w("ArcSeekBar", "mProgressSettable:" + mProgressSettable);

                if(seekBarChangeListener != null){
                    seekBarChangeListener.onStopTrackingTouch(this);
                }

                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }


    public final int getMax()
    {
        return (int) max;
    }

    public final void setMax(int max)
    {
        // Keeps the same fraction and must run before this.max changes: progress 30 of 100 with a
        // new max of 200 becomes 60.
        progress = (progress / this.max) * max;
        this.max = max;
    }

    public final synchronized int getProgress()
    {
        return (int) progress;
    }

    public final void setProgress(float progress)
    {
        if(mProgressSettable)
        {
            // Out-of-range values are clamped; calls during a drag or animation are dropped, not
            // queued.
            this.progress = getAvailableValue(progress);
            invalidate();
        }

    }

    public final void startAutoSetProgress()
    {
        if(mProgressSettable && !mProgressAnimator.isRunning())
        {
            mProgressAnimator.setDuration(200L);
            // Animates from the current progress to 60, or to max when max is below 60; the start
            // listener then blocks setProgress until it ends.
            mProgressAnimator.setFloatValues(progress, getAvailableValue(60));
            mProgressAnimator.start();
        }
    }

    /**
     * Clamps to the closed range 0 to max; for example -5 gives 0, and 150 with max 100 gives 100.
     */
    private float getAvailableValue(float ivalue) {
        float value = ivalue;
        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    private void setValue(float x, float y) {
        float width = getWidth();
        width = width / 2;
        float height = getHeight();

        // Rebases onto the pivot: x grows to the left of the centre and y grows upward from the
        // bottom edge.
        x = width - x;
        y = height - y;

        // Touches near or below the bottom edge snap to an end: atan2(0, x) is 0 for a touch left
        // of centre and PI for one on the right.
        if(y < 5)
            y = 0;

        float angle = (float) Math.atan2(y, x);
        // The angle runs from 0 to PI, so a touch straight above the pivot gives PI/2, which with
        // max 100 becomes progress 50; the int cast drops the fraction.
        this.progress = getAvailableValue((int) (max * angle / Math.PI));
        invalidate();
    }
}
