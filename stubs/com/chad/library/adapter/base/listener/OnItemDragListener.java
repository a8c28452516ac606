// Stand-in for BaseRecyclerViewAdapterHelper's listener.OnItemDragListener (com.github.CymChad, not served), written from its callers.
package com.chad.library.adapter.base.listener;

/**
 * Told the data index of a dragged row when the drag starts and where it ends.
 */
public interface OnItemDragListener {
    void onItemDragStart(int pos);

    void onItemDragEnd(int pos);
}
