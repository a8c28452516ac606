/*
 * Keeps a video grid card's views in step with eight bound variables: holder, scale type, media,
 * max, progress, time, resolution and cover. Each setter in setVariable stores its value, sets one
 * bit in mDirtyFlags under the object lock and asks for a rebind. executeBindings later takes and
 * clears those bits in one locked step, then updates only the views whose bits are set. The two
 * nested listeners forward clicks on the root layout and on the more icon to the current holder,
 * and bind checks the root's tag before building the object.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.whistle.remote.R;

import org.videolan.vlc.gui.video.VideoListAdapter;
import org.videolan.vlc.media.MediaWrapper;

public final class VideoGridCardBinding extends ViewDataBinding {
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Gives card_view slot 7 and layout_item slot 8 of the bindings array; slots 0 to 6 are filled
     * from tagged views, whose tags the constructor clears afterwards.
     */
    private static final SparseIntArray sViewsWithIds;
    public final CardView cardView;
    public final ImageView itemMore;
    public final LinearLayout layoutItem;
    /**
     * Bits: 0x1 holder, 0x2 scale type, 0x4 media, 0x8 max, 0x10 progress, 0x20 time, 0x40
     * resolution, 0x80 cover, and 0x100 forces every view update; all reads and writes of this
     * field hold the lock on this.
     */
    private long mDirtyFlags;
    private BitmapDrawable mCover;
    private OnClickListenerImpl mMoreClickListener;
    private OnClickListenerImpl1 mItemClickListener;
    private VideoListAdapter.ViewHolder mHolder;
    private int mMax;
    private MediaWrapper mMedia;
    private int mProgress;
    private String mResolution;
    private ImageView.ScaleType mScaleType;
    private String mTime;
    private final FrameLayout mRootLayout;
    public final ProgressBar mlItemProgress;
    public final TextView mlItemResolution;
    public final ImageView mlItemThumbnail;
    public final TextView mlItemTime;
    public final TextView mlItemTitle;

    private VideoGridCardBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root);
        this.mDirtyFlags = -1L;
        // The 9 is the number of view slots, indexes 0 to 8, which the casts below read by
        // position.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 9, VideoGridCardBinding.sIncludes, VideoGridCardBinding.sViewsWithIds);
        this.cardView = (CardView)bindings[7];
        (this.itemMore = (ImageView)bindings[3]).setTag(null);
        this.layoutItem = (LinearLayout)bindings[8];
        (this.mRootLayout = (FrameLayout)bindings[0]).setTag(null);
        (this.mlItemProgress = (ProgressBar)bindings[6]).setTag(null);
        (this.mlItemResolution = (TextView)bindings[5]).setTag(null);
        (this.mlItemThumbnail = (ImageView)bindings[1]).setTag(null);
        (this.mlItemTime = (TextView)bindings[4]).setTag(null);
        (this.mlItemTitle = (TextView)bindings[2]).setTag(null);
        this.setRootTag(root);
        synchronized (this) {
            // Leaving only 0x100 set makes every mask in executeBindings match, so the first pass
            // writes every view even if no variable has been set yet.
            this.mDirtyFlags = 256L;
        }
        // This schedules executeBindings instead of running it here.
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit is set, including the initial 0x100.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Each case casts the argument, so a value of the wrong type throws ClassCastException,
        // and a null for ids 12 or 15 throws NullPointerException on unboxing; unknown ids return
        // false so the caller knows nothing was stored.
        switch (variableId) {
            case 4: {
                this.mCover = (BitmapDrawable)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x80L;
                }
                this.notifyPropertyChanged(4);
                super.requestRebind();
                return true;
            }
            case 9: {
                this.mHolder = (VideoListAdapter.ViewHolder)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x1L;
                }
                this.notifyPropertyChanged(9);
                super.requestRebind();
                return true;
            }
            case 12: {
                this.mMax = (Integer)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x8L;
                }
                this.notifyPropertyChanged(12);
                super.requestRebind();
                return true;
            }
            case 13: {
                this.mMedia = (MediaWrapper)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x4L;
                }
                this.notifyPropertyChanged(13);
                super.requestRebind();
                return true;
            }
            case 15: {
                this.mProgress = (Integer)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x10L;
                }
                this.notifyPropertyChanged(15);
                super.requestRebind();
                return true;
            }
            case 17: {
                this.mResolution = (String)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x40L;
                }
                this.notifyPropertyChanged(17);
                super.requestRebind();
                return true;
            }
            case 18: {
                this.mScaleType = (ImageView.ScaleType)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x2L;
                }
                this.notifyPropertyChanged(18);
                super.requestRebind();
                return true;
            }
            case 23: {
                this.mTime = (String)variable;
                synchronized (this) {
                    this.mDirtyFlags |= 0x20L;
                }
                this.notifyPropertyChanged(23);
                super.requestRebind();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and zeroing together means a setVariable call racing with this pass sets a new
        // bit and gets another pass, instead of being wiped out by a later clear.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        // 0 is View.VISIBLE, the value used unless max turns out to be zero.
        int progressVisibility = 0;
        String title = null;
        final VideoListAdapter.ViewHolder holder = this.mHolder;
        final ImageView.ScaleType scaleType = this.mScaleType;
        final MediaWrapper media = this.mMedia;
        final int max = this.mMax;
        final int progress = this.mProgress;
        final String time = this.mTime;
        final String resolution = this.mResolution;
        final BitmapDrawable cover = this.mCover;
        OnClickListenerImpl1 itemClickListener = null;
        OnClickListenerImpl moreClickListener = null;
        // With a non-null holder, the same two listener objects are reused and pointed at it; with
        // a null holder both stay null, so the setters below remove the old listeners.
        if ((0x101L & dirtyFlags) != 0x0L && holder != null) {
            if (this.mMoreClickListener == null) {
                this.mMoreClickListener = new OnClickListenerImpl();
            }
            moreClickListener = this.mMoreClickListener.setValue(holder);
            if (this.mItemClickListener == null) {
                this.mItemClickListener = new OnClickListenerImpl1();
            }
            itemClickListener = this.mItemClickListener.setValue(holder);
        }
        // When media is null, title stays null and the title text is cleared.
        if ((0x104L & dirtyFlags) != 0x0L && media != null) {
            title = media.getTitle();
        }
        // Example: max 0 gives INVISIBLE, while max 100 leaves progressVisibility at VISIBLE.
        if ((0x108L & dirtyFlags) != 0x0L) {
            final boolean maxIsZero = max == 0;
            if ((0x108L & dirtyFlags) != 0x0L) {
                if (maxIsZero) {
                    dirtyFlags |= 0x400L;
                }
                else {
                    dirtyFlags |= 0x200L;
                }
            }
            // The progress bar is hidden (View.INVISIBLE) when there is no maximum
            if (maxIsZero) {
                progressVisibility = View.INVISIBLE;
            }
        }
        // Both listeners hang off the holder bit 0x1, so they always change together.
        if ((0x101L & dirtyFlags) != 0x0L) {
            this.itemMore.setOnClickListener(moreClickListener);
            this.mRootLayout.setOnClickListener(itemClickListener);
        }
        // This runs before setProgress below, so in a pass that changes both, a progress above the
        // old max is not cut down to the old max.
        if ((0x108L & dirtyFlags) != 0x0L) {
            this.mlItemProgress.setMax(max);
            this.mlItemProgress.setVisibility(progressVisibility);
        }
        if ((0x110L & dirtyFlags) != 0x0L) {
            this.mlItemProgress.setProgress(progress);
        }
        if ((0x140L & dirtyFlags) != 0x0L) {
            TextViewBindingAdapter.setText(this.mlItemResolution, resolution);
        }
        // A null scale type is passed to setScaleType as is.
        if ((0x102L & dirtyFlags) != 0x0L) {
            this.mlItemThumbnail.setScaleType(scaleType);
        }
        // A null cover clears the thumbnail image.
        if ((0x180L & dirtyFlags) != 0x0L) {
            this.mlItemThumbnail.setImageDrawable(cover);
        }
        if ((0x120L & dirtyFlags) != 0x0L) {
            TextViewBindingAdapter.setText(this.mlItemTime, time);
        }
        if ((0x104L & dirtyFlags) != 0x0L) {
            TextViewBindingAdapter.setText(this.mlItemTitle, title);
        }
    }

    public static VideoGridCardBinding bind(final View view, final DataBindingComponent dataBindingComponent) {
        // A missing tag also fails this check, so any view not inflated from this layout throws
        // RuntimeException.
        if (!"layout/video_grid_card_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VideoGridCardBinding(dataBindingComponent, view);
    }

    static {
        sViewsWithIds = new SparseIntArray();
        VideoGridCardBinding.sViewsWithIds.put(R.id.card_view, 7);
        VideoGridCardBinding.sViewsWithIds.put(R.id.layout_item, 8);
        sIncludes = null;
    }

    /**
     * Handles clicks on the root layout by passing the clicked view to the holder's onClick.
     */
    public static final class OnClickListenerImpl1 implements View.OnClickListener
    {
        private VideoListAdapter.ViewHolder value;

        /**
         * Returns null for a null holder, so the result can go straight to setOnClickListener and
         * remove the listener.
         */
        public final OnClickListenerImpl1 setValue(final VideoListAdapter.ViewHolder value) {
            this.value = value;
            OnClickListenerImpl1 itemClickListener;
            if (value == null) {
                itemClickListener = null;
            }
            else {
                itemClickListener = this;
            }
            return itemClickListener;
        }

        @Override
        public final void onClick(final View view) {
            // When attached by executeBindings, value is non-null, because setValue returned null
            // otherwise.
            this.value.onClick(view);
        }
    }

    /**
     * Handles clicks on the more icon.
     */
    public static final class OnClickListenerImpl implements View.OnClickListener
    {
        private VideoListAdapter.ViewHolder value;

        public final OnClickListenerImpl setValue(final VideoListAdapter.ViewHolder value) {
            this.value = value;
            OnClickListenerImpl moreClickListener;
            if (value == null) {
                moreClickListener = null;
            }
            else {
                moreClickListener = this;
            }
            return moreClickListener;
        }

        @Override
        public final void onClick(final View view) {
            // Unlike the item listener, this one calls onMoreClick and does not pass on the view.
            this.value.onMoreClick();
        }
    }
}
