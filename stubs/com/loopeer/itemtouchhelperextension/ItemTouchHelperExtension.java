// Stand-in for loopeer's ItemTouchHelperExtension (com.loopeer.library:itemtouchhelperextension, not served), written from its callers.
package com.loopeer.itemtouchhelperextension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipes a RecyclerView row open to a set width, so that the layout beneath it shows, and keeps it
 * open until it is swiped back, another row is touched or unSelect closes it. The row's look while
 * it moves is drawn by Callback.onChildDraw; a row back at rest gets Callback.onResetView.
 */
public class ItemTouchHelperExtension extends RecyclerView.ItemDecoration {

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private float mSwipeWidthDefault;
    private boolean mUseBottomLayout;
    private int mTouchSlop;

    /** The row being swiped or standing open, and its horizontal offset. */
    private RecyclerView.ViewHolder mSelected;
    private float mDx;
    private boolean mActive;

    private RecyclerView.ViewHolder mDownHolder;
    private float mDownX;
    private float mDownY;
    private float mStartDx;
    private ValueAnimator mSettle;
    private final Canvas mRestCanvas = new Canvas();

    public ItemTouchHelperExtension(Callback callback) {
        mCallback = callback;
    }

    /** Width a row opens to. */
    public void setSwipeWidthDefault(float width) {
        mSwipeWidthDefault = width;
    }

    /**
     * Rows open no wider than their layout beneath, the view with id rowBG.
     */
    public void setBottomLayoutID() {
        mUseBottomLayout = true;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) return;
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(this);
            mRecyclerView.removeOnItemTouchListener(mTouchListener);
            mRecyclerView.removeOnChildAttachStateChangeListener(mAttachListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(mTouchListener);
            recyclerView.addOnChildAttachStateChangeListener(mAttachListener);
        }
    }

    /** Closes the open row at this adapter position at once. */
    public void unSelect(int position) {
        if (mSelected == null || mRecyclerView == null) return;
        if (mSelected.getAdapterPosition() != position && mSelected.getLayoutPosition() != position) return;
        stopSettle();
        mActive = false;
        rest(mSelected);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mSelected != null && mSelected.itemView.getParent() == parent) {
            mCallback.onChildDraw(c, parent, mSelected, mDx, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, mActive);
        }
    }

    /** Draws the row at offset 0 and tells the callback it is reset. */
    private void rest(RecyclerView.ViewHolder holder) {
        if (holder == mSelected) {
            mSelected = null;
            mDx = 0f;
        }
        mCallback.onChildDraw(mRestCanvas, mRecyclerView, holder, 0f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        mCallback.onResetView(holder);
    }

    /** The default width, but no wider than the row's layout beneath once that is measured. */
    private float openWidth(RecyclerView.ViewHolder holder) {
        float width = mSwipeWidthDefault;
        if (mUseBottomLayout) {
            View itemView = holder.itemView;
            int id = itemView.getResources().getIdentifier("rowBG", "id", itemView.getContext().getPackageName());
            View bottom = id == 0 ? null : itemView.findViewById(id);
            if (bottom != null && bottom.getWidth() > 0) {
                width = width > 0 ? Math.min(width, bottom.getWidth()) : bottom.getWidth();
            }
        }
        return width;
    }

    /** Swipe directions the callback allows, as {toward left, toward right}. */
    private boolean[] swipeDirections() {
        int swipeFlags = (mCallback.getMovementFlags() >> 8) & 0xff;
        boolean rtl = ViewCompat.getLayoutDirection(mRecyclerView) == ViewCompat.LAYOUT_DIRECTION_RTL;
        boolean left = (swipeFlags & ItemTouchHelper.LEFT) != 0
                || (swipeFlags & (rtl ? ItemTouchHelper.END : ItemTouchHelper.START)) != 0;
        boolean right = (swipeFlags & ItemTouchHelper.RIGHT) != 0
                || (swipeFlags & (rtl ? ItemTouchHelper.START : ItemTouchHelper.END)) != 0;
        return new boolean[] {left, right};
    }

    private float clamp(RecyclerView.ViewHolder holder, float dx) {
        boolean[] directions = swipeDirections();
        float width = openWidth(holder);
        float min = directions[0] ? -width : 0f;
        float max = directions[1] ? width : 0f;
        // A row standing open can always be moved back to rest.
        return Math.max(Math.min(min, 0f), Math.min(Math.max(max, 0f), dx));
    }

    /** Moves the selected row to the given offset; open rows are reported by onSwiped. */
    private void settle(final float target) {
        final RecyclerView.ViewHolder holder = mSelected;
        stopSettle();
        mSettle = ValueAnimator.ofFloat(mDx, target);
        mSettle.setDuration(150);
        mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (holder != mSelected) return;
                mDx = (Float) animation.getAnimatedValue();
                mRecyclerView.invalidate();
            }
        });
        mSettle.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled || holder != mSelected) return;
                mSettle = null;
                mDx = target;
                if (target == 0f) {
                    rest(holder);
                } else {
                    mRecyclerView.invalidate();
                    mCallback.onSwiped(holder);
                }
            }
        });
        mSettle.start();
    }

    private void stopSettle() {
        if (mSettle != null) {
            ValueAnimator settle = mSettle;
            mSettle = null;
            settle.cancel();
        }
    }

    private final RecyclerView.OnItemTouchListener mTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = e.getX();
                    mDownY = e.getY();
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    mDownHolder = child == null ? null : rv.getChildViewHolder(child);
                    if (mSelected != null && mDownHolder != mSelected) {
                        // Touching anywhere but the open row closes it.
                        mActive = false;
                        settle(0f);
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mActive) return true;
                    if (mDownHolder == null) return false;
                    float dx = e.getX() - mDownX;
                    float dy = e.getY() - mDownY;
                    if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) return false;
                    boolean open = mDownHolder == mSelected && mDx != 0f;
                    boolean[] directions = swipeDirections();
                    if (!open && !(dx < 0 ? directions[0] : directions[1])) return false;
                    stopSettle();
                    // A row still closing is put at rest before another one moves.
                    if (mSelected != null && mSelected != mDownHolder) rest(mSelected);
                    mStartDx = open ? mDx : 0f;
                    mSelected = mDownHolder;
                    mDx = mStartDx;
                    mDownX = e.getX();
                    mActive = true;
                    if (rv.getParent() != null) rv.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDownHolder = null;
                    if (mActive) release();
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!mActive || mSelected == null) return;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mDx = clamp(mSelected, mStartDx + e.getX() - mDownX);
                    rv.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDownHolder = null;
                    release();
                    break;
                default:
                    break;
            }
        }
    };

    /** The finger left the row: it opens if pulled past half the open width, else goes back. */
    private void release() {
        mActive = false;
        if (mSelected == null) return;
        float width = openWidth(mSelected);
        if (width > 0 && Math.abs(mDx) >= width / 2) {
            settle(mDx < 0 ? -width : width);
        } else {
            settle(0f);
        }
    }

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Rows come in at rest; only leaving rows need a reset.
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            // A row leaving the list (recycled or removed) must come back closed.
            if (mSelected != null && mSelected.itemView == view) {
                stopSettle();
                mActive = false;
                rest(mSelected);
            }
        }
    };

    /**
     * Says which way rows may be swiped open and draws a row at an offset; dX is the row's
     * horizontal offset, negative toward the left.
     */
    public abstract static class Callback {

        /** Movement flags as ItemTouchHelper.Callback.makeMovementFlags makes them; only swipe flags are used. */
        public abstract int getMovementFlags();

        /** Rows are only swiped here, never dragged, so no move is ever asked for. */
        public abstract boolean onMove();

        /** The row was swiped open. */
        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder);

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
        }

        /** The row is back at rest. */
        public void onResetView(RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0f);
        }
    }
}
