package org.videolan.vlc.gui.audio;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.whistle.MultiSelectAdapter;
import fm.whistle.remote.R;
import fm.whistle.whistle.databinding.AudioBrowserGridItemBinding;
import fm.whistle.whistle.databinding.AudioBrowserItemBinding;
import fm.whistle.whistle.databinding.WhistleArtistItemBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.videolan.vlc.gui.helpers.AudioUtil;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

/**
 * Rows of audio items for a list view: songs, or songs grouped by artist or album. Item type 0
 * shows list rows with covers and the select icon of the multi-select list, item type 1 shows
 * grid cells. Artist groups shown as list rows carry their song count.
 */
public final class AudioBrowserListAdapter extends MultiSelectAdapter {
    private static final String TAG = "AudioBrowserListAdapter";

    // variable ids of the generated binding classes
    private static final int BR_COVER = 4;
    private static final int BR_ITEM = 11;
    private static final int BR_MEDIA = 13;
    private static final int BR_SELECTED = 19;
    private static final int BR_SELECTING = 20;

    // addAll grouping types
    private static final int TYPE_ARTISTS = 0;
    private static final int TYPE_ALBUMS = 1;
    private static final int TYPE_SONGS = 2;

    private final Context mContext;
    private final int mItemType;
    private final String mName;
    private int mGroupType = TYPE_SONGS;
    private final ArrayList<ListItem> mItems = new ArrayList<>();

    public AudioBrowserListAdapter(Context context, int itemType, String name) {
        mContext = context;
        mItemType = itemType;
        mName = name;
    }

    /**
     * One row: a song (one media) or a group of songs. Section rows built by callers carry no
     * media.
     */
    public static class ListItem {
        public String mTitle;
        public String mSubTitle;
        public ArrayList<MediaWrapper> mMediaList = new ArrayList<>();

        public ListItem(String title, String subTitle, MediaWrapper media) {
            mTitle = title;
            mSubTitle = subTitle;
            if (media != null)
                mMediaList.add(media);
        }
    }

    /**
     * Appends the given rows as they are.
     */
    public void addAll(ArrayList<ListItem> items) {
        mItems.addAll(items);
        Log.d(TAG, mName + ": " + mItems.size() + " items");
        notifyDataSetChanged();
    }

    /**
     * Replaces the rows with the media grouped by type: 0 one row per artist, 1 one row per album
     * (names compared ignoring case, missing names under unknown_artist or unknown_album, groups
     * in order of first appearance), 2 one row per song in the given order, so row positions are
     * positions in mediaList.
     */
    public void addAll(List<MediaWrapper> mediaList, int type) {
        mGroupType = type;
        mItems.clear();
        if (type == TYPE_SONGS) {
            for (MediaWrapper media : mediaList)
                mItems.add(new ListItem(media.getTitle(), artistOf(media), media));
        } else {
            LinkedHashMap<String, ListItem> groups = new LinkedHashMap<>();
            for (MediaWrapper media : mediaList) {
                String title = type == TYPE_ARTISTS ? artistOf(media) : albumOf(media);
                String key = title.toLowerCase();
                ListItem group = groups.get(key);
                if (group == null) {
                    group = new ListItem(title, type == TYPE_ALBUMS ? artistOf(media) : null, null);
                    groups.put(key, group);
                }
                group.mMediaList.add(media);
            }
            mItems.addAll(groups.values());
        }
        Log.d(TAG, mName + ": " + mItems.size() + " items");
        notifyDataSetChanged();
    }

    private String artistOf(MediaWrapper media) {
        String artist = media.getArtist();
        return artist == null || artist.isEmpty() ? mContext.getString(R.string.unknown_artist) : artist;
    }

    private String albumOf(MediaWrapper media) {
        String album = media.getAlbum();
        return album == null || album.isEmpty() ? mContext.getString(R.string.unknown_album) : album;
    }

    public ArrayList<ListItem> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * 0 song or album list row, 1 grid cell, 2 artist row.
     */
    @Override
    public int getItemViewType(int position) {
        if (mItemType == 1)
            return 1;
        return mGroupType == TYPE_ARTISTS ? 2 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewDataBinding binding = convertView != null ? (ViewDataBinding) convertView.getTag(R.id.layout_binding) : null;
        if (binding == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch (viewType) {
                case 1:
                    binding = AudioBrowserGridItemBinding.bind(inflater.inflate(R.layout.audio_browser_grid_item, parent, false), null);
                    break;
                case 2:
                    binding = WhistleArtistItemBinding.bind(inflater.inflate(R.layout.whistle_artist_item, parent, false), null);
                    break;
                default:
                    binding = AudioBrowserItemBinding.bind(inflater.inflate(R.layout.audio_browser_item, parent, false), null);
                    break;
            }
            binding.getRoot().setTag(R.id.layout_binding, binding);
        }

        ListItem item = mItems.get(position);
        MediaWrapper media = item.mMediaList.isEmpty() ? null : item.mMediaList.get(0);
        // A group row shows its own title and subtitle; a song row those of its media.
        String cover = media != null ? AudioUtil.getCoverPath(media) : null;
        binding.setVariable(BR_ITEM, item);
        binding.setVariable(BR_MEDIA, mGroupType == TYPE_SONGS ? media : null);
        binding.setVariable(BR_COVER, cover);
        binding.setVariable(BR_SELECTED, selectedItems.containsKey(position));
        binding.setVariable(BR_SELECTING, selecting);
        binding.executePendingBindings();
        if (binding instanceof AudioBrowserItemBinding)
            ((AudioBrowserItemBinding) binding).length.setText(mGroupType == TYPE_SONGS && media != null
                    ? Strings.millisToString(media.getLength()) : "");

        if (cover != null) {
            Uri coverUri = Uri.parse(cover);
            if (binding instanceof AudioBrowserItemBinding)
                ((AudioBrowserItemBinding) binding).cover.setImageURI(coverUri);
            else if (binding instanceof AudioBrowserGridItemBinding)
                ((AudioBrowserGridItemBinding) binding).cover.setImageURI(coverUri);
            else
                ((WhistleArtistItemBinding) binding).cover.setImageURI(coverUri);
        }
        return binding.getRoot();
    }
}
