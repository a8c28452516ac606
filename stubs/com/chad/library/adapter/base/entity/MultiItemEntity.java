// Stand-in for BaseRecyclerViewAdapterHelper's entity.MultiItemEntity (com.github.CymChad, not served), written from its callers.
package com.chad.library.adapter.base.entity;

/**
 * A row of a BaseMultiItemQuickAdapter; itemType picks the row's layout.
 */
public class MultiItemEntity {

    protected int itemType;

    public int getItemType() {
        return itemType;
    }
}
