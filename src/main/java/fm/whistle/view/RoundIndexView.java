/*
 * Draws a rotating index wheel: a large translucent disc whose center sits above the view, with
 * tag characters laid around its rim, and lets the user turn it by dragging, flinging or tapping a
 * tag. Tags from setTags are repeated to about 30 slots; startAngle holds the wheel's rotation and
 * mCurrentIndex the slot resting at the bottom. Drags change startAngle directly, flings feed the
 * inertia animator, and each release ends in locate, whose bounce animator snaps or turns the
 * wheel onto a slot and then reports it to the OnRotateListener. A 5 second timer then hides the
 * wheel through the show animator unless touches or movement rewind it.
 */
package fm.whistle.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;

import org.videolan.vlc.Utility;

public class RoundIndexView extends View {

    /** control the view show or not visible */
    private boolean mShow = false;

    /** color of index circle wheel */
    private final int mWheelColor = (0xAA << 24) | 0x555555;
    /** width of index circle wheel */
    private final float ringWidth = 4f;

    /** all tags shown on the wheel */
    private String mAllTags = "#";
    /** origin string */
    String originalAllTags = "";
    /** show tags */
    private char[] mTags = new char[mAllTags.length()];
    /**
     * Parallel to mTags: a false slot is drawn gray, is skipped when the wheel snaps, and cannot
     * be picked by a tap.
     */
    boolean[] tagAvailable = new boolean[mAllTags.length()];

    /** GlobalOffset to show */
    private float mGlobalYOffset = 0;
    /** offset value for show effect */
    private float mYOffset = 0;

    /** start angle of first tag */
    private float startAngle = 0;

    /** round rect for offset circle */
    private RectF mRoundRect = new RectF();
    /**
     * Slot of mAllTags treated as sitting at the bottom of the wheel; it is drawn 1.5 times larger
     * and is set by getAngleOffset.
     */
    private int mCurrentIndex = 0;

    // Listeners
    private ShowListener mShowListener;
    private InertiaListener mInertiaListener;
    private PostPositionListener mPostPositionListener;

    // Animators
    private ValueAnimator mShowAnimator;
    private ValueAnimator mInertiaAnimator;
    private ValueAnimator mPositionAnimator;
    /** start a timer after animation over, if no touchEvent occurs, hide the View */
    private ValueAnimator mTimerAnimator;

    private OnRotateListener mOnRotateListener;

    private GestureDetector mDetector;
    /**
     * Set by any scroll or fling so that the ACTION_UP ending that gesture is not taken as a tap
     * on a tag; cleared on every ACTION_UP.
     */
    boolean touchHandled;

    public interface OnRotateListener {
        void onPositionChanged(int newIndex);
    }

    public void setOnRotateListener(OnRotateListener listener) {
        mOnRotateListener = listener;
    }

    public RoundIndexView(Context context) {
        this(context, null);
    }

    public RoundIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mShowListener = new ShowListener();
        // Animates mYOffset between 0 and mGlobalYOffset, sliding the disc in or out of view in
        // 300 ms.
        mShowAnimator = new ValueAnimator();
        mShowAnimator.setDuration(300);
        mShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mShowAnimator.addUpdateListener(mShowListener);
        mShowAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // mShow is still false at the start of a show run, so the view is made visible
                // before it slides in.
                if (!mShow)
                    setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // mShow flips only when a run ends, so show and hide ignore calls while one is
                // running, and the view goes GONE only after it has slid out.
                mShow = !mShow;
                if (!mShow)
                    setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        mInertiaListener = new InertiaListener();
        // Turns the wheel after a fling; its value is a per-frame rotation in radians that decays
        // to 0.
        mInertiaAnimator = new ValueAnimator();
        mInertiaAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        mInertiaAnimator.addUpdateListener(mInertiaListener);
        mInertiaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mInertiaAnimator.isRunning())
                    mInertiaAnimator.setCurrentPlayTime(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the spin stops, snaps the wheel onto the nearest available slot.
                if (mPostPositionListener != null)
                    locate(getAngleOffset(-1));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mPostPositionListener = new PostPositionListener();
        mPositionAnimator = new ValueAnimator();
        // Plays the final turn onto a slot; locate sets its values, delay and duration before each
        // run.
        mPositionAnimator.setDuration(500);
        mPositionAnimator.setInterpolator(new BounceInterpolator());
        mPositionAnimator.addUpdateListener(mPostPositionListener);
        mPositionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The modulo maps a repeated slot back to its position in the string given to
                // setTags: with 7 tags repeated into 28 slots, slot 23 reports 2.
                if (mOnRotateListener != null && originalAllTags.length() > 0)
                    mOnRotateListener.onPositionChanged(mCurrentIndex % originalAllTags.length());
                // Starts the idle countdown once the wheel settles; its values are never read,
                // only its end matters.
                if (!mTimerAnimator.isRunning()) {
                    mTimerAnimator.setFloatValues(1, 0);
                    mTimerAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        mTimerAnimator = new ValueAnimator();
        // Other handlers rewind this timer to 0 on touch or movement, so the wheel hides only
        // after 5 seconds without either.
        mTimerAnimator.setDuration(5000);
        mTimerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                hide();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });


        resetTags();
        // set view touch listeners
        mDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float toX = e2.getX();
                float toY = e2.getY();
                float fromX = toX - distanceX;
                float fromY = toY - distanceY;

                // Each tangent is dx/dy of a point relative to the wheel center, i.e. of its angle
                // from the downward vertical; the difference formula tan(a-b) = (tan a - tan b) /
                // (1 + tan a tan b) gives the angle swept between the two points, within (-90, 90)
                // degrees.
                float tan1 = (fromX - mRoundRect.centerX()) / (fromY - mRoundRect.centerY());
                float tan2 = (toX - mRoundRect.centerX()) / (toY - mRoundRect.centerY());
                float mDeltaRadian = (float) Math.atan((tan2 - tan1) / (1 + tan1 * tan2));
                // The swept angle is added with its sign reversed, and Java's remainder keeps
                // startAngle within (-360, 360) with its sign.
                startAngle += (float) Utility.Rad2Deg(-mDeltaRadian);
                startAngle %= 360;
                invalidate();
                touchHandled = true;
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mainly horizontal flings faster than 1000 px/s spin the wheel; the spin
                // lasts as many milliseconds as the speed, capped at 2000, so 1500 px/s runs for
                // 1500 ms.
                if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 1000) {
                    int dura = (Math.abs(velocityX) > 2000 ? 2000 : (int) Math.abs(velocityX));
                    mInertiaAnimator.setDuration(dura);
                    // Starts at 0.1 rad (about 5.7 degrees) per frame in the fling's direction and
                    // eases to 0.
                    mInertiaAnimator.setFloatValues(velocityX / Math.abs(velocityX) / 10, 0);
                    mInertiaAnimator.start();
                }
                touchHandled = true;
                return false;
            }
        });
        // Because the callbacks above return false, the detector reports events as unhandled and
        // the view then also passes them to onTouchEvent, which handles taps and releases.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });
    }

    public void setTags(String tags) {
        // Rejects an empty string with a log entry; a null argument throws NullPointerException at
        // length().
        if (tags.length() > 0 && tags.length() > 0) {
            originalAllTags = tags;
            // Repeats the tags so the wheel holds close to 30 slots, picking whichever repeat
            // count lands nearer 30, ties going to the larger: 7 tags give 30/7 = 4 repeats and 28
            // slots since 28 is nearer than 35; 8 tags give 3, bumped to 4 for 32 slots; 40 tags
            // give 0, bumped to 1.
            int baseSize = 30;
            int repeat = 1;
            if (tags.length() != 0)
                repeat = baseSize / tags.length();
            if (Math.abs(tags.length() * repeat - baseSize) >= Math.abs(tags.length() * (repeat + 1) - baseSize))
                repeat += 1;
            mTags = new char[tags.length() * repeat];
            tagAvailable = new boolean[tags.length() * repeat];
            for (int i = 0; i < tags.length() * repeat; i++) {
                mTags[i] = tags.charAt(i % (tags.length()));
                // Each slot's character is copied from tags, so every slot is marked available
                // here.
                tagAvailable[i] = tags.contains(String.valueOf(mTags[i]));
            }
            this.mAllTags = new String(mTags);
        } else
            Log.e("RoundIndexView", "setTags: tags length must be positive");
    }

    /**
     * show has a non-zero distance to slide only after this sets mGlobalYOffset; setting mYOffset
     * as well draws the wheel at its shown depth on the next draw.
     */
    public void setOffset() {
        mGlobalYOffset = 150;
        mYOffset = 150;
    }

    public boolean isHidden() {
        return !mShow;
    }

    public void show() {
        // Ignored while already shown or mid-animation; the end listener sets mShow.
        if (!mShow && !mShowAnimator.isRunning()) {
            mShowAnimator.setFloatValues(0, mGlobalYOffset);
            mShowAnimator.start();
        }
    }

    public void hide() {
        if (mShow && !mShowAnimator.isRunning()) {
            mShowAnimator.setFloatValues(mGlobalYOffset, 0);
            mShowAnimator.start();
        }
    }

    /**
     * Finds the first slot holding targetGroup and turns the wheel to it at once, taking the
     * shorter way round; if the character is absent, index ends at mTags.length.
     */
    public void setCurrentIndex(char targetGroup) {
        int index = 0;
        for (char c : mTags)
            if (c == targetGroup)
                break;
            else
                ++index;
        // Any pending auto-hide countdown restarts from zero.
        if (mTimerAnimator.isRunning())
            mTimerAnimator.setCurrentPlayTime(0);
        startAngle += getAngleOffset(index);
        startAngle %= 360;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The wheel is a circle whose radius equals the view width, centered half a width across
        // and one width above the top edge, so with no offset its lowest point touches y = 0;
        // mYOffset pushes it down so the bottom mYOffset pixels of the disc show.
        RectF globalRect = new RectF(-getWidth() / 2, -getWidth() * 2, getWidth() + getWidth() / 2, 0);
        globalRect.offset(0, mYOffset);
        // Kept for getRadius and the touch code, which all measure against the last drawn circle.
        mRoundRect = globalRect;
        Path path = new Path();
        path.addArc(mRoundRect, 0, 360);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mPaint.setColor(mWheelColor);
        canvas.drawPath(path, mPaint);

        // draw ring
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(ringWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xAAAAAAAA);
        canvas.drawArc(mRoundRect, 0, 360, false, mPaint);

        drawTags(canvas);
    }

    private void resetTags() {
        for (int i = 0; i < mTags.length; i++)
            mTags[i] = 0;
    }

    private void drawTags(Canvas canvas) {
        float textSize = Utility.dp2px(getContext(), 16f);
        float centerX = mRoundRect.centerX();
        float centerY = mRoundRect.centerY();
        // Slot i is centered at startAngle + i * perAngle degrees; 30 slots give 12 degrees each.
        float perAngle = (360f / mAllTags.length());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        float halfPerAngle = getPerAngle() / 2;
        // Half the chord length across one slot, since the chord is 2r·sin(half angle); used to
        // center each character on its chord.
        float sinAngle = getRadius() * (float) Math.sin(Utility.Deg2Rad(halfPerAngle));

        for (int i = 0; i < mAllTags.length(); i++) {
            float centerAngle = startAngle + (perAngle * i);
            // Angle 0 points straight down from the center, as x uses sin and y uses cos; the
            // chord runs from one slot edge to the other, so text at the bottom reads left to
            // right.
            float fromX = centerX + getRadius() * (float) Math.sin(Utility.Deg2Rad(centerAngle - halfPerAngle));
            float fromY = centerY + getRadius() * (float) Math.cos(Utility.Deg2Rad(centerAngle - halfPerAngle));
            float toX = centerX + getRadius() * (float) Math.sin(Utility.Deg2Rad(centerAngle + halfPerAngle));
            float toY = centerY + getRadius() * (float) Math.cos(Utility.Deg2Rad(centerAngle + halfPerAngle));
            if (!tagAvailable[i])
                paint.setColor(getResources().getColor(android.R.color.darker_gray));
            else
                paint.setColor(getResources().getColor(android.R.color.white));
            if (i == mCurrentIndex)
                paint.setTextSize(textSize * 1.5f);
            else
                paint.setTextSize(textSize);
            Path path = new Path();
            path.moveTo(fromX, fromY);
            path.lineTo(toX, toY);
            // The horizontal offset of half the chord minus half the text size roughly centers the
            // glyph; the negative vertical offset lifts it toward the center.
            canvas.drawTextOnPath(mAllTags.toCharArray(), i, 1, path, sinAngle - textSize / 2, -textSize / 5, paint);
        }
    }

    /**
     * Returns the degrees to add to startAngle to bring a slot to the bottom, and updates
     * mCurrentIndex to that slot. A target of 0 or more is reached by the shorter way round from
     * mCurrentIndex; a negative target rounds the current rotation to the nearest whole slot,
     * moving on to the nearest available slot if needed.
     */
    private float getAngleOffset(int targetIndex) {
        float angleOffset = 0;
        if (mAllTags.length() == 0)
            return 0;
        // a negative index snaps the wheel to the nearest available tag
        if (targetIndex >= 0) {
            // The step is wrapped into -n/2 < offset <= n/2. With 30 slots of 12 degrees, current
            // 0 and target 20, offset 20 exceeds 15, becomes -10, and the wheel turns +120
            // degrees.
            int offset = targetIndex - mCurrentIndex;
            if (offset < 0)
                offset += mAllTags.length();
            if (offset > (mAllTags.length() / 2))
                offset -= mAllTags.length();
            angleOffset = -offset * getPerAngle();
            mCurrentIndex = targetIndex;
            Log.i("RoundIndexView", "getAngleOffset: index:" + targetIndex + "currentIndex" + mCurrentIndex + ", offsetToTarget:" + offset + ", delta:" + angleOffset);
        } else {
            // Rounds startAngle to the nearest multiple of the slot angle: with 12-degree slots
            // and startAngle 40, index is 3 and the raw offset 8 exceeds 6, so it becomes -4 and
            // the wheel settles at 36.
            int index = (int) Math.floor(startAngle / getPerAngle()) % mAllTags.length();
            angleOffset = (getPerAngle() - (startAngle - index * getPerAngle())) % 360;
            if (angleOffset > (getPerAngle() / 2))
                angleOffset = -(getPerAngle() - angleOffset);
            // The slot at the bottom after the snap is the negated multiple, wrapped into range
            // and reduced by one when the snap rounds up. For startAngle 40, -3 wraps to 27, and
            // 36 + 27 * 12 = 360 is the bottom; for startAngle -40, floor gives -4, the offset is
            // +4, and slot 3 ends at the bottom.
            if ((index = -index) <= 0) {
                index = (index + mAllTags.length()) % mAllTags.length();
                if (angleOffset > 0)
                    if (index - 1 < 0) {
                        index = mAllTags.length() - 1;
                    } else
                        --index;
            } else {
                if (angleOffset > 0)
                    if (index - 1 > 0) {
                        --index;
                    } else
                        index = 0;
            }
            // For a target of -1 this reduces to the snapped slot being unavailable.
            if ((targetIndex != -1 && targetIndex != index) || !tagAvailable[index]) {
                if (targetIndex > 0 && targetIndex < mAllTags.length() && tagAvailable[index]) {
                    if (targetIndex < index)
                        angleOffset += (index - targetIndex) * getPerAngle();
                    else {
                        int offset = targetIndex - index;
                        if (offset > (mAllTags.length() / 2))
                            angleOffset += (mAllTags.length() + index - targetIndex) * getPerAngle();
                        else
                            angleOffset = -(offset * getPerAngle() + angleOffset);
                    }
                    mCurrentIndex = targetIndex;
                } else {
                    // Looks outward one slot at a time in both directions for the first available
                    // slot; a higher slot needs the wheel turned back by i slots, a lower one
                    // forward. The smaller turn wins and a tie goes to the higher slot; if none is
                    // found the plain snap offset is returned and mCurrentIndex is left as it was.
                    float moreAngle = 360;
                    float lessAngle = 360;
                    for (int i = 1; i < mAllTags.length(); i++) {
                        int moreIndex = (index + i) % mAllTags.length();
                        int lessIndex = (index - i) >= 0 ? (index - i) : (mAllTags.length() + (index - i)) % mAllTags.length();
                        if (tagAvailable[moreIndex])
                            moreAngle = angleOffset - i * getPerAngle();
                        if (tagAvailable[lessIndex])
                            lessAngle = angleOffset + i * getPerAngle();
                        // find one pos, return it
                        if (moreAngle != 360 || lessAngle != 360) {
                            mCurrentIndex = moreIndex;
                            angleOffset = moreAngle;
                            if (Math.abs(lessAngle) < Math.abs(moreAngle)) {
                                angleOffset = lessAngle;
                                mCurrentIndex = lessIndex;
                            }
                            break;
                        }
                    }
                }
            } else
                mCurrentIndex = index;
        }
        return angleOffset;
    }

    /**
     * Turns the wheel by delta degrees through the bounce animator after a 100 ms delay, first
     * zeroing the listener's running total so its steps sum to delta.
     */
    private void locate(float delta) {
        Log.w("RoundIndexView", "locate:" + delta);
        // longer animation when delta spans more than one unit (group)
        mPostPositionListener.init();
        mPositionAnimator.setFloatValues(0, delta);
        mPositionAnimator.setStartDelay(100);
        // 200 ms per slot spanned, rounded up: 4 degrees over 12-degree slots takes 200 ms, 120
        // degrees takes 2000 ms, and 0 gives a zero-length run.
        mPositionAnimator.setDuration((int) Math.ceil(Math.abs(delta) / getPerAngle()) * 200);
        mPositionAnimator.start();
    }

    private float getPerAngle() {
        return (360 / (float) mAllTags.length());
    }

    private float getRadius() {
        return mRoundRect.width() / 2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asks the parent not to intercept, so drags on the wheel are not taken over by a
        // scrolling container.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch restarts the idle countdown.
                if (mTimerAnimator.isRunning())
                    mTimerAnimator.setCurrentPlayTime(0);
                break;
            case MotionEvent.ACTION_UP: {
                float upX = event.getX();
                float upY = event.getY();
                // Angle of the release point from the downward vertical, in degrees within (-90,
                // 90), and its distance from the wheel center; the same sign convention as
                // drawTags, positive to the right below the center.
                float upAngle = (float) Utility.Rad2Deg(Math.atan((upX - mRoundRect.centerX()) / (upY - mRoundRect.centerY())));
                float upRadius = (float) Math.sqrt((upX - mRoundRect.centerX()) * (upX - mRoundRect.centerX()) + (upY - mRoundRect.centerY()) * (upY - mRoundRect.centerY()));
                // testDeltaIndex becomes the number of slots between the bottom and the slot
                // nearest the release angle, and delta its distance in degrees from that slot's
                // center. With 12-degree slots, 25 gives index 2 and delta 1; -25 gives remainder
                // 11, folded to 1, and also index 2.
                float delta = Math.abs(upAngle - (int) Math.floor(upAngle / getPerAngle()) * getPerAngle());
                int testDeltaIndex = (int) Math.floor(Math.abs(upAngle) / getPerAngle());
                if (upAngle < 0 && delta < getPerAngle() / 2) testDeltaIndex++;
                else if (upAngle > 0 && delta > getPerAngle() / 2) testDeltaIndex++;
                if (delta > getPerAngle() / 2)
                    delta = getPerAngle() - delta;
                Log.w("RoundIndexView", "touch angle:" + upAngle + " dist:" + (int) (getRadius() - upRadius) + " delta:" + delta + " index:" + testDeltaIndex);
                int selectedIndex = -1;
                // Counts as a tap only off the bottom slot, within 3 degrees of a slot center and
                // within 50 px of the rim.
                if (testDeltaIndex > 0 && (delta < 3 || (getPerAngle() - delta) < 3) && Math.abs(getRadius() - upRadius) < 50) {
                    int testIndex = (mCurrentIndex + testDeltaIndex) % mAllTags.length();
                    Log.i("RoundIndexView", "goal! angle:" + upAngle + ", testIndex:" + testIndex);
                    if (!touchHandled && tagAvailable[testIndex]) {
                        // A release left of center counts slots downward from mCurrentIndex,
                        // wrapping past 0.
                        if (upAngle < 0 && (mCurrentIndex - testDeltaIndex) >= 0)
                            testIndex = mCurrentIndex - testDeltaIndex;
                        else if (upAngle < 0)
                            testIndex = mAllTags.length() + mCurrentIndex - testDeltaIndex;
                        selectedIndex = testIndex;
                        Log.i("RoundIndexView", "goal handled! angle:" + upAngle + ", testIndex:" + testIndex);
                    }
                }
                // Either turns to the tapped slot or, with -1, snaps to the nearest available one.
                locate(getAngleOffset(selectedIndex));
                touchHandled = false;
                Log.i("RoundIndexView", "onTouchEvent: Up");
                break;
            }
        }
        return true;
    }

    /**
     * Applies the bounce animation as per-frame steps rather than absolute angles, so startAngle
     * can also be changed by drags or setCurrentIndex while it runs; the steps add up to the
     * latest animated value.
     */
    private final class PostPositionListener implements ValueAnimator.AnimatorUpdateListener {
        private float mStep = 0f;
        private float total = 0f;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (mTimerAnimator.isRunning())
                mTimerAnimator.setCurrentPlayTime(0);
            // The step is the animated value minus what was already applied: values 0, 5, 9 yield
            // steps 5 then 4.
            mStep = (float) animation.getAnimatedValue() - total;
            total += mStep;
            startAngle = (startAngle + mStep) % 360;
            invalidate();
        }

        public void init() {
            mStep = total = 0;
        }
    }

    /**
     * Adds the decaying radians-per-frame value, converted to degrees, on every frame, so the
     * total spin depends on the frame rate as well as the duration.
     */
    private final class InertiaListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (mTimerAnimator.isRunning())
                mTimerAnimator.setCurrentPlayTime(0);
            float deltaRotateAngle = (Float) animation.getAnimatedValue(); //set by inertia
            startAngle = (startAngle + (float) Utility.Rad2Deg(deltaRotateAngle)) % 360;
            invalidate();
        }
    }

    private final class ShowListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float yOffset = (float) animation.getAnimatedValue(); //set by showing/hiding
            // Ending a running snap jumps it to its final angle, so the wheel is not still turning
            // while it slides.
            if (mPositionAnimator != null && mPositionAnimator.isRunning())
                mPositionAnimator.end();
            mYOffset = yOffset;
            invalidate();
        }
    }
}
