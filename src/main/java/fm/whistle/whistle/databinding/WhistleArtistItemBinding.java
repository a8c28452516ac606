/*
 * Binds an artist list row: the chosen list item, a media entry and a cover string drive the title
 * text, the subtitle count and the cover's visibility. setVariable stores a value, marks its bit
 * in mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits and
 * refreshes only the views whose inputs changed. The constructor sets bit 0x200 so that the first
 * pass fills every view.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

public final class WhistleArtistItemBinding extends ViewDataBinding {
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	private static final SparseIntArray sViewsWithIds = null;
	public final SimpleDraweeView cover;
	public final LinearLayout layoutItem;
	public final TextView subtitle;
	public final TextView title;
	private AudioBrowserListAdapter.ListItem mItem;
	private String mCover;
	private MediaWrapper mMedia;
	private long mDirtyFlags = -1L;

	/**
	 * The four views are found by tag into slots 0 to 3 and their tags are cleared once captured;
	 * the root keeps this binding through setRootTag.
	 */
	private WhistleArtistItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root);
		Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
		this.cover = (SimpleDraweeView) bindings[1];
		this.cover.setTag(null);
		this.layoutItem = (LinearLayout) bindings[0];
		this.layoutItem.setTag(null);
		this.subtitle = (TextView) bindings[3];
		this.subtitle.setTag(null);
		this.title = (TextView) bindings[2];
		this.title.setTag(null);
		setRootTag(root);
		synchronized (this) {
			// 0x200 is part of every mask in executeBindings, so the first pass updates every view
			// even though no variable has been set yet.
			this.mDirtyFlags = 512L;
		}
		requestRebind();
	}

	@Override
	public final boolean hasPendingBindings() {
		synchronized (this) {
			return this.mDirtyFlags != 0L;
		}
	}

	@Override
	public final boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		switch (variableId) {
			case 11:
				this.mItem = (AudioBrowserListAdapter.ListItem) variable;
				synchronized (this) {
					mDirtyFlags |= 4;
				}
				notifyPropertyChanged(11);
				super.requestRebind();
				break;
			case 4:
				this.mCover = (String) variable;
				synchronized (this) {
					mDirtyFlags |= 128;
				}
				notifyPropertyChanged(4);
				super.requestRebind();
				break;
			case 13:
				this.mMedia = (MediaWrapper) variable;
				synchronized (this) {
					mDirtyFlags |= 32;
				}
				notifyPropertyChanged(13);
				super.requestRebind();
				break;
			// accepted, but not bound in this layout
			case 3:
			case 6:
			case 7:
			case 14:
			case 19:
			case 20:
				break;
			default:
				variableSet = false;
				break;
		}
		return variableSet;
	}

	@Override
	protected final void executeBindings() {
		long dirtyFlags = 0;
		// Copying and clearing under the lock means a setVariable that lands during this pass sets
		// fresh bits for the next pass instead of being lost.
		synchronized (this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		AudioBrowserListAdapter.ListItem item = mItem;
		java.util.ArrayList<org.videolan.vlc.media.MediaWrapper> itemMediaList = null;
		java.lang.String itemTitle = null;
		int coverVisibility = 0;
		MediaWrapper media = mMedia;
		java.lang.String titleText = null;
		java.lang.String mediaTitle = null;
		int itemMediaListSize = 0;
		java.lang.String stringValueOfItemMediaListSize = null;
		boolean mediaTitleNull = false;
		java.lang.String cover = mCover;
		boolean coverNotNull = false;


		// The subtitle depends only on the item; a null item or a null media list yields "0", and
		// a list of 3 yields "3".
		if ((dirtyFlags & 0x204) != 0) {


			if (item != null) {
				// read item.mediaList
				itemMediaList = item.mMediaList;
			}


			if (itemMediaList != null) {
				// read item.mediaList.size()
				itemMediaListSize = itemMediaList.size();
			}


			// read String.valueOf(item.mediaList.size())
			stringValueOfItemMediaListSize = String.valueOf(itemMediaListSize);
		}
		if ((dirtyFlags & 0x224) != 0) {


			if (media != null) {
				// read media.title
				mediaTitle = media.getTitle();
			}


			// read media.title == null
			mediaTitleNull = (mediaTitle) == (null);
			// 0x2000 records that the media title is missing, which is the only case where the
			// item's title has to be read below.
			if ((dirtyFlags & 0x224) != 0) {
				if (mediaTitleNull) {
					dirtyFlags |= 0x2000;
				} else {
					dirtyFlags |= 0x1000;
				}
			}
		}
		// A null cover hides the cover view with GONE, so it takes no space; any non-null string,
		// even an empty one, shows it.
		if ((dirtyFlags & 0x280) != 0) {


			// read cover != null
			coverNotNull = (cover) != (null);
			if ((dirtyFlags & 0x280) != 0) {
				if (coverNotNull) {
					dirtyFlags |= 0x800;
				} else {
					dirtyFlags |= 0x400;
				}
			}


			// read cover != null ? View.VISIBLE : View.GONE
			coverVisibility = ((coverNotNull) ? (View.VISIBLE) : (View.GONE));
		}
		if ((dirtyFlags & 0x2000L) != 0) {
			if (item != null) {
				// read item.title
				itemTitle = item.mTitle;
			}
		}
		if ((dirtyFlags & 0x224) != 0) {
			// read media.title != null ? media.title : item.title
			titleText = ((mediaTitleNull) ? (itemTitle) : (mediaTitle));
		}
		if ((dirtyFlags & 0x204) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitle, stringValueOfItemMediaListSize);
		}
		if ((dirtyFlags & 0x280) != 0) {
			this.cover.setVisibility(coverVisibility);
		}
		if ((dirtyFlags & 0x224) != 0) {
			android.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
		}
	}

	public static WhistleArtistItemBinding bind(View view, DataBindingComponent bindingComponent) {
		// Only a root tagged for this layout can be bound; any other view is rejected with a
		// RuntimeException.
		if (!"layout/whistle_artist_item_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new WhistleArtistItemBinding(bindingComponent, view);
	}
}
