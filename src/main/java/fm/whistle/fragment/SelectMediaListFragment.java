/*
 * Bottom sheet that adds a set of media URI strings to a media list the user picks. The URIs come
 * from the "items" argument, and the lists come from MediaListUtil as JSON objects shown by their
 * "title". Tapping a list adds the URIs to it by its "id" and closes the sheet.
 */
package fm.whistle.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flipboard.bottomsheet.commons.BottomSheetFragment;

import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SelectMediaListFragment extends BottomSheetFragment {

    private RecyclerView mediaListsView;
    ArrayList<JSONObject> mediaLists;
    ArrayList<String> selectedUriStrings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle holding an "items" string list;
        // getArguments() is read without a null check.
        selectedUriStrings = getArguments().getStringArrayList("items");

        View v = inflater.inflate(R.layout.fragment_select_media_list, parent, false);
        mediaListsView = (RecyclerView) v.findViewById(R.id.select_medialist);
        mediaListsView.setHasFixedSize(true);

        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mediaListsView.setLayoutManager(layout);

        // The lists are read once, when the view is created; the sheet does not refresh them while
        // it is open.
        mediaLists = MediaListUtil.jsonArrayToList(MediaListUtil.getAllMediaLists());
        MediaListsAdapter adapter = new MediaListsAdapter();

        mediaListsView.setAdapter(adapter);
        adapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // The adapter wraps this same list, so the tapped row position indexes it
                // directly.
                JSONObject jsonObject = mediaLists.get(i);
                String idString = jsonObject.optString("id");

                // optString returns "" when "id" is missing, so such a list is skipped, yet the
                // sheet is still dismissed.
                if (!idString.equals("")) {
                    MediaListUtil.add(idString, selectedUriStrings);
                }

                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private final class MediaListsAdapter extends BaseQuickAdapter {
        public MediaListsAdapter() {
            super(R.layout.whistle_medialists_item, mediaLists);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            JSONObject jsonObject = (JSONObject) item;
            // A missing "title" gives "" through optString, so the row shows a blank title.
            String titleString = jsonObject.optString("title");

            helper.setText(R.id.title, titleString);
        }
    }
}
