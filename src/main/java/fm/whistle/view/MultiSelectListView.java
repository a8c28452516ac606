/*
 * Adds a selection mode to a ListView. Selected positions are kept in a position-to-true map, and
 * the map is pushed to the adapter after every change. A long press enters editing and selects the
 * pressed row. OnMultiItemClickListener toggles rows, and the select button switches between
 * selecting all and clearing. After each change, processButtonStatus relabels that button, and a
 * delegate is told when editing starts or ends. init must run first, because setEditing uses the
 * adapter and title bar it stores.
 */
package fm.whistle.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.whistle.MultiSelectAdapter;
import fm.whistle.remote.R;

import java.util.HashMap;

public class MultiSelectListView extends ListView {

    private Toolbar mToolbar;
    private MultiSelectAdapter mAdapter;
    private TextView mTitleText;
    private Toolbar mTitlebar;
    /**
     * 0 means not every row is selected, so the button selects all; 1 means all are selected, so
     * the button clears them.
     */
    private int mSelectButtonStatus;
    /**
     * In single mode a click replaces the selection, and the title's selected-count text is not
     * updated.
     */
    boolean singleSelected = false;
    private boolean mIsEditing = false;

    protected Button mCancelButton = null;
    protected Button mSelectButton = null;
    private MultiSelectDelegate mSelectDelegate;
    private HashMap<Integer, Boolean> mSelectedItems = new HashMap<Integer, Boolean>();

    public MultiSelectListView(Context context) {
        super(context);
    }

    public MultiSelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setSingleSelected() {
        singleSelected = true;
    }

    /**
     * The toolbar, title text and buttons may be null and are checked, but setEditing uses
     * titlebar without a check, so it must be non-null.
     */
    public final void init(Toolbar titlebar, Toolbar toolbar, MultiSelectAdapter adapter, TextView titleText, Button selectButton, Button cancelButton, MultiSelectDelegate selectDelegate) {
        this.mTitlebar = titlebar;
        this.mToolbar = toolbar;
        this.mSelectButton = selectButton;
        this.mCancelButton = cancelButton;
        this.mTitleText = titleText;
        this.mAdapter = adapter;
        this.mSelectDelegate = selectDelegate;

        if (this.mSelectButton != null) {
            this.mSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Select-all rebuilds the map from position 0 to count − 1. With 4 rows the
                    // map holds 4 entries, the title shows 4, and the status becomes 1.
                    if (mSelectButtonStatus == 0) {
                        mSelectedItems.clear();
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            mSelectedItems.put(i, true);
                        }
                        mAdapter.setSelectedItems(mSelectedItems);
                        if (mTitleText != null)
                            mTitleText.setText(getContext().getString(R.string.title_selected) + " " + mSelectedItems.size());
                        processButtonStatus();
                    } else {
                        mSelectedItems.clear();
                        mAdapter.setSelectedItems(mSelectedItems);
                        if (mTitleText != null)
                            mTitleText.setText(getContext().getString(R.string.title_selected) + " " + mSelectedItems.size());
                        processButtonStatus();
                    }
                }
            });
        }

        if (this.mCancelButton != null) {
            this.mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    setEditing(false);
                }
            });
        }

        this.setAdapter(mAdapter);
        // Only the long-click listener is registered here; OnMultiItemClickListener has to be set
        // as the item click listener separately.
        this.setOnItemLongClickListener(onMultiSelectItemLongClickListener);
    }

    public final HashMap<Integer, Boolean> selectedItems() {
        return mAdapter.selectedItems();
    }

    public final boolean isEditing() {
        return mIsEditing;
    }

    /**
     * Leaving editing clears the selection, so every new editing session starts empty. The
     * delegate is notified before the toolbars change visibility.
     */
    public final void setEditing(boolean enabled) {
        mIsEditing = enabled;
        mAdapter.setSelecting(enabled);
        if (enabled) {
            if (mSelectDelegate != null) {
                mSelectDelegate.onStartEditing();
            }
            if (mToolbar != null)
                mToolbar.setVisibility(View.VISIBLE);
            mTitlebar.setVisibility(View.VISIBLE);
        } else {
            if (mSelectDelegate != null) {
                mSelectDelegate.onEndEditing();
            }
            mSelectedItems.clear();
            mAdapter.setSelectedItems(mSelectedItems);
            if (mToolbar != null)
                mToolbar.setVisibility(View.GONE);
            mTitlebar.setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemLongClickListener onMultiSelectItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Acts only when a delegate exists, allows selection and editing is off. Returning true
        // marks the long press as handled; otherwise false leaves it to other handling.
        public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mSelectDelegate != null && mSelectDelegate.selectable() && !mIsEditing) {
                setEditing(true);
                mSelectedItems.put(position, true);
                mAdapter.setSelectedItems(mSelectedItems);
                if (!singleSelected && mTitleText != null)
                    mTitleText.setText(getContext().getString(R.string.title_selected) + " " + mSelectedItems.size());
                processButtonStatus();
                return true;
            }
            return false;
        }
    };

    public class OnMultiItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A row already in the map is removed and a missing one is added, so a second click on
            // the same row deselects it.
            if (!singleSelected) {
                if (mSelectedItems.get(position) != null) {
                    mSelectedItems.remove(position);
                } else {
                    mSelectedItems.put(position, true);
                }
                mAdapter.setSelectedItems(mSelectedItems);
                if (mTitleText != null)
                    mTitleText.setText(getContext().getString(R.string.title_selected) + " " + mSelectedItems.size());
            } else {
                // Single mode keeps at most one entry by clearing before adding.
                mSelectedItems.clear();
                mSelectedItems.put(position, true);
                mAdapter.setSelectedItems(mSelectedItems);
            }
            processButtonStatus();
        }
    }

    private void processButtonStatus() {
        if (mSelectButton != null) {
            // Uses >= against the adapter count, so an empty list with no selection (0 >= 0) also
            // shows the selected label and status 1.
            if (mSelectedItems.size() >= mAdapter.getCount()) {
                mSelectButtonStatus = 1;
                mSelectButton.setText(getContext().getString(R.string.icon_selected));
            } else {
                mSelectButtonStatus = 0;
                mSelectButton.setText(getContext().getString(R.string.icon_select));
            }
        }
    }

    /**
     * All three methods have defaults, so a subclass overrides only what it needs. Being a
     * non-static inner class, an instance needs an enclosing MultiSelectListView.
     */
    public abstract class MultiSelectDelegate {
        public void onStartEditing() {
        }

        public void onEndEditing() {
        }

        public boolean selectable() {
            return true;
        }
    }

}
