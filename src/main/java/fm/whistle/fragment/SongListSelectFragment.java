/*
 * Shows a group of search results (songs, artists, section headers) where the user taps songs to
 * toggle them in a selection set shared with the caller. setDataAndSelection must run before the
 * view is created, because onCreateView reads title and data and the adapter is built from data.
 * Each tap toggles the first media's location in the set, redraws the rows so the select icons
 * follow, posts MediaListAddCountChangedEvent, and asks the host MediaListAddActivity's
 * searchFragment to update its album selection for that item's album.
 */
package fm.whistle.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.facebook.drawee.view.SimpleDraweeView;

import fm.whistle.MediaListAddActivity;
import fm.whistle.event.MediaListAddCountChangedEvent;
import fm.whistle.remote.R;
import fm.whistle.view.IconButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.videolan.vlc.gui.helpers.AudioUtil;
import org.videolan.vlc.util.Strings;

public final class SongListSelectFragment extends Fragment {
    private RecyclerView recyclerView;
    MultipleItemQuickAdpater adapter;
    String title;
    /**
     * Holds location strings from getItemUrlString; the caller owns the set and sees every toggle
     * made here.
     */
    HashSet<String> selectionSet;
    List<SearchFragment.MultipleListItem> data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_song_list_select, parent, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        TextView titleTextView = (TextView) v.findViewById(R.id.titlebar_title);
        titleTextView.setText(title);
        IconButton backButton = (IconButton) v.findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button behaves like the system back key, through the activity.
                getActivity().onBackPressed();
            }
        });

        recyclerView.setHasFixedSize(true);

        // Show a Vertical List
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MultipleItemQuickAdpater(data);
        adapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // Every row type goes through this toggle, using the first media of the tapped
                // item, so each item needs at least one entry in mMediaList.
                String urlString = getItemUrlString(data.get(i));

                if (selectionSet.contains(urlString)) {
                    selectionSet.remove(urlString);
                } else {
                    selectionSet.add(urlString);
                }

                // Redraws every row so the selected and unselected icons match the set.
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new MediaListAddCountChangedEvent());
                // The cast requires the host activity to be a MediaListAddActivity.
                MediaListAddActivity activity = (MediaListAddActivity) getActivity();
                activity.searchFragment.updateAlbumSelectionSet(data.get(i).listItem.mMediaList.get(0).getAlbum());
            }
        });

        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * Stores the given references, not copies, so the caller's set is changed directly; the view
     * reads data and title only when it is created.
     */
    public void setDataAndSelection(ArrayList<SearchFragment.MultipleListItem> listData, HashSet<String> listHashSet, String listTitle) {
        data = listData;
        selectionSet = listHashSet;
        title = listTitle;
    }

    /**
     * The key is the location of the first media, so items whose first media share a location also
     * share a selection state.
     */
    static String getItemUrlString(SearchFragment.MultipleListItem item) {
        return item.listItem.mMediaList.get(0).getLocation();
    }

    final class MultipleItemQuickAdpater extends BaseMultiItemQuickAdapter {
        public MultipleItemQuickAdpater(List data) {
            super(data);

            // View types 1 to 4 pick the row layout; convert binds nothing for type 1, the album
            // placeholder.
            addItemType(1, R.layout.whistle_search_album_list_placeholder);
            addItemType(2, R.layout.whistle_search_artist_item);
            addItemType(3, R.layout.whistle_search_song_item);
            addItemType(4, R.layout.whistle_section_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            SearchFragment.MultipleListItem multipleListItem = (SearchFragment.MultipleListItem) item;

            switch (helper.getItemViewType()) {
                case 3:
                    helper.setText(R.id.title, multipleListItem.listItem.mTitle);
                    // The song subtitle is its length in milliseconds turned into display text by
                    // Strings.millisToString.
                    helper.setText(R.id.subtitle, Strings.millisToString(multipleListItem.listItem.mMediaList.get(0).getLength()));
                    TextView selectedText = (TextView) helper.itemView.findViewById(R.id.selected);
                    String selectLabelString;

                    // The icon comes from whether this song's key is in the shared selection set.
                    if (selectionSet.contains(getItemUrlString(multipleListItem))) {
                        selectLabelString = getString(R.string.icon_selected);
                    } else {
                        selectLabelString = getString(R.string.icon_select);
                    }

                    selectedText.setText(selectLabelString);
                    break;
                case 4:
                    // Section rows show mSubTitle in the count field.
                    helper.setText(R.id.title, multipleListItem.listItem.mTitle).setText(R.id.count, multipleListItem.listItem.mSubTitle);
                    break;
                case 2:
                    helper.setText(R.id.title, multipleListItem.listItem.mTitle);
                    SimpleDraweeView imageView = (SimpleDraweeView) helper.itemView.findViewById(R.id.cover);
                    imageView.setAdjustViewBounds(true);
                    // The cover is the path AudioUtil.getCoverPath gives for the first media,
                    // parsed as a URI for the Fresco view.
                    imageView.setImageURI(Uri.parse(AudioUtil.getCoverPath(multipleListItem.listItem.mMediaList.get(0))));
                    break;
                // Type 1 placeholders and any other type get no binding.
                default:
                    break;
            }
        }
    }

}
