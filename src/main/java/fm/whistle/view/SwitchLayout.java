/*
 * Flips between child views with a half-turn rotation. addItem registers each child and hides all
 * but the current one. setCurrentItem picks the outgoing and incoming views and runs a 0 to 180
 * degree animation. Each animation frame stores the angle and invalidates, and onDraw turns the
 * outgoing view by the angle and the incoming one by 180 plus the angle, both around the bottom
 * centre. The update listener is attached in onAttachedToWindow, so frames only reach angle once
 * the layout is attached.
 */
package fm.whistle.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 翻转切换View,继承RelativeLayout
 */

public class SwitchLayout extends RelativeLayout {
    /**
     * Index into items of the view on show; starting at 0 keeps the first added view visible.
     */
    private int curItem = 0;
    public static String TAG = "SwitchLayout";
    private OnLayoutSwitchListener switchLister;
    private ValueAnimator switchAnimator = new ValueAnimator();
    /**
     * Children in the order added; each entry's position equals its index in this list.
     */
    private final ArrayList<ItemInfo> items = new ArrayList<>();
    /**
     * Outgoing and incoming views of a flip; set by setCurrentItem and cleared by onDraw once the
     * angle reaches 180.
     */
    private View hideView;
    private View showView;
    /**
     * Current rotation in degrees, from 0 to 180.
     */
    private float angle = 0;


    static final class ItemInfo {
        View object;
        int position;
    }

    public SwitchLayout(Context context) {
        super(context);
    }

    public SwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setWillNotDraw(false);

        //do not remove this, the onDraw valid only can called when View class setWillNotDraw false
        switchAnimator.setDuration(1000);
        // one listener, however often the layout is attached again
        switchAnimator.removeAllUpdateListeners();
        switchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The cast holds because setCurrentItem feeds the animator float values.
                angle = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });    }
    @Override
    protected void onDraw(Canvas canvas) {
        if (hideView != null && showView != null) {
            int pivotX = this.getWidth() / 2;
            // The pivot is the bottom centre: in a 400 by 300 layout both views turn about (200,
            // 300), so they swing below the bottom edge.
            int pivotY = this.getHeight();
            hideView.setPivotX(pivotX);
            hideView.setPivotY(pivotY);
            showView.setPivotX(pivotX);
            showView.setPivotY(pivotY);
        }

        if (hideView != null && showView != null) {
            hideView.setRotation(angle);
            // At angle 0 the incoming view sits at 180, upside down, and at angle 180 it reaches
            // 360, upright, while the outgoing view ends upside down.
            showView.setRotation(180 + angle);
            hideView.setVisibility(View.VISIBLE);
            showView.setVisibility(View.VISIBLE);
            // The exact compare matches only the frame carrying the end value 180; then the
            // outgoing view is hidden and the pair is dropped, so later draws leave the rotations
            // alone.
            if (angle == 180) {
                hideView.setVisibility(View.INVISIBLE);
                hideView = null;
                showView = null;
            }
        }
        super.onDraw(canvas);
    }

    public final void setCurrentItem(int item) {
        // Out-of-range indices are clamped: with three items, 5 becomes 2 and -1 becomes 0. With
        // no items, a non-negative index clamps to -1 and items.get throws.
        if (item < 0) {
            item = 0;
        } else if (item >= items.size()) {
            item = items.size() - 1;
        }

        // Asking for the current index again starts no animation.
        if (curItem != item) {
            ItemInfo hideInfo = items.get(curItem);
            ItemInfo showInfo = items.get(item);
            hideView = hideInfo.object;
            showView = showInfo.object;
            curItem = item;
            switchAnimator.setFloatValues(0f, 180f);
            switchAnimator.start();
        }
    }

    /**
     * Duplicates are found by reference, so the same View instance is added only once.
     */
    public final void addItem(View v) {
        // Avoid duplicate additions
        boolean shouldAdd = true;
        for (ItemInfo info : items) {
            if (info.object == v) {
                shouldAdd = false;
                break;
            }
        }

        if (shouldAdd) {
            ItemInfo ii = new ItemInfo();
            ii.position = items.size();
            ii.object = v;
            items.add(ii);
            // Only the entry at curItem stays visible; with curItem 0, the second and later views
            // start invisible.
            if (curItem != ii.position)
                v.setVisibility(View.INVISIBLE);
        }
        if (shouldAdd) {
            addView(v);
        }
    }

    public final void setOnSwitchListener(OnLayoutSwitchListener listener) {
        switchLister = listener;
    }

    //目前无任何接口
    public interface OnLayoutSwitchListener {
    }


}
