/*
 * Binds an audio recycler row whose LinearLayout root holds a cover image, a title, a subtitle and
 * a footer view. It exposes them as fields and has no layout variables, so this class writes
 * nothing into them. Construction maps the views, clears the root's tag and schedules one pass,
 * which only clears the pending flag.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import fm.whistle.remote.R;

public final class AudioBrowserItemRecyclerBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Each id maps to its slot in the five-element array from mapBindings. Slot 0 is the root,
        // which needs no id.
        sViewsWithIds.put(R.id.cover, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.subtitle, 3);
        sViewsWithIds.put(R.id.footer, 4);
    }

    public final LinearLayout audioBrowserItemRecycler;
    public final SimpleDraweeView cover;
    public final View footer;
    public final TextView subtitle;
    public final TextView title;
    private long mDirtyFlags = -1;

    private AudioBrowserItemRecyclerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.audioBrowserItemRecycler = (LinearLayout) bindings[0];
        this.audioBrowserItemRecycler.setTag(null);
        this.cover = (SimpleDraweeView) bindings[1];
        this.footer = (View) bindings[4];
        this.subtitle = (TextView) bindings[3];
        this.title = (TextView) bindings[2];
        setRootTag(root);
        synchronized (this) {
            // Bit 0x1 is the single pending pass. executeBindings zeroes it, which makes
            // hasPendingBindings return false.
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

    public static AudioBrowserItemRecyclerBinding bind(View view, DataBindingComponent bindingComponent) {
        // Any other tag, null included, throws RuntimeException.
        if (!"layout/audio_browser_item_recycler_0".equals(view.getTag()))
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());

        return new AudioBrowserItemRecyclerBinding(bindingComponent, view);
    }

}
