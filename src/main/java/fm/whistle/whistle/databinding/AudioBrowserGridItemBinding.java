/*
 * Binds an audio grid cell: a RelativeLayout root with a cover image and a title TextView. Callers
 * pass an adapter ListItem and a MediaWrapper through setVariable, which stores each one, sets its
 * dirty bit and requests a rebind. executeBindings then reads the bits and writes the title. The
 * title prefers the media's own title and falls back to the item's title when that is null. The
 * cover view is exposed as a field but is not written here.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import fm.whistle.remote.R;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

public final class AudioBrowserGridItemBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.cover, 2);
    }

    public final SimpleDraweeView cover;
    public final TextView title;
    private final RelativeLayout mboundView0;
    private AudioBrowserListAdapter.ListItem mItem;
    private MediaWrapper mMedia;
    /**
     * Bit 0x4 marks the item as changed, 0x20 the media, and 0x200 the initial full pass. Starting
     * at -1 keeps hasPendingBindings true until the constructor sets the initial bit.
     */
    private long mDirtyFlags = -1;

    private AudioBrowserGridItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.cover = (SimpleDraweeView) bindings[2];
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title = (TextView) bindings[1];
        this.title.setTag(null);
        setRootTag(root);
        synchronized (this) {
            mDirtyFlags = 0x200L;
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
        boolean variableSet = true;
        switch (variableId) {
            // accepted but not used by this layout
            case 3:
            case 4:
            case 6:
            case 7:
            case 14:
            case 19:
            case 20:
                break;
            case 11:
                this.mItem = (AudioBrowserListAdapter.ListItem) variable;
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                notifyPropertyChanged(11);
                super.requestRebind();
                break;
            case 13:
                this.mMedia = (MediaWrapper) variable;
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                notifyPropertyChanged(13);
                super.requestRebind();
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock, so a setter running during this pass
        // adds new bits for the next pass instead of having them wiped.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String mediaTitle = null;
        AudioBrowserListAdapter.ListItem item = mItem;
        boolean mediaTitleNull = false;
        String titleItem = null;
        MediaWrapper media = mMedia;
        String titleText = null;

        // 0x224 covers item, media or initial. Any of them recomputes the title, since either
        // source can change which text shows.
        if ((dirtyFlags & 0x224L) != 0) {
            if (media != null) {
                // read media.title
                mediaTitle = media.getTitle();
            }
            // read media.title == null
            mediaTitleNull = mediaTitle == null;
            if ((dirtyFlags & 0x224L) != 0) {
                if (mediaTitleNull) {
                    // 0x800 records that the fallback is needed, so item.mTitle is read only then.
                    // For example, with media null, mediaTitle stays null, 0x800 is set and the
                    // text becomes item.mTitle, or null if the item is null too.
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
        }
        if ((dirtyFlags & 0x800L) != 0) {

            if (item != null) {
                // read item.title
                titleItem = item.mTitle;
            }
        }
        if ((dirtyFlags & 0x224L) != 0) {
            // read media.title == null ? item.title : media.title
            titleText = mediaTitleNull ? titleItem : mediaTitle;
        }
        if ((dirtyFlags & 0x224L) != 0) {
            TextViewBindingAdapter.setText(this.title, titleText);
        }
    }

    public static AudioBrowserGridItemBinding bind(View view, DataBindingComponent bindingComponent) {
        if (!"layout/audio_browser_grid_item_0".equals(view.getTag()))
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());

        return new AudioBrowserGridItemBinding(bindingComponent, view);
    }

}
