// Stand-in for BaseRecyclerViewAdapterHelper's listener.OnItemSwipeListener (com.github.CymChad, not served), written from its callers.
package com.chad.library.adapter.base.listener;

/**
 * Told the data index a row had when it was swiped away.
 */
public interface OnItemSwipeListener {
    void onItemSwiped(int pos);
}
