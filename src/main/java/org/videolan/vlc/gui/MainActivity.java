package org.videolan.vlc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import fm.whistle.MediaListAddActivity;
import fm.whistle.MediaListEditActivity;
import fm.whistle.PlaybackService;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.HttpResponseMediaListDeleteEvent;
import fm.whistle.event.HttpResponseMediaListNewEvent;
import fm.whistle.event.HttpResponseMediaListRenameEvent;
import fm.whistle.event.HttpResponseMediaListsEvent;
import fm.whistle.event.MediaListEvent;
import fm.whistle.fragment.MediaListFragment;
import fm.whistle.remote.R;
import fm.whistle.view.IconButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The media lists of the device at WhistleRemotePlayback's base URL: this device's own server for
 * local music, a discovered device in remote mode. A tap opens the list in MediaListFragment; the
 * row buttons rename (MediaListEditActivity) and delete it; the add button creates a list, or,
 * while a list is open, adds songs to it. The mini player bar and the full player come from the
 * base class.
 */
public class MainActivity extends AudioPlayerContainerActivity implements PlaybackService.Client.Callback {

    /**
     * Keeps this device's PlaybackService bound while the screen is started; the players and
     * MediaListFragment reach it through PlaybackService.getService().
     */
    private PlaybackServiceActivity.Helper mHelper;

    private IconButton addButton;
    private RecyclerView mediaListsView;
    private MediaListsAdapter adapter;
    ArrayList<JSONObject> mediaLists = new ArrayList<>();
    /**
     * The list whose songs are shown, or null on the lists page.
     */
    private String openListId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new PlaybackServiceActivity.Helper(this, this);
        setContentView(R.layout.activity_main);

        addButton = (IconButton) findViewById(R.id.main_add_button);
        mediaListsView = (RecyclerView) findViewById(R.id.media_lists);

        findViewById(R.id.main_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openListId == null) {
                    WhistleRemotePlayback.getInstance().newMediaList(getString(R.string.new_media_list));
                } else {
                    Intent intent = new Intent(MainActivity.this, MediaListAddActivity.class);
                    intent.putExtra("id", openListId);
                    startActivity(intent);
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mediaListsView.setLayoutManager(manager);
        adapter = new MediaListsAdapter();
        adapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                JSONObject mediaList = mediaLists.get(position);
                openMediaList(mediaList.optString("id"), titleOf(mediaList));
            }
        });
        adapter.setOnRecyclerViewItemChildClickListener(new BaseQuickAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                JSONObject mediaList = mediaLists.get(position);
                switch (view.getId()) {
                    case R.id.rename_button:
                        Intent intent = new Intent(MainActivity.this, MediaListEditActivity.class);
                        intent.putExtra("id", mediaList.optString("id"));
                        intent.putExtra("title", mediaList.optString("title"));
                        startActivity(intent);
                        break;
                    case R.id.delete_button:
                        WhistleRemotePlayback.getInstance().deleteMediaList(mediaList.optString("id"));
                        break;
                    default:
                        break;
                }
            }
        });
        mediaListsView.setAdapter(adapter);

        // Back from an open list shows the lists page again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    showMediaLists();
            }
        });
        showMediaLists();

        EventBus.getDefault().register(this);
        initAudioPlayerContainerActivity();
    }

    @Override
    public PlaybackServiceActivity.Helper getHelper() {
        return mHelper;
    }

    @Override
    public void onConnected(PlaybackService service) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts change while songs are added on other screens.
        WhistleRemotePlayback.getInstance().getMediaLists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The favourite list is stored with an empty title and shown under its own name.
     */
    String titleOf(JSONObject mediaList) {
        if (mediaList.optString("id").equals("favorite"))
            return getString(R.string.favorite);
        return mediaList.optString("title");
    }

    private void openMediaList(String id, String title) {
        MediaListFragment fragment = new MediaListFragment();
        fragment.setMediaList(id, title);
        mediaListsView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showMediaLists() {
        openListId = null;
        setTitle(getString(R.string.media_lists));
        mediaListsView.setVisibility(View.VISIBLE);
    }

    /**
     * Called by MediaListFragment: the add button now adds songs to the open list.
     */
    public void showAddPlaylistItemButton(String id) {
        openListId = id;
    }

    //
    // events
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponseMediaListsEvent(HttpResponseMediaListsEvent event) {
        if (event.status == 0) {
            mediaLists = event.mediaLists;
            adapter.setNewData(mediaLists);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A new list is named in the editor right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponseMediaListNewEvent(HttpResponseMediaListNewEvent event) {
        WhistleRemotePlayback.getInstance().getMediaLists();
        if (event.status == 0) {
            Intent intent = new Intent(this, MediaListEditActivity.class);
            intent.putExtra("id", event.id);
            intent.putExtra("title", getString(R.string.new_media_list));
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaListEvent(MediaListEvent event) {
        WhistleRemotePlayback.getInstance().renameMediaList(event.id, event.title);
    }

    /**
     * The lists are read again after every rename or delete, whatever the reply, so the page
     * shows what the device holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponseMediaListRenameEvent(HttpResponseMediaListRenameEvent event) {
        WhistleRemotePlayback.getInstance().getMediaLists();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpResponseMediaListDeleteEvent(HttpResponseMediaListDeleteEvent event) {
        WhistleRemotePlayback.getInstance().getMediaLists();
    }

    private final class MediaListsAdapter extends BaseQuickAdapter {
        public MediaListsAdapter() {
            super(R.layout.whistle_main_medialists_item, mediaLists);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            JSONObject mediaList = (JSONObject) item;
            helper.setText(R.id.title, titleOf(mediaList))
                    .setText(R.id.count, String.valueOf(mediaList.optInt("count")));
            // The favourite list can be neither renamed nor deleted on the device.
            boolean editable = !mediaList.optString("id").equals("favorite");
            helper.itemView.findViewById(R.id.rename_button).setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            helper.itemView.findViewById(R.id.delete_button).setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            helper.setOnClickListener(R.id.rename_button, new OnItemChildClickListener());
            helper.setOnClickListener(R.id.delete_button, new OnItemChildClickListener());
        }
    }
}
