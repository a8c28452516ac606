/*
 * Binds an apk list row whose root LinearLayout holds an ImageView and a TextView. It exposes the
 * two child views as fields and has no layout variables, so it only tracks whether its one initial
 * binding pass has run. The static bind method checks the root's tag, the constructor maps the
 * views, and executeBindings clears the pending flag.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.whistle.remote.R;

public final class ApklistItemBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Values are slots in the array that mapBindings returns. Slot 0 is the root, so the image
        // is slot 1 and the title is slot 2.
        sViewsWithIds.put(R.id.pkg_img, 1);
        sViewsWithIds.put(R.id.audio_item_title, 2);
    }

    public final TextView audioItemTitle;
    public final ImageView pkgImg;
    private final LinearLayout mboundView0;
    private long mDirtyFlags = -1;

    private ApklistItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.audioItemTitle = (TextView) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pkgImg = (ImageView) bindings[1];
        setRootTag(root);
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are stored, so every id returns false.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static ApklistItemBinding bind(View view, DataBindingComponent bindingComponent) {
        if (!"layout/apklist_item_0".equals(view.getTag()))
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());

        return new ApklistItemBinding(bindingComponent, view);
    }

}
