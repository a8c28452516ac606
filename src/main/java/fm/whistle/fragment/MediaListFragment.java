/*
 * Shows the media of one remote list and lets the user play an item, swipe a row open to delete
 * it, drag rows to reorder them, or add media. Every edit sends the whole list of URIs to
 * saveMediasToList. When a save event with status 0 arrives, the fragment asks for the list again
 * one second later, and an HttpResponseMediaListEvent with status 0 replaces mediaList. The tap
 * handlers, the adapter and the swipe callback all share mediaList and selectedItem. setMediaList
 * must run before the view is created, because onCreateView reads id and title.
 */
package fm.whistle.fragment;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import fm.whistle.MediaListAddActivity;
import fm.whistle.PlaybackService;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.HttpResponseMediaListEvent;
import fm.whistle.event.HttpResponseMediaListSaveEvent;
import fm.whistle.event.MediaListAddEvent;
import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;
import fm.whistle.view.IconButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

public final class MediaListFragment extends Fragment {

    /**
     * Id of the remote list. It is used for every fetch and every save from this fragment, except
     * saves triggered by MediaListAddEvent.
     */
    String id;
    private String title;
    ItemDragAdapter mAdapter;
    /**
     * The list the adapter shows and the list sent on save. It is replaced wholesale by each
     * successful fetch response.
     */
    ArrayList<MediaWrapper> mediaList = new ArrayList<>();

    private RecyclerView recyclerView;

    ItemTouchHelperExtension mItemTouchHelper;

    /**
     * Adapter position of the row that is swiped open, or -1 when no row is open. Taps play media
     * only while it is -1; otherwise they are treated as delete-button actions.
     */
    int selectedItem = -1;
    int startPos;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        // Inflate the layout for this fragment
        EventBus.getDefault().register(this);
        // Registered with the EventBus above, before the view exists, and unregistered in
        // onDestroyView, so events arrive only while this view lives.
        View v = inflater.inflate(R.layout.fragment_media_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.media_list);
        ((MainActivity)getActivity()).setTitle(title);
        ((MainActivity)getActivity()).showAddPlaylistItemButton(id);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        mAdapter = new ItemDragAdapter();

        mAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                // A tap on a row while another row is swiped open is ignored, so the first tap
                // just leaves the open row as it is.
                if( selectedItem < 0) {

                    // Play
                    PlaybackService service = PlaybackService.getService();
                    if (service != null) {
                        // Hands the service the whole list with the tapped index as the start. For
                        // example, tapping the third row loads all items and starts at index 2.
                        // Nothing plays if the service is not running.
                        service.load(mediaList, position);
                        service.play();
                    }
                }
            }
        });
        mAdapter.setOnRecyclerViewItemChildClickListener(new BaseQuickAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public final void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if( selectedItem < 0) {

                    // Play
                    PlaybackService service = PlaybackService.getService();
                    if (service != null) {
                        service.load(mediaList, position);
                        service.play();
                    }
                } else {
                    switch (view.getId()) {
                        case R.id.delete_button:
                            // The swiped-open row is closed before its data is removed.
                            if( selectedItem >= 0) mItemTouchHelper.unSelect(selectedItem);

                            // The row is removed by the clicked child's position, not by
                            // selectedItem, and the full remaining URI list is then saved. A
                            // successful save triggers the delayed reload below.
                            mediaList.remove(position);
                            mAdapter.setNewData(mediaList);
                            mAdapter.notifyItemRemoved(position);
                            WhistleRemotePlayback.getInstance().saveMediasToList(id, MediaListUtil.getUriStringList(mediaList));
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Two touch helpers share this RecyclerView: this one handles drag reordering through the
        // adapter, and the ItemTouchHelperExtension below handles swipe-to-reveal delete.
        ItemDragAndSwipeCallback mItemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mAdapter);
        mItemDragAndSwipeCallback.setSwipeMoveFlags();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mItemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        OnItemDragListener listener = new OnItemDragListener() {
            @Override
            public final void onItemDragStart(int pos) {
                startPos = pos;
            }

            @Override
            public final void onItemDragEnd(int pos) {
                // Saves the whole list in its new order. This relies on the adapter holding
                // mediaList itself, since the constructor and every setNewData call pass it, so
                // the drag's reordering shows up here.
                WhistleRemotePlayback.getInstance().saveMediasToList(id, MediaListUtil.getUriStringList(mediaList));
            }
        };

        mAdapter.enableDragItem(itemTouchHelper);
        mAdapter.setOnItemDragListener(listener);


        ItemTouchHelperExtension.Callback callback = new ItemTouchHelperCallback();
        mItemTouchHelper = new ItemTouchHelperExtension(callback);
        final float scale = getResources().getDisplayMetrics().density;
        // The swipe reveal width is 60 dp converted to pixels. For example, at density 2.0 this is
        // 120 px.
        float left_offset = 60 * scale;
        mItemTouchHelper.setSwipeWidthDefault(left_offset);
        mItemTouchHelper.setBottomLayoutID();

        mItemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(mAdapter);

        ((IconButton)v.findViewById(R.id.add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The list id is passed as the "id" extra so the add screen knows which list to
                // target.
                Intent intent = new Intent(getActivity(), MediaListAddActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        return v;
    }


    @Override
    public final void onResume() {
        super.onResume();

        // Fetches the list again on every resume and meanwhile rebinds whatever mediaList
        // currently holds, so the old rows stay visible until a response with status 0 replaces
        // them.
        setMediaList(id, title);
        mAdapter.setNewData(mediaList);
        mAdapter.notifyDataSetChanged();

    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }



    public final void setMediaList(String id, String title) {
        this.id = id;
        this.title = title;
        // No result is read here; the shown list changes only when onHttpResponseMediaListEvent
        // receives status 0.
        WhistleRemotePlayback.getInstance().getMediasFromList(id);
    }

    //
    // events
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onHttpResponseMediaListEvent(HttpResponseMediaListEvent event) {

        // Any non-zero status leaves the displayed rows unchanged.
        if( event.status == 0 ) {
            // The fragment adopts the event's list object, so later deletes and drags change that
            // same list.
            this.mediaList = event.mediaList;
            mAdapter.setNewData(mediaList);
            mAdapter.notifyDataSetChanged();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onHttpResponseMediaListSaveEvent(HttpResponseMediaListSaveEvent event) {
        // new Handler() binds to the main looper because this subscriber runs on the main thread.
        // The reload is delayed by 1000 ms and uses the id current at that moment.
        if( event.status == 0 ) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    WhistleRemotePlayback.getInstance().getMediasFromList(id);
                }
            }, 1000);
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMediaListAddEvent(MediaListAddEvent event) {
        // Builds the current URIs and then appends the new ones. For example, 3 existing items
        // plus 2 added gives 5 saved URIs. The result is saved under event.id, while the base
        // entries come from this fragment's mediaList.
        ArrayList<String> newList = MediaListUtil.getUriStringList(mediaList);
        for( int i=0; i<event.list.size(); i++)
            newList.add(event.list.get(i));
        WhistleRemotePlayback.getInstance().saveMediasToList(event.id, newList);
    }



    //
    // swipe delete support
    //

    public final class ItemDragAdapter extends BaseItemDraggableAdapter {
        public ItemDragAdapter() {
            // The adapter is built over the fragment's own mediaList, using the row layout that
            // has rowFG, rowBG and delete_button.
            super(R.layout.whistle_medialist_item, mediaList);
        }

        @Override
        protected final void convert(BaseViewHolder helper, Object item) {
            MediaWrapper m = (MediaWrapper)item;
            // A null artist shows the unknown_artist string. The length in milliseconds is
            // formatted by Strings.millisToString.
            helper.setText(R.id.title, m.getTitle())
                    .setText(R.id.subtitle, m.getArtist() != null  ? m.getArtist() : getString(R.string.unknown_artist))
                    .setText(R.id.length, Strings.millisToString(m.getLength()));
            // This registration routes delete_button taps to the adapter's child-click listener,
            // which is handled in onItemChildClick.
            helper.setOnClickListener(R.id.delete_button, new OnItemChildClickListener());
        }
    }

    private final class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {
        @Override
        public final boolean onMove() {
            // Returning false means this helper never reorders rows; reordering comes only from
            // the drag helper.
            return false;
        }

        @Override
        public final int getMovementFlags() {
            // no drag, swipe toward start only
            return 4112;
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder) {
            // Records which row is open, which switches tap handling to delete mode.
            selectedItem = viewHolder.getAdapterPosition();
        }

        @Override
        public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      float dX, float dY, int actionState, boolean isCurrentlyActive) {

            //Custom close view logic
            View foregroundView = viewHolder.itemView.findViewById(R.id.rowFG);
            // The highlight colour is set on every draw and is reverted below once the row returns
            // to rest.
            foregroundView.setBackgroundColor(MediaListFragment.this.getResources().getColor(R.color.slide_highlight_background));

            View bottomLayout = viewHolder.itemView.findViewById(R.id.rowBG);
            int measuredWidth = bottomLayout.getMeasuredWidth();
            // Clamps the slide to the width of the background row. For example, with rowBG at 120
            // px, a dX of -200 is drawn at -120.
            if (dX < -measuredWidth) {
                dX = -measuredWidth;
            }
            foregroundView.setTranslationX(dX);
            // A dX of 0 or more means the row is closed, so the highlight is cleared and no row
            // counts as selected.
            if( dX >= 0.0f ) {
                // reset bg
                foregroundView.setBackgroundColor(MediaListFragment.this.getResources().getColor(R.color.main_content_background));
                selectedItem = -1;
            }
        }

        @Override
        public final void onResetView(RecyclerView.ViewHolder viewHolder) {
            super.onResetView(viewHolder);
            View foregroundView = viewHolder.itemView.findViewById(R.id.rowFG);
            foregroundView.setBackgroundColor(MediaListFragment.this.getResources().getColor(R.color.main_content_background));
            // Resetting a row also clears selectedItem, so taps play media again.
            selectedItem = -1;
        }
    }

}
