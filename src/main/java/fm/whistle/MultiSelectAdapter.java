/*
 * Abstract list adapter base that keeps selected positions in a position-to-Boolean map, plus a
 * selecting flag for subclasses to read.
 */
package fm.whistle;

import android.widget.BaseAdapter;

import java.util.HashMap;

public abstract class MultiSelectAdapter extends BaseAdapter {
    public final HashMap<Integer, Boolean> selectedItems() {
        return selectedItems;
    }

    public final void setSelectedItems(HashMap<Integer, Boolean> items) {
        // Stores the given map as the live selection and redraws rows.
        selectedItems = items;
        this.notifyDataSetChanged();
    }

    public final void setSelecting(boolean value) {
        selecting = value;
    }

    protected boolean selecting;
    protected HashMap<Integer, Boolean> selectedItems = new HashMap<>();
}
