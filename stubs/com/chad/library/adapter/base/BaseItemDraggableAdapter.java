// Stand-in for BaseRecyclerViewAdapterHelper's BaseItemDraggableAdapter (com.github.CymChad, not served), written from its callers.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.util.Collections;
import java.util.List;

/**
 * A BaseQuickAdapter whose rows can be dragged to another place (a long press starts the drag) and
 * swiped away, through an ItemTouchHelper with an ItemDragAndSwipeCallback. A drag moves the item
 * in the data list; a swipe removes it from the data list.
 */
public abstract class BaseItemDraggableAdapter<T> extends BaseQuickAdapter<T> {

    private ItemTouchHelper mItemTouchHelper;
    private boolean mItemDragEnabled;
    private boolean mItemSwipeEnabled;
    private OnItemDragListener mOnItemDragListener;
    private OnItemSwipeListener mOnItemSwipeListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void enableDragItem(ItemTouchHelper itemTouchHelper) {
        mItemTouchHelper = itemTouchHelper;
        mItemDragEnabled = true;
    }

    public void enableSwipeItem() {
        mItemSwipeEnabled = true;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        mOnItemDragListener = listener;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener listener) {
        mOnItemSwipeListener = listener;
    }

    public boolean isItemDraggable() {
        return mItemDragEnabled;
    }

    public boolean isItemSwipeEnable() {
        return mItemSwipeEnabled;
    }

    /** True for a data row (not the header or the empty view). */
    public boolean isItemRow(RecyclerView.ViewHolder holder) {
        return getDataPosition(holder) >= 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BaseViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (viewType != HEADER_VIEW && viewType != EMPTY_VIEW) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!mItemDragEnabled || mItemTouchHelper == null || getDataPosition(holder) < 0) return false;
                    mItemTouchHelper.startDrag(holder);
                    return true;
                }
            });
        }
        return holder;
    }

    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (mOnItemDragListener != null) mOnItemDragListener.onItemDragStart(getDataPosition(holder));
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = getDataPosition(source);
        int to = getDataPosition(target);
        if (from < 0 || to < 0 || from == to) return;
        // Moves one item and shifts the ones between, e.g. [a, b, c, d] from 0 to 2 gives [b, c, a, d].
        if (from < to) {
            for (int i = from; i < to; i++) Collections.swap(mData, i, i + 1);
        } else {
            for (int i = from; i > to; i--) Collections.swap(mData, i, i - 1);
        }
        notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (mOnItemDragListener != null) mOnItemDragListener.onItemDragEnd(getDataPosition(holder));
    }

    public void onItemSwiped(RecyclerView.ViewHolder holder) {
        int position = getDataPosition(holder);
        if (position < 0) return;
        mData.remove(position);
        notifyItemRemoved(holder.getAdapterPosition());
        if (mOnItemSwipeListener != null) mOnItemSwipeListener.onItemSwiped(position);
    }
}
