/*
 * Shows the remote player's playlist in a bottom sheet and keeps it in step with the player by
 * polling. onCreateView registers for EventBus, asks WhistleRemotePlayback for the playlist, and
 * turns row taps and swipes into remote play and remove calls. Replies come back as HTTP response
 * events on the main thread: a playlist reply replaces playList and currentPosition, which the
 * adapter reads when it binds rows, and move/remove replies redraw rows from that list. Between
 * onStart and onStop a self-reposting runnable asks for the playlist again every 5 seconds.
 */
package fm.whistle.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.chad.library.adapter.base.listener.OnItemSwipeListener;
import com.flipboard.bottomsheet.commons.BottomSheetFragment;

import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.HttpResponsePlayListEvent;
import fm.whistle.event.HttpResponsePlayListMoveItemEvent;
import fm.whistle.event.HttpResponsePlayListRemoveItemEvent;
import fm.whistle.remote.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class PlayListFragment extends BottomSheetFragment {

    private RecyclerView recyclerView;
    /**
     * The adapter is built around this list, but each playlist reply assigns a new list to the
     * field rather than changing this one, so every refresh must hand the field to the adapter
     * again with setNewData.
     */
    ArrayList<MediaWrapper> playList = new ArrayList<MediaWrapper>();
    ItemDragAdapter mAdapter;
    /**
     * Index of the playing item as the remote reports it; convert compares each row's adapter
     * position with it to pick the row that gets the playing indicator.
     */
    int currentPosition;
    /**
     * Becomes true after the first successful playlist reply, so later polls do not move the
     * user's scroll position.
     */
    boolean scrolledToCurrent = false;
    /**
     * Position where the current drag began; onItemDragEnd does nothing while this is negative.
     */
    int startPos;
    /**
     * Drives the 5 second polling; onStop sets it to null and onStart creates a new one.
     */
    private UpdateHandler updateHandler = new UpdateHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so events reach the handlers only
        // while the view exists.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_playlist, parent, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.playlist);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);

        // The reply arrives later as HttpResponsePlayListEvent, which fills the adapter.
        WhistleRemotePlayback.getInstance().getPlayList();

        mAdapter = new ItemDragAdapter();

        mAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // The row position is passed as the remote playlist index; the list is then
                // fetched again so currentPosition, and with it the highlighted row, follows the
                // new item.
                WhistleRemotePlayback.getInstance().playPosition(i);
                WhistleRemotePlayback.getInstance().getPlayList();
            }
        });

        ItemDragAndSwipeCallback mItemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mItemDragAndSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        OnItemDragListener dragListener = new OnItemDragListener() {
            @Override
            public void onItemDragStart(int pos) {
                startPos = pos;
            }

            @Override
            public void onItemDragEnd(int pos) {
                if (startPos < 0) return;

                WhistleRemotePlayback.getInstance().playListMoveItem(startPos, pos);
                mAdapter.setNewData(playList);
                mAdapter.notifyItemMoved(startPos, pos);
            }
        };

        OnItemSwipeListener swipeListener = new OnItemSwipeListener() {
            @Override
            public void onItemSwiped(int pos) {
                // Only the remote list is changed here; the delayed reset below redraws from
                // playList, which stays as the last playlist reply stored it until the next reply
                // arrives.
                WhistleRemotePlayback.getInstance().playListRemoveItem(pos);
                // This updates the list
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setNewData(playList);
                        mAdapter.notifyDataSetChanged();
                    }
                }, 500);
            }
        };

        mItemDragAndSwipeCallback.setSwipeMoveFlags();
        // Swipe is switched on and its listener set before the adapter is attached to the view.
        mAdapter.enableSwipeItem();
        mAdapter.setOnItemSwipeListener(swipeListener);

        recyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop leaves the field null, so a restart needs a new handler before polling can
        // resume.
        if (updateHandler == null) updateHandler = new UpdateHandler();
        // Each run sends message 1, which UpdateHandler turns into a playlist request, and then
        // schedules itself again on the same handler. Once the field is null the check stops the
        // chain.
        final Runnable updateRunnable = new Runnable() {
            public void run() {
                if (updateHandler != null) {
                    updateHandler.sendEmptyMessage(1);
                    updateHandler.postDelayed(this, 5000);
                }
            }
        };

        // The first poll comes 5000 ms after start; the first fetch is the request made in
        // onCreateView.
        updateHandler.postDelayed(updateRunnable, 5000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops polling: the next run of the runnable finds null and neither sends nor
        // reschedules.
        updateHandler = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponsePlayListEvent(HttpResponsePlayListEvent event) {
        // Only status 0 is taken as success; replies with any other status leave the list and
        // position as they were.
        if (event.status == 0) {
            playList = event.list;
            currentPosition = event.currentPosition;
            mAdapter.setNewData(playList);
            mAdapter.notifyDataSetChanged();

            if (!scrolledToCurrent) {
                // Scroll to the current item only the first time the list arrives.
                if (currentPosition > 0)
                    recyclerView.scrollToPosition(currentPosition);

                // The flag is set even when currentPosition is 0 and no scroll happens, because
                // row 0 is already at the top.
                scrolledToCurrent = true;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponsePlayListMoveItemEvent(HttpResponsePlayListMoveItemEvent event) {
        // Move replies carry no list, so the rows are redrawn after 500 ms from whatever playList
        // the last playlist reply stored.
        if (event.status == 0) {
            // This updates the list
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setNewData(playList);
                    mAdapter.notifyDataSetChanged();
                }
            }, 500);
        }
     }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponsePlayListRemoveItemEvent(HttpResponsePlayListRemoveItemEvent event) {
        // Remove replies also carry no list; the redraw after 500 ms uses the playList stored by
        // the last playlist reply.
        if (event.status == 0) {
            // This updates the list
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setNewData(playList);
                    mAdapter.notifyDataSetChanged();
                }
            }, 500);
        }
    }

    /**
     * Binds playlist rows: title, artist, 1-based number and length, with a playing or stopped
     * indicator on the current row.
     */
    public final class ItemDragAdapter extends BaseItemDraggableAdapter {

        public ItemDragAdapter(){
            // The adapter starts with the list the field holds at construction; later lists reach
            // it through setNewData.
            super(R.layout.whistle_playlist_item, playList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            MediaWrapper wrapper = (MediaWrapper)item;

            String artistString = wrapper.getArtist();

            // A null artist and an empty artist both end up showing the unknown-artist label.
            if (null == artistString) artistString = "";
            if (artistString.equals("")) artistString = getString(R.string.unknown_artist);

            // The number is the 1-based row position, so adapter position 0 shows "1".
            helper.setText(R.id.title, wrapper.getTitle())
                    .setText(R.id.subtitle, artistString)
                    .setText(R.id.sn, String.valueOf(helper.getAdapterPosition()+1))
                    .setText(R.id.length, Strings.millisToString(wrapper.getLength()));

            // All three indicators are reset on every bind because rows are recycled; without this
            // a reused row could keep the icon of the row that was playing.
            helper.getView(R.id.length).setVisibility(View.VISIBLE);
            helper.getView(R.id.playing).setVisibility(View.INVISIBLE);
            helper.getView(R.id.playing_stopped).setVisibility(View.INVISIBLE);

            GifDrawable drawable = (GifDrawable) ((GifImageView) helper.getView(R.id.playing)).getDrawable();
            // Stops the animation a recycled row may still be running; it is started again below
            // only on the current row.
            drawable.stop();

            // The current row swaps its length for the animated playing icon or the stopped icon,
            // depending on WhistleApplication.isPlaying, and only while
            // PlaybackService.getService() is not null.
            if (PlaybackService.getService() != null && helper.getAdapterPosition()==currentPosition) {
                helper.getView(R.id.length).setVisibility(View.INVISIBLE);
                if (WhistleApplication.isPlaying) {
                    helper.getView(R.id.playing).setVisibility(View.VISIBLE);
                    drawable.start();
                } else {
                    helper.getView(R.id.playing_stopped).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    final class UpdateHandler extends Handler {

        /**
         * Every message, whatever its what value, leads to a playlist request.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            WhistleRemotePlayback.getInstance().getPlayList();
        }
    }
}
