/*
 * Checks the song picker end to end. Four file URIs are built in the storage's Music folder, and
 * only three of those files are written and scanned into the media library. A favourites list is
 * saved in a shuffled order. SelectSongActivity is then started with the first URI as its url
 * extra. The test checks which favourites it lists and which is preselected, then clicks a row and
 * leaves with back, reading the picked song's url and title from the result.
 */
package fm.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;
import fm.whistle.view.MultiSelectListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.media.MediaLibrary;

/** Picking the alarm song: favourite mp3s of the library, the caller's song selected first. */
@RunWith(RobolectricTestRunner.class)
public class SelectSongTest {

    @Test
    public void returnsThePickedFavouriteMp3() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        String[] uris = new String[4];
        String[] names = {"a.mp3", "b.mp3", "c.wav", "gone.mp3"};
        for (int i = 0; i < 4; i++) {
            // Only indices 0 to 2 get a file, so gone.mp3 has a URI but nothing on disk or in the
            // library.
            if (i < 3) AppHost.song(new File(music, names[i]), 1);
            uris[i] = Uri.fromFile(new File(music, names[i])).toString();
        }
        MediaLibrary.getInstance().scanMediaItems(true);
        // The scan runs in the background; waiting up to 20 s for isWorking to turn false keeps
        // the favourites check from seeing a half-filled library.
        assertTrue(AppHost.waitFor(() -> !MediaLibrary.getInstance().isWorking(), 20000));
        // c is no mp3 and gone is not in the library: neither is offered
        MediaListUtil.save("favorite", new ArrayList<>(Arrays.asList(uris[1], uris[2], uris[3], uris[0])));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSongActivity.class).putExtra("url", uris[0]);
        SelectSongActivity activity = Robolectric.buildActivity(SelectSongActivity.class, intent).setup().get();
        MultiSelectListView list = (MultiSelectListView) activity.findViewById(R.id.favorite_list);
        // Of the four favourites only b.mp3 and a.mp3 are library mp3s, so two rows remain: b at
        // position 0 and a at position 1.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is a.mp3, the URI passed as the url extra, so the caller's song is the one
        // marked.
        assertEquals(Collections.singletonMap(1, true), list.selectedItems());

        // Clicking row 0 picks b; back then returns it as the result, with the file name less .mp3
        // as its title.
        list.performItemClick(null, 0, 0);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(uris[1], result.getStringExtra("url"));
        assertEquals("b", result.getStringExtra("title"));
        assertTrue(activity.isFinishing());
    }
}
