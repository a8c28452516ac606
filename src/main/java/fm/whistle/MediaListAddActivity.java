package fm.whistle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import fm.whistle.event.MediaListAddCountChangedEvent;
import fm.whistle.event.MediaListAddEvent;
import fm.whistle.fragment.SearchFragment;
import fm.whistle.remote.R;
import fm.whistle.view.IconButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Picks songs of the device's library for the media list named by the "id" extra. The library is
 * read from /audio/browse/list into WhistleApplication's cached lists, which SearchFragment shows
 * by artists, albums and songs. Done posts a MediaListAddEvent with the selected locations.
 */
public class MediaListAddActivity extends AppCompatActivity {

    /**
     * Locations of the selected songs and titles of the fully selected albums, shared by
     * SearchFragment and SongListSelectFragment.
     */
    public HashSet<String> selectionSet = new HashSet<>();
    public HashSet<String> albumSelectionSet = new HashSet<>();

    public SearchFragment searchFragment;

    private String id;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_enter_bottom, 0);
        setContentView(R.layout.activity_media_list_add);

        id = getIntent().getStringExtra("id");
        countText = (TextView) findViewById(R.id.selected_count);
        updateCount();

        ((IconButton) findViewById(R.id.done_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // in the library's order
                ArrayList<String> uris = new ArrayList<>();
                for (MediaWrapper media : WhistleApplication.cachedMediaList)
                    if (selectionSet.contains(media.getLocation()) && !uris.contains(media.getLocation()))
                        uris.add(media.getLocation());
                EventBus.getDefault().post(new MediaListAddEvent(id, uris));
                finish();
            }
        });

        EventBus.getDefault().register(this);

        // The search page is added once the library has arrived, because it reads the cached
        // lists when its view is created.
        WhistleRemotePlayback.getMedias(new WhistleListResponseHandler() {
            @Override
            public void onListSuccess(List<MediaWrapper> mediaList) {
                fillCachedLists(mediaList);
                if (isFinishing() || getSupportFragmentManager().isStateSaved()
                        || searchFragment != null)
                    return;
                searchFragment = new SearchFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, searchFragment, "search")
                        .commit();
            }
        });
    }

    private void fillCachedLists(List<MediaWrapper> mediaList) {
        AudioBrowserListAdapter adapter = new AudioBrowserListAdapter(this, 1, "library");
        WhistleApplication.cachedMediaList = new ArrayList<>(mediaList);
        adapter.addAll(mediaList, 0);
        WhistleApplication.cachedArtistList = new ArrayList<>(adapter.getItems());
        adapter.addAll(mediaList, 1);
        WhistleApplication.cachedAlbumList = new ArrayList<>(adapter.getItems());
        adapter.addAll(mediaList, 2);
        WhistleApplication.cachedSongList = new ArrayList<>(adapter.getItems());
    }

    private void updateCount() {
        countText.setText(getString(R.string.title_selected) + " " + selectionSet.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaListAddCountChangedEvent(MediaListAddCountChangedEvent event) {
        updateCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_leave_bottom, 0);
    }
}
