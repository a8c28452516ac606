/*
 * Holds the views of a playlist row, found by resource ID, and binds no data to them. The layout
 * declares no variables, so setVariable rejects every id. The only pending state is the initial
 * dirty bit, which the first executeBindings clears.
 */
package fm.whistle.whistle.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.whistle.remote.R;
import fm.whistle.view.IconTextView;

import pl.droidsonroids.gif.GifImageView;

public final class WhistlePlaylistItemBinding extends ViewDataBinding {
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Maps each view ID to its slot in the bindings array that mapBindings fills; slot 0 is the
	 * root.
	 */
	private static final SparseIntArray sViewsWithIds =
			new SparseIntArray();
	public final TextView length;
	public final LinearLayout mediaListsItem;
	public final GifImageView playing;
	public final IconTextView playingStopped;
	public final TextView sn;
	public final TextView subtitle;
	public final LinearLayout text;
	public final TextView title;
	private long mDirtyFlags = -1L;

	static {
		sViewsWithIds.put(R.id.sn, 1);
		sViewsWithIds.put(R.id.text, 2);
		sViewsWithIds.put(R.id.title, 3);
		sViewsWithIds.put(R.id.subtitle, 4);
		sViewsWithIds.put(R.id.length, 5);
		sViewsWithIds.put(R.id.playing_stopped, 6);
		sViewsWithIds.put(R.id.playing, 7);
	}

	private WhistlePlaylistItemBinding(DataBindingComponent bindingComponent, View root) {
		super(bindingComponent, root);
		// Eight slots: the root at 0 plus the seven views with IDs registered in the static block.
		Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
		this.length = (TextView) bindings[5];
		this.mediaListsItem = (LinearLayout) bindings[0];
		this.mediaListsItem.setTag(null);
		this.playing = (GifImageView) bindings[7];
		this.playingStopped = (IconTextView) bindings[6];
		this.sn = (TextView) bindings[1];
		this.subtitle = (TextView) bindings[4];
		this.text = (LinearLayout) bindings[2];
		this.title = (TextView) bindings[3];
		setRootTag(root);
		synchronized (this) {
			// The single bit makes hasPendingBindings report true until the first executeBindings
			// has run.
			this.mDirtyFlags = 1L;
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
		// this layout declares no variables
		return false;
	}

	@Override
	protected final void executeBindings() {
		synchronized (this) {
			mDirtyFlags = 0;
		}
	}

	public static WhistlePlaylistItemBinding bind(View view, DataBindingComponent bindingComponent) {
		// Binding any view whose tag does not name this layout throws, so the slot casts in the
		// constructor never see a different layout.
		if (!"layout/whistle_playlist_item_0".equals(view.getTag())) {
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new WhistlePlaylistItemBinding(bindingComponent, view);
	}
}
