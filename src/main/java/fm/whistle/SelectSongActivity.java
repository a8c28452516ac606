/*
 * Lets the user pick one song from the "favorite" media list and returns it to the caller as
 * result extras. onCreate resolves each favorite URI through MediaLibrary, keeps only ".mp3"
 * locations, fills a MultiSelectListView in single-select, editing mode, and preselects the item
 * whose location equals the "url" extra. onBackPressed turns the first selected item into "url",
 * "title", "subTitle" and "coverUrl" extras and always reports RESULT_OK.
 */
package fm.whistle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;
import fm.whistle.view.MultiSelectListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

public class SelectSongActivity extends AppCompatActivity {
    String requestUrl = "";
    AudioBrowserListAdapter listAdapter;
    MultiSelectListView listView;
    Button backButton;
    ArrayList<AudioBrowserListAdapter.ListItem> mediaListItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Replaces the empty default; the preselection loop calls equals on this value, so the
        // extra is expected to be present.
        requestUrl = getIntent().getStringExtra("url");
        Log.i("SelectSongActivity", "requestUrl: " + requestUrl);

        this.setContentView(R.layout.activity_select_song);

        ArrayList<String> mediaUrlList = MediaListUtil.getMediaList("favorite");
        for (int i = 0; i < mediaUrlList.size(); i++) {
            // The stored URI string is turned into a path for the library lookup; favorites the
            // library does not know come back null and are skipped.
            MediaWrapper media = MediaLibrary.getInstance().getMediaItem(MediaListUtil.mediaUriStringToPath(mediaUrlList.get(i)));
            // A favorite ending in ".flac", for example, is left out of the list.
            if (media != null && media.getLocation().endsWith(".mp3")) {
                mediaListItems.add(new AudioBrowserListAdapter.ListItem(media.getTitle(), "", media));
            }
        }

        backButton = (Button) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectSongActivity.this.onBackPressed();
            }
        });

        Toolbar titlebar = (Toolbar)findViewById(R.id.select_song_titlebar);
        TextView titleText = (TextView)findViewById(R.id.toolbar_title);

        listView = (MultiSelectListView)findViewById(R.id.favorite_list);
        listAdapter = new AudioBrowserListAdapter(this, 0, "Songs");
        listView.init(titlebar, null, listAdapter, titleText, null, null, null);
        listView.setSingleSelected();
        listView.setEditing(true);
        // The listView.new form is needed because OnMultiItemClickListener is an inner class bound
        // to this list view; the override only defers to it.
        MultiSelectListView.OnMultiItemClickListener listener = listView.new OnMultiItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                super.onItemClick(parent, view, position, id);
            }
        };


        listView.setOnItemClickListener(listener);
        // Adapter positions follow the order of mediaListItems, which the preselection loop relies
        // on.
        listAdapter.addAll(mediaListItems);

        // Select current music
        HashMap<Integer, Boolean> selectedItems = new HashMap<Integer, Boolean>();
        // Each item's first media location is compared with requestUrl: if the third item matches,
        // the map becomes {2: true}.
        for (int i = 0; i < listAdapter.getItems().size(); i++) {
            MediaWrapper media = listAdapter.getItems().get(i).mMediaList.get(0);
            if (media != null && requestUrl.equals(media.getLocation())){
                selectedItems.put(i, true);
            }
        }
        listAdapter.setSelectedItems(selectedItems);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        if (listView.selectedItems().size() > 0) {
            Iterator<Map.Entry<Integer, Boolean>> iter = listView.selectedItems().entrySet().iterator();
            MediaWrapper media = null;
            // Only the first entry the iterator yields is used.
            if (iter.hasNext()) {
                Map.Entry<Integer, Boolean> pair = iter.next();
                int position = pair.getKey();
                media = listAdapter.getItem(position).mMediaList.get(0);
            }
            if (media != null) {
                // These keys are what the caller reads from the result.
                bundle.putString("url", media.getLocation());
                bundle.putString("title", media.getTitle());
                bundle.putString("subTitle", media.getArtist());
                bundle.putString("coverUrl", media.getArtworkURL());
            }
        }
        i.putExtras(bundle);
        // RESULT_OK is set even when nothing is selected; then the bundle is empty and has no
        // "url".
        setResult(RESULT_OK, i);
        // setResult has to come before super.onBackPressed, which finishes the activity and
        // delivers the result.
        super.onBackPressed();
    }
}
