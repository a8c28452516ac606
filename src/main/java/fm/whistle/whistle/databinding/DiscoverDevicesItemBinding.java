/*
 * Wraps one device-list item layout in typed view fields. bind checks the root view's tag, then
 * the constructor maps the views by index, stores them and marks the binding dirty so a rebind is
 * queued. No variables are accepted, so executeBindings only clears the dirty flags.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.whistle.remote.R;
import fm.whistle.view.IconButton;

public final class DiscoverDevicesItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps child view ids to their indexes in the array from mapBindings; index 0 holds the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.btn_logo, 1);
        sViewsWithIds.put(R.id.title, 2);
    }

    public final IconButton btnLogo;

    public final LinearLayout discoverDevicesItem;

    public final TextView title;

    private long mDirtyFlags = -1L;

    private DiscoverDevicesItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // 3 is the view count: the root plus the two children with ids.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.btnLogo = (IconButton) bindings[1];
        this.discoverDevicesItem = (LinearLayout) bindings[0];
        // Clears the root's layout tag that bind checked, before setRootTag stores this binding on
        // the root.
        this.discoverDevicesItem.setTag(null);
        this.title = (TextView) bindings[2];
        setRootTag(root);
        synchronized (this) {
            // 1 marks the initial rebind as pending, so hasPendingBindings reports true until
            // executeBindings resets the flags to 0.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        // There are no variables, so every id is rejected with false.
        return false;
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static DiscoverDevicesItemBinding bind(final View view, final DataBindingComponent bindingComponent) {
        // A view whose tag is null or any other value throws here.
        if (!"layout/discover_devices_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DiscoverDevicesItemBinding(bindingComponent, view);
    }
}
