/*
 * Binds an audio list row: a LinearLayout with a select toggle, a length label, a cover image, a
 * title and a subtitle. setVariable and setMedia store the cover string, list item, media,
 * selected and selecting values, each raising its own dirty bit and requesting a rebind.
 * executeBindings snapshots the bits and updates only the views whose inputs changed. Selecting
 * swaps the visibility of the select button and the length label, cover sets the cover's
 * visibility, selected picks the select icon text, and item plus media produce the title and
 * subtitle. The static bind method checks the root tag before construction.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import fm.whistle.remote.R;
import fm.whistle.view.IconTextView;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

public final class AudioBrowserItemBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Only the playing-stopped icon is located by id, in slot 6. It is bound to no variable,
        // and the constructor does not clear its tag.
        sViewsWithIds.put(R.id.playing_stopped, 6);
    }

    public final SimpleDraweeView cover;
    public final LinearLayout layoutItem;
    public final TextView length;
    public final IconTextView playingStopped;
    public final IconTextView selectButton;
    public final TextView subtitle;
    public final TextView title;
    private String mCover;
    private AudioBrowserListAdapter.ListItem mItem;
    private MediaWrapper mMedia;
    private boolean mSelected;
    private boolean mSelecting;
    /**
     * Bits: 0x4 item, 0x10 selecting, 0x20 media, 0x80 cover, 0x100 selected, 0x200 the initial
     * full pass. Higher bits are set inside executeBindings to record which branch each choice
     * took.
     */
    private long mDirtyFlags = -1;

    private AudioBrowserItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.cover = (SimpleDraweeView) bindings[3];
        this.cover.setTag(null);
        this.layoutItem = (LinearLayout) bindings[0];
        this.layoutItem.setTag(null);
        this.length = (TextView) bindings[2];
        this.length.setTag(null);
        this.playingStopped = (IconTextView) bindings[6];
        this.selectButton = (IconTextView) bindings[1];
        this.selectButton.setTag(null);
        this.subtitle = (TextView) bindings[5];
        this.subtitle.setTag(null);
        this.title = (TextView) bindings[4];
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
            case 6:
            case 7:
            case 14:
                break;
            case 4:
                this.mCover = (String) variable;
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                notifyPropertyChanged(4);
                super.requestRebind();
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
                // Media goes through setMedia, so outside callers and setVariable share one path
                // that marks bit 0x20.
                setMedia((MediaWrapper) variable);
                break;
            case 19:
                // Unboxing a null Boolean here throws NullPointerException, and a value of another
                // type throws ClassCastException.
                this.mSelected = (Boolean) variable;
                synchronized (this) {
                    mDirtyFlags |= 0x100L;
                }
                notifyPropertyChanged(19);
                super.requestRebind();
                break;
            case 20:
                this.mSelecting = (Boolean) variable;
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                notifyPropertyChanged(20);
                super.requestRebind();
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    // Layout variables that this binding does not use.
    public static void setClickable() {
    }

    public static void setFooter() {
    }

    public static void setHandler() {
    }

    public static void setPosition() {
    }

    /**
     * Has the same effect as setVariable with id 13: it stores the media, marks bit 0x20, notifies
     * and schedules a rebind. A null media later makes both texts fall back to the item.
     */
    public final void setMedia(MediaWrapper media) {
        this.mMedia = media;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags under the lock lets a setter that runs mid-pass leave its
        // bits for the next pass.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int selectButtonVisibility = 0;
        int lengthVisibility = 0;
        String mediaArtist = null;
        boolean mediaArtistNull = false;
        String mediaTitle = null;
        AudioBrowserListAdapter.ListItem item = mItem;
        boolean mediaTitleNull = false;
        String itemTitle = null;
        int coverVisibility = 0;
        String itemSubTitle = null;
        String selectIconText = null;
        boolean selecting = mSelecting;
        MediaWrapper media = mMedia;
        String titleText = null;
        String cover = mCover;
        boolean selected = mSelected;
        String subtitleText = null;

        // 0x210 covers selecting or initial. The two views trade places: selecting=true shows the
        // select button and hides the length label with INVISIBLE, which keeps its space, and
        // false does the reverse.
        if ((dirtyFlags & 0x210L) != 0) {
            if ((dirtyFlags & 0x210L) != 0) {
                if (selecting) {
                    dirtyFlags |= 0x800L | 0x2000L;
                } else {
                    dirtyFlags |= 0x400L | 0x1000L;
                }
            }
            // read selecting ? View.VISIBLE : View.INVISIBLE
            selectButtonVisibility = selecting ? View.VISIBLE : View.INVISIBLE;
            // read selecting ? View.INVISIBLE : View.VISIBLE
            lengthVisibility = selecting ? View.INVISIBLE : View.VISIBLE;
        }
        // 0x224 covers item, media or initial. The media fields are read once here, and their null
        // checks decide which source each text uses.
        if ((dirtyFlags & 0x224L) != 0) {

            if (media != null) {
                // read media.artist
                mediaArtist = media.getArtist();
                // read media.title
                mediaTitle = media.getTitle();
            }
            // read media.artist == null
            mediaArtistNull = mediaArtist == null;
            // read media.title == null
            mediaTitleNull = mediaTitle == null;
            if ((dirtyFlags & 0x224L) != 0) {
                // 0x200000 marks that the artist is missing and 0x80000 that the title is missing.
                // These bits gate the item reads below.
                if (mediaArtistNull) {
                    dirtyFlags |= 0x200000L;
                } else {
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0x224L) != 0) {
                if (mediaTitleNull) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
        }
        // 0x280 covers cover or initial. Only visibility depends on the cover string: non-null
        // gives VISIBLE and null gives GONE. This pass does not load the image.
        if ((dirtyFlags & 0x280L) != 0) {
            // read cover != null
            boolean coverNotNull = cover != null;
            if ((dirtyFlags & 0x280L) != 0) {
                if (coverNotNull) {
                    dirtyFlags |= 0x8000L;
                } else {
                    dirtyFlags |= 0x4000L;
                }
            }
            coverVisibility = coverNotNull ? View.VISIBLE : View.GONE;
        }
        // 0x300 covers selected or initial. The icon text comes from the button's own resources:
        // icon_selected when selected and icon_select otherwise.
        if ((dirtyFlags & 0x300L) != 0) {

            if ((dirtyFlags & 0x300L) != 0) {
                if (selected) {
                    dirtyFlags |= 0x20000L;
                } else {
                    dirtyFlags |= 0x10000L;
                }
            }
            // read selected ? @string/icon_selected : @string/icon_select
            if (selected) {
                selectIconText = selectButton.getResources().getString(R.string.icon_selected);
            } else {
                selectIconText = selectButton.getResources().getString(R.string.icon_select);
            }
        }
        // The item is read only when a media field was null. For example, media with title "A" and
        // a null artist sets 0x40000 and 0x200000, so only item.mSubTitle is read, giving title
        // "A" and the item's subtitle.
        if ((dirtyFlags & 0x280000L) != 0) {

            if ((dirtyFlags & 0x200000L) != 0 && item != null) {
                // read item.subTitle
                itemSubTitle = item.mSubTitle;
            }
            if ((dirtyFlags & 0x80000L) != 0 && item != null) {
                // read item.title
                itemTitle = item.mTitle;
            }
        }
        if ((dirtyFlags & 0x224L) != 0) {
            // read media.title == null ? item.title : media.title
            titleText = mediaTitleNull ? itemTitle : mediaTitle;
            // read media.artist == null ? item.subTitle : media.artist
            subtitleText = mediaArtistNull ? itemSubTitle : mediaArtist;
        }
        // Each view is written only under the same mask that computed its value, so an unchanged
        // input leaves its view untouched.
        if ((dirtyFlags & 0x280L) != 0) {
            this.cover.setVisibility(coverVisibility);
        }
        if ((dirtyFlags & 0x210L) != 0) {
            this.length.setVisibility(lengthVisibility);
            this.selectButton.setVisibility(selectButtonVisibility);
        }
        if ((dirtyFlags & 0x300L) != 0) {
            TextViewBindingAdapter.setText(this.selectButton, selectIconText);
        }
        if ((dirtyFlags & 0x224L) != 0) {
            TextViewBindingAdapter.setText(this.subtitle, subtitleText);
            TextViewBindingAdapter.setText(this.title, titleText);
        }
    }

    public static AudioBrowserItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // A null or different tag throws before construction, so a view from another layout is
        // never mapped.
        if (!"layout/audio_browser_item_0".equals(view.getTag()))
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());

        return new AudioBrowserItemBinding(bindingComponent, view);
    }

}
