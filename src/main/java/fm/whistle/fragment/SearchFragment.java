/*
 * Runs the search screen used to pick songs for a media list. Each keystroke filters the
 * application's cached song, artist and album lists by title and rebuilds one vertical list of
 * section headers, artists and songs, with a horizontal album strip attached as its header view.
 * Selection lives in two sets owned by the hosting MediaListAddActivity: song locations and the
 * titles of fully selected albums. Song toggles recompute the owning album's state, and album
 * buttons add or remove every song of that album. Tapping an artist or album opens
 * SongListSelectFragment with the matching songs, and each selection change posts
 * MediaListAddCountChangedEvent.
 */
package fm.whistle.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import fm.whistle.MediaListAddActivity;
import fm.whistle.WhistleApplication;
import fm.whistle.event.MediaListAddCountChangedEvent;
import fm.whistle.event.MediaListItemChangeEvent;
import fm.whistle.remote.R;
import fm.whistle.util.MediaUtil;
import fm.whistle.view.IconButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

/**
 * The set fields are references to the hosting activity's sets and are re-read on every filterData
 * call, so selections survive re-filtering and are shared with the drill-down fragment.
 */
public final class SearchFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView albumRecyclerView;
    IconButton backButton;
    EditText searchText;
    View albumListView;
    TextView albumSectionTitle;
    TextView albumSetionCount;
    View searchBackgroudView;
    /**
     * Main vertical list adapter; because the album strip is added as its header view, adapter
     * positions are one greater than indexes into data.
     */
    MultipleItemQuickAdpater adapter;
    AlbumAdpater albumAdpater;
    /**
     * Flat list rebuilt by filterData, holding type 4 section headers, type 2 artists and type 3
     * songs in that order.
     */
    List<MultipleListItem> data;
    /**
     * The cached media list itself, not a copy; the drill-down and album lookups rebuild per-song
     * items from it.
     */
    ArrayList<MediaWrapper> mediaList;
    private ArrayList<AudioBrowserListAdapter.ListItem> artistList;
    ArrayList<AudioBrowserListAdapter.ListItem> albumlist;
    ArrayList<AudioBrowserListAdapter.ListItem> songlist;
    /**
     * Locations of selected songs; albumSelectionSet holds titles of albums whose songs are all in
     * this set.
     */
    HashSet<String> selectionSet;
    HashSet<String> albumSelectionSet;

    /**
     * True while the search hint is slid aside and the cursor shown; a click on the text sets it,
     * and touching or tapping the list clears it.
     */
    boolean searchTextViewEnabled;

    SongListSelectFragment songListSelectFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Paired with the unregister in onDestroyView, so the fragment is registered once per
        // created view.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        searchText = (EditText) v.findViewById(R.id.search_text);
        searchBackgroudView = v.findViewById(R.id.search_background_view);
        backButton = (IconButton) v.findViewById(R.id.back_button);

        // Inflated without a parent because it is attached later as the main adapter's header
        // view.
        albumListView = inflater.inflate(R.layout.whistle_search_album_list, null);
        albumSectionTitle = (TextView) albumListView.findViewById(R.id.title);
        albumSectionTitle.setText(getString(R.string.albums));
        albumSetionCount = (TextView) albumListView.findViewById(R.id.count);
        albumRecyclerView = (RecyclerView) albumListView.findViewById(R.id.album_recyclerview);


        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // slide the search hint to the left and show the cursor
                if (!searchTextViewEnabled) {
                    // The centred hint is shifted so its left edge ends 30 px from the text
                    // field's left edge; e.g. widths 600 and 200 give 300 - 100 - 30 = 170, so
                    // translationX is -170.
                    int move = searchText.getWidth() / 2 - searchBackgroudView.getWidth() / 2 -
                            30;
                    searchBackgroudView.animate().translationX(-move).setDuration(300).start();
                    searchTextViewEnabled = true;
                    searchText.setCursorVisible(true);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change re-filters the whole library from the caches; the hint is hidden
                // whenever any text is present.
                filterData(s.toString());
                if (searchText.getText().length() > 0) {
                    searchBackgroudView.setVisibility(View.INVISIBLE);
                } else {
                    searchBackgroudView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Touching the list hides the keyboard and slides the hint back; returning false lets the
        // list still scroll and handle the touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                if (searchTextViewEnabled) {
                    searchBackgroudView.animate().translationX(0).setDuration(300).start();
                    searchTextViewEnabled = false;
                    searchText.setCursorVisible(false);
                }

                return false;
            }
        });

        // The adapter starts before data is filled; the filterData call at the end of this method
        // supplies the rows.
        adapter = new MultipleItemQuickAdpater(data);
        adapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter
                .OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                if (searchTextViewEnabled) {
                    searchBackgroudView.animate().translationX(0).setDuration(300).start();
                    searchTextViewEnabled = false;
                    searchText.setCursorVisible(false);
                }
                // Type 2 opens the artist's songs, type 3 toggles one song, and section headers
                // fall through with no action.
                switch (data.get(position).getItemType()) {
                    case 2:
                        final String artistTitle = data.get(position).listItem.mTitle;

                        // Song items are rebuilt from the full mediaList rather than the filtered
                        // songlist, so the drill-down shows every song of the artist whatever the
                        // search text; the songlist field is overwritten here.
                        AudioBrowserListAdapter songlistTmpAdapter = new
                                AudioBrowserListAdapter(SearchFragment.this.getActivity(), 1,
                                "songs");
                        songlistTmpAdapter.addAll(mediaList, 2);
                        songlist = new ArrayList<AudioBrowserListAdapter.ListItem>(songlistTmpAdapter
                                .getItems());

                        Collection<AudioBrowserListAdapter.ListItem> songFiltered = Collections2
                                .filter(songlist, new Predicate<AudioBrowserListAdapter.ListItem>() {
                                    @Override
                                    public boolean apply(AudioBrowserListAdapter.ListItem input) {
                                        // The unknown-artist entry matches songs whose first media
                                        // has a null artist; otherwise artists are compared
                                        // case-insensitively, and any exception, such as a null
                                        // artist, excludes the song.
                                        if (artistTitle.equals(getActivity().getString(R.string
                                                .unknown_artist))) {
                                            try {
                                                return input.mMediaList.get(0) != null ? input
                                                        .mMediaList.get(0)
                                                        .getArtist() == null : false;
                                            } catch (Exception e) {
                                                return false;
                                            }
                                        }

                                        try {
                                            return input.mMediaList.get(0) != null ? input.mMediaList
                                                    .get(0).getArtist().toLowerCase().equals
                                                            (artistTitle.toLowerCase()) : false;
                                        } catch (Exception e) {
                                            return false;
                                        }
                                    }
                                });

                        ArrayList<AudioBrowserListAdapter.ListItem> songFilteredList = new
                                ArrayList<>(songFiltered);

                        // Each matching song is wrapped as a type 3 row, the same shape the song
                        // list uses.
                        ArrayList<MultipleListItem> dataOnePage = new ArrayList();
                        for (int i = 0; i < songFilteredList.size(); i++) {
                            dataOnePage.add(new MultipleListItem(3, songFilteredList.get(i)));
                        }

                        // The shared selectionSet is passed in, so toggles on the sub-page change
                        // this screen's selection; the back-stack entry lets Back return to
                        // search.
                        songListSelectFragment = new SongListSelectFragment();
                        songListSelectFragment.setDataAndSelection(dataOnePage, selectionSet,
                                artistTitle);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_placeholder, songListSelectFragment,
                                "songlistselct");
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                    case 3:
                        // A song is identified by the location of its first media, the same key
                        // used by the album buttons.
                        String urlString = getItemUrlString(data.get(position));
                        if (selectionSet.contains(urlString)) {
                            selectionSet.remove(urlString);
                        } else {
                            selectionSet.add(urlString);
                        }
                        // the album list header occupies the first row
                        adapter.notifyItemChanged(position + 1);
                        // After a toggle the song's album may have become fully selected or no
                        // longer be; a null or empty album name is mapped to the unknown-album
                        // title inside updateAlbumSelectionSet.
                        updateAlbumSelectionSet(data.get(position).listItem.mMediaList.get(0)
                                .getAlbum());
                        EventBus.getDefault().post(new MediaListAddCountChangedEvent());
                        break;
                    default:

                }
            }
        });
        recyclerView.setAdapter(adapter);
        albumAdpater = new AlbumAdpater();
        albumAdpater.setOnRecyclerViewItemClickListener(new BaseQuickAdapter
                .OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                if (searchTextViewEnabled) {
                    searchBackgroudView.animate().translationX(0).setDuration(300).start();
                    searchTextViewEnabled = false;
                    searchText.setCursorVisible(false);
                }

                // The position indexes albumlist, the same list passed to the album adapter in
                // filterData.
                final String albumTitle = albumlist.get(position).mTitle;

                AudioBrowserListAdapter songlistTmpAdapter = new AudioBrowserListAdapter
                        (SearchFragment.this.getActivity(), 1, "artists");
                songlistTmpAdapter.addAll(mediaList, 2);
                songlist = new ArrayList<AudioBrowserListAdapter.ListItem>(songlistTmpAdapter
                        .getItems());

                Collection<AudioBrowserListAdapter.ListItem> songFiltered = Collections2.filter
                        (songlist, new Predicate<AudioBrowserListAdapter.ListItem>() {
                            @Override
                            public boolean apply(AudioBrowserListAdapter.ListItem input) {
                                // Same matching rule as the artist drill-down, applied to the
                                // album name of each song's first media.
                                if (albumTitle.equals(getActivity().getString(R.string
                                        .unknown_album))) {
                                    try {
                                        return input.mMediaList.get(0) != null ? input.mMediaList
                                                .get(0)
                                                .getAlbum() == null : false;
                                    } catch (Exception e) {
                                        return false;
                                    }
                                }

                                try {
                                    return input.mMediaList.get(0) != null ? input.mMediaList
                                            .get(0).getAlbum()
                                            .toLowerCase().equals(albumTitle.toLowerCase()) : false;
                                } catch (Exception e) {
                                    return false;
                                }
                            }
                        });

                ArrayList<AudioBrowserListAdapter.ListItem> albumSongFilteredList = new
                        ArrayList<>(songFiltered);

                ArrayList<MultipleListItem> dataOnePage = new ArrayList();
                for (int i = 0; i < albumSongFilteredList.size(); i++) {
                    dataOnePage.add(new MultipleListItem(3, albumSongFilteredList.get(i)));
                }

                songListSelectFragment = new SongListSelectFragment();
                songListSelectFragment.setDataAndSelection(dataOnePage, selectionSet, albumTitle);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_placeholder, songListSelectFragment, "songlistselct");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        albumAdpater.setOnRecyclerViewItemChildClickListener(new BaseQuickAdapter
                .OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Reached through the child-click listeners that AlbumAdpater.convert registers on
                // both buttons.
                String albumTitle;
                ArrayList<AudioBrowserListAdapter.ListItem> albumSongList;
                switch (view.getId()) {
                    case R.id.select_album_button:
                        albumTitle = albumlist.get(position).mTitle;
                        // Selecting adds the album title and every song location; the sets ignore
                        // duplicates, so songs already selected one by one stay selected once.
                        albumSelectionSet.add(albumTitle);
                        albumSongList = getAlbumSongList(albumTitle);
                        for (int j = 0; j < albumSongList.size(); j++) {
                            selectionSet.add(albumSongList.get(j).mMediaList.get(0).getLocation());
                        }
                        // The album cell is refreshed to swap its buttons, and the whole song list
                        // is refreshed because any visible song row may have changed.
                        albumAdpater.notifyItemChanged(position);
                        SearchFragment.this.adapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new MediaListAddCountChangedEvent());
                        break;
                    case R.id.deselect_album_button:
                        albumTitle = albumlist.get(position).mTitle;
                        // Deselecting removes all of the album's song locations, including songs
                        // that had been selected individually before.
                        albumSelectionSet.remove(albumTitle);
                        albumSongList = getAlbumSongList(albumTitle);
                        for (int j = 0; j < albumSongList.size(); j++) {
                            selectionSet.remove(albumSongList.get(j).mMediaList.get(0).getLocation());
                        }
                        albumAdpater.notifyItemChanged(position);
                        SearchFragment.this.adapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new MediaListAddCountChangedEvent());
                        break;
                    default:
                        break;
                }
            }
        });
        // The album strip scrolls horizontally inside the header of the vertical list.
        LinearLayoutManager albumLayoutManager = new LinearLayoutManager(getActivity());
        albumLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        albumRecyclerView.setLayoutManager(albumLayoutManager);
        albumRecyclerView.setAdapter(albumAdpater);
        adapter.addHeaderView(albumListView);

        // Pops this fragment and then finishes the hosting activity, leaving the search screen
        // entirely.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFragment.this.getActivity().getSupportFragmentManager().
                        popBackStack();
                SearchFragment.this.getActivity().finish();
            }
        });
        // An empty filter skips filtering, so the screen opens showing the whole cached library.
        filterData("");
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads the shared selection sets and copies each cached list, so filtering never changes
     * the caches. A non-empty filter keeps items whose title contains it case-insensitively; e.g.
     * "lo" over songs Hello, Yellow and Blue keeps Hello and Yellow and the songs header shows 2.
     * Songs and artists go into data, and albums go to the strip.
     */
    void filterData(final String filter) {
        selectionSet = ((MediaListAddActivity) getActivity()).selectionSet;
        albumSelectionSet = ((MediaListAddActivity) getActivity()).albumSelectionSet;
        mediaList = (ArrayList<MediaWrapper>) WhistleApplication.cachedMediaList;
        artistList = new ArrayList<AudioBrowserListAdapter.ListItem>(WhistleApplication
                .cachedArtistList);
        albumlist = new ArrayList<AudioBrowserListAdapter.ListItem>(WhistleApplication
                .cachedAlbumList);
        songlist = new ArrayList<AudioBrowserListAdapter.ListItem>(WhistleApplication
                .cachedSongList);

        if (!filter.equals("")) {
            Collection<AudioBrowserListAdapter.ListItem> songFiltered = Collections2.filter
                    (songlist,
                            new Predicate<AudioBrowserListAdapter.ListItem>() {
                                @Override
                                public boolean apply(AudioBrowserListAdapter.ListItem input) {
                                    return input.mTitle.toLowerCase().contains(filter.toLowerCase());
                                }
                            });
            songlist = new ArrayList<AudioBrowserListAdapter.ListItem>(songFiltered);

            Collection<AudioBrowserListAdapter.ListItem> artistFiltered = Collections2.filter
                    (artistList,
                            new Predicate<AudioBrowserListAdapter.ListItem>() {
                                public boolean apply(AudioBrowserListAdapter.ListItem input) {
                                    return input.mTitle.toLowerCase().contains(filter.toLowerCase());
                                }
                            });
            artistList = new ArrayList<AudioBrowserListAdapter.ListItem>(artistFiltered);

            Collection<AudioBrowserListAdapter.ListItem> albumFiltered = Collections2.filter
                    (albumlist,
                            new Predicate<AudioBrowserListAdapter.ListItem>() {
                                public boolean apply(AudioBrowserListAdapter.ListItem input) {
                                    return input.mTitle.toLowerCase().contains(filter.toLowerCase());
                                }
                            });
            albumlist = new ArrayList<AudioBrowserListAdapter.ListItem>(albumFiltered);
        }

        // A new list on each call; the count string given as the header's second argument is read
        // back as mSubTitle in convert.
        data = new ArrayList();
        data.add(new MultipleListItem(4, new AudioBrowserListAdapter.ListItem(getString(R.string
                .artists),
                String.valueOf(artistList.size()),
                null)));
        for (int i = 0; i < artistList.size(); i++) {
            data.add(new MultipleListItem(2, artistList.get(i)));
        }
        data.add(new MultipleListItem(4, new AudioBrowserListAdapter.ListItem(getString(R.string
                .songs),
                String.valueOf(songlist.size()),
                null)));
        for (int i = 0; i < songlist.size(); i++) {
            data.add(new MultipleListItem(3, songlist.get(i)));
        }

        // Replaces every row of both adapters, and the strip header shows the filtered album
        // count.
        adapter.setNewData(data);

        albumAdpater.setNewData(albumlist);
        albumSetionCount.setText(String.valueOf(albumlist.size()));
    }

    /**
     * Marks the album selected only when every one of its song locations is in selectionSet; e.g.
     * 2 of 3 songs selected removes it, and selecting the third adds it. An album with no matching
     * songs counts as selected because containsAll on an empty set is true.
     */
    public void updateAlbumSelectionSet(String albumTitle) {
        // Null and empty album names are both folded into the unknown-album title, matching how
        // getAlbumSongList groups songs.
        if (albumTitle == null) {
            albumTitle = "";
        }
        if (albumTitle.equals("")) {
            albumTitle = getActivity().getString(R.string.unknown_album);
        }
        ArrayList<AudioBrowserListAdapter.ListItem> albumSongs = getAlbumSongList(albumTitle);
        HashSet<String> albumSongSet = new HashSet<>();
        for (int j = 0; j < albumSongs.size(); j++) {
            albumSongSet.add(albumSongs.get(j).mMediaList.get(0).getLocation());
        }
        if (selectionSet.containsAll(albumSongSet)) {
            albumSelectionSet.add(albumTitle);
        } else {
            albumSelectionSet.remove(albumTitle);
        }
        albumAdpater.notifyDataSetChanged();
    }

    /**
     * The key stored in selectionSet for a song row: the location of its first media.
     */
    static String getItemUrlString(MultipleListItem item) {
        return item.listItem.mMediaList.get(0).getLocation();
    }

    /**
     * Rebuilds song items from mediaList and keeps those whose album, with null or empty mapped to
     * the unknown-album title, equals the given title case-insensitively. Unlike the click
     * drill-down it has no try/catch around the comparison.
     */
    ArrayList<AudioBrowserListAdapter.ListItem> getAlbumSongList(String albumTitle) {
        if (albumTitle == null) {
            albumTitle = "";
        }
        final String title = (albumTitle.equals("") ? getActivity().getString(R.string
                .unknown_album) : albumTitle);
        AudioBrowserListAdapter songlistTmpAdapter = new AudioBrowserListAdapter(getActivity(), 1,
                "songs");
        songlistTmpAdapter.addAll(mediaList, 2);
        ArrayList<AudioBrowserListAdapter.ListItem> albumSongList = new
                ArrayList<AudioBrowserListAdapter.ListItem>(songlistTmpAdapter.getItems());

        Collection<AudioBrowserListAdapter.ListItem> songFiltered = Collections2.filter
                (albumSongList, new Predicate<AudioBrowserListAdapter.ListItem>() {
                    @Override
                    public boolean apply(AudioBrowserListAdapter.ListItem input) {
                        String album = input.mMediaList.get(0).getAlbum();
                        if (album == null) {
                            album = "";
                        }
                        return (album.equals("") ? getActivity().getString(R
                                .string.unknown_album) : album).toLowerCase().equals(
                                title.toLowerCase());
                    }
                });

        return new ArrayList<>(songFiltered);
    }

    /**
     * Delivered on the main thread, so the album adapter can be refreshed directly when a song's
     * selection changes elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaListItemChangeEvent(MediaListItemChangeEvent mediaListItemChangeEvent) {
        updateAlbumSelectionSet(mediaListItemChangeEvent.media.getAlbum());
    }

    /**
     * Pairs a row type code with a library ListItem; itemType is the field inherited from
     * MultiItemEntity.
     */
    public final class MultipleListItem extends MultiItemEntity {
        public MultipleListItem(int type, AudioBrowserListAdapter.ListItem item) {
            itemType = type;
            listItem = item;
        }

        @Override
        public int getItemType() {
            return itemType;
        }

        public AudioBrowserListAdapter.ListItem listItem;

    }

    /**
     * Maps each row type code to its layout; the codes must match those used in filterData and the
     * click handler.
     */
    final class MultipleItemQuickAdpater extends BaseMultiItemQuickAdapter {

        public MultipleItemQuickAdpater(List data) {
            super(data);
            addItemType(1, R.layout.whistle_search_album_list_placeholder);
            addItemType(2, R.layout.whistle_search_artist_item);
            addItemType(3, R.layout.whistle_search_song_item);
            addItemType(4, R.layout.whistle_section_item);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, MultiItemEntity multiItemEntity) {
            MultipleListItem item = (MultipleListItem) multiItemEntity;
            switch (baseViewHolder.getItemViewType()) {
                case 1:
                    break;
                case 2:
                    baseViewHolder.setText(R.id.title, item.listItem.mTitle);
                    SimpleDraweeView artist = (SimpleDraweeView) baseViewHolder.itemView
                            .findViewById(R.id.cover);
                    artist.setAdjustViewBounds(true);
                    // The artist image comes from the cover of the artist item's first media.
                    artist.setImageURI(MediaUtil.getCoverUri(item.listItem.mMediaList.get(0)));
                    break;
                case 3:
                    baseViewHolder.setText(R.id.title, item.listItem.mTitle);
                    // The subtitle shows the first media's length, given in milliseconds, as
                    // formatted time.
                    baseViewHolder.setText(R.id.subtitle, Strings.millisToString(item.listItem
                            .mMediaList.get(0).
                                    getLength()));
                    TextView selected = (TextView) baseViewHolder.itemView.findViewById(R.id
                            .selected);
                    // The check icon is read from selectionSet at bind time, so notifyItemChanged
                    // or notifyDataSetChanged is enough to update it.
                    selected.setText(selectionSet.contains(getItemUrlString(item)) ?
                            getString(R.string.icon_selected) : getString(R.string.icon_select));
                    break;
                case 4:
                    baseViewHolder
                            .setText(R.id.title, item.listItem.mTitle)
                            .setText(R.id.count, item.listItem.mSubTitle);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds each album cell in the strip, and swaps its select and deselect controls by
     * albumSelectionSet.
     */
    private final class AlbumAdpater extends BaseQuickAdapter {

        @Override
        protected void convert(BaseViewHolder baseViewHolder, Object o) {
            AudioBrowserListAdapter.ListItem item = (AudioBrowserListAdapter.ListItem) o;
            // Registering these child clicks is what routes button taps to the listener set in
            // onCreateView.
            baseViewHolder.setOnClickListener(R.id.select_album_button, new
                    OnItemChildClickListener());
            baseViewHolder.setOnClickListener(R.id.deselect_album_button, new
                    OnItemChildClickListener());
            baseViewHolder.setText(R.id.text, item.mTitle);
            SimpleDraweeView albumCover = (SimpleDraweeView) baseViewHolder.itemView.findViewById
                    (R.id.cover);
            albumCover.setAdjustViewBounds(true);
            albumCover.setImageURI(MediaUtil.getCoverUri(item.mMediaList.get(0)));

            IconButton selectButton = (IconButton) baseViewHolder.itemView.findViewById(R.id
                    .select_album_button);
            IconButton deselectButton = (IconButton) baseViewHolder.itemView.findViewById(R.id
                    .deselect_album_button);
            View selectBackgroundView = baseViewHolder.itemView.findViewById(R.id
                    .select_album_background);
            View deselectBackgroundView = baseViewHolder.itemView.findViewById(R.id
                    .deselect_album_background);
            // A selected album shows only the deselect button and background, and any other album
            // shows only the select pair.
            if (SearchFragment.this.albumSelectionSet.contains(item.mTitle)) {
                selectButton.setVisibility(View.INVISIBLE);
                selectBackgroundView.setVisibility(View.INVISIBLE);
                deselectButton.setVisibility(View.VISIBLE);
                deselectBackgroundView.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.VISIBLE);
                selectBackgroundView.setVisibility(View.VISIBLE);
                deselectButton.setVisibility(View.INVISIBLE);
                deselectBackgroundView.setVisibility(View.INVISIBLE);
            }
        }

        public AlbumAdpater() {
            // The starting list is replaced by albumlist on every filterData call, including the
            // first one in onCreateView.
            super(R.layout.whistle_search_album_item, artistList);
        }
    }
}
