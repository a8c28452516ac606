/*
 * Drives the media-list screens in Robolectric against the app's HTTP server on localhost:8080.
 * setUp writes three tagged songs to mounted external storage and scans them. It stores each
 * title's location in alpha, beta and gamma, then starts PlaybackService and waits for its server
 * before any test calls it. Tests seed lists over the API with newList, open activities with open,
 * act through click and touch, and find rows with row. Each helper ends with AppHost.idle so
 * posted work has time to run. Outcomes are checked on screen, through MediaListUtil.getMediaList
 * via listIs, and through API replies.
 */
package fm.whistle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fm.whistle.fragment.SelectMediaListFragment;
import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;
import fm.whistle.util.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

/** The main screen's media lists, one list's screen and the song picker, against the app's own server. */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {
    /**
     * Tests read this service's queue position and playing state to see what a tapped row did.
     */
    private PlaybackService service;
    /**
     * Each field is set by matching titles in setUp; a title the scan does not return leaves its
     * field null.
     */
    private String alpha, beta, gamma;
    /**
     * Cover bytes embedded in b.mp3, compared with what the server answers at Beta's art URL.
     */
    private byte[] betaCover;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before the songs are written there; the picker test later switches it
        // off and back on from this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Alpha and Gamma share artist and album One, while Beta stands alone on Two; the picker
        // test's whole-album selection counts on this split.
        AppHost.song(new File(music, "a.mp3"), 300, "Alpha", "Ann", "One");
        betaCover = AppHost.cover(AppHost.song(new File(music, "b.mp3"), 300, "Beta", "Bob", "Two"));
        AppHost.song(new File(music, "c.mp3"), 300, "Gamma", "Ann", "One");
        MediaLibrary.getInstance().scanMediaItems(true);
        // The scan runs in the background and the location loop below needs its full result, so
        // the wait is asserted with a 20 s limit.
        assertTrue(AppHost.waitFor(() -> !MediaLibrary.getInstance().isWorking(), 20000));
        for (MediaWrapper media : MediaLibrary.getInstance().getAudioItems()) {
            if (media.getTitle().equals("Alpha")) alpha = media.getLocation();
            if (media.getTitle().equals("Beta")) beta = media.getLocation();
            if (media.getTitle().equals("Gamma")) gamma = media.getLocation();
        }
        service = AppHost.startService(PlaybackService.class);
        // newList posts to this server, so it must be answering before any test body runs.
        AppHost.awaitServer();
        // as the front page's Local music does
        WhistleApplication.remoteMode = false;
        // The app's base URL and the remote playback client are both pointed at the same server.
        WhistleApplication.remoteBaseURL = "http://localhost:8080";
        WhistleRemotePlayback.getInstance().setBaseUrl("http://localhost:8080");
    }

    /** A list made through the API, as another remote would. */
    private static String newList(String title, String... uris) throws Exception {
        // The id comes from the new list's reply. The save then sets the list's contents to uris
        // in the order given, so newList("Picks") makes an empty list.
        String id = new JSONObject(AppHost.post("/medialist/new", new JSONObject().put("title", title).toString())).getString("id");
        AppHost.post("/medialist/save", new JSONObject().put("id", id).put("list", new JSONArray(Arrays.asList(uris))).toString());
        return id;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; the idle gives its first
        // loads from the server time to land.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.idle(1500);
        return activity;
    }

    private static void click(View view) {
        // The assertion fails when the view has no click listener, so a mis-wired button is caught
        // here rather than by a later timeout.
        assertTrue(view.performClick());
        AppHost.idle(800);
    }

    /** The row of a list that shows this text, once it is there. */
    private static View row(Activity activity, int listId, String text) {
        // A one-slot array lets the lambda hand back the matching row, since a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        assertTrue(text, AppHost.waitFor(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(listId);
            // The null check covers polls made before the list is inflated. Only attached children
            // are searched, so a row scrolled off screen is never found. The assignment inside the
            // return stores the row and yields true.
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                if (AppHost.shows(list.getChildAt(i), text)) return (found[0] = list.getChildAt(i)) != null;
            return false;
        }, 8000));
        return found[0];
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        AppHost.idle(100);
    }

    private static boolean listIs(String id, String... uris) {
        // List equality checks order as well as contents, which the drag and swipe tests rely on.
        return MediaListUtil.getMediaList(id).equals(Arrays.asList(uris));
    }

    @Test
    public void mainScreenShowsCreatesRenamesAndDeletesLists() throws Exception {
        // Favorites is on the main screen from the start; the add button creates a list at once,
        // before it has a name.
        MainActivity main = open(MainActivity.class, null);
        row(main, R.id.media_lists, "Favorites");
        click(main.findViewById(R.id.main_add_button));
        // the new list is named in the editor, whose save renames it on the device
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaListEditActivity.class.getName(), edit.getComponent().getClassName());
        String id = edit.getStringExtra("id");
        row(main, R.id.media_lists, "New list");
        // The editor is opened with the very intent the main screen sent, so it edits the list
        // that intent names.
        MediaListEditActivity editor = open(MediaListEditActivity.class, edit);
        ((EditText) editor.findViewById(R.id.title_text)).setText("Road trip");
        click(editor.findViewById(R.id.save_button));
        View road = row(main, R.id.media_lists, "Road trip");
        // The quoted title in the /medialists reply shows the rename reached the server, not only
        // the row.
        assertTrue(AppHost.get("/medialists").contains("\"Road trip\""));

        click(road.findViewById(R.id.delete_button));
        assertTrue(AppHost.waitFor(() -> !AppHost.shows(main.findViewById(R.id.media_lists), "Road trip"), 5000));
        assertFalse(AppHost.get("/medialists").contains(id));
        // the favourite list stays, and offers no delete
        assertEquals(View.INVISIBLE, row(main, R.id.media_lists, "Favorites").findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void listPlaysATappedRowAndDeletesASwipedOne() throws Exception {
        String id = newList("Mix", alpha, beta, gamma);
        MainActivity main = open(MainActivity.class, null);
        // Tapping a list row opens that list inside the main activity, whose toolbar then carries
        // the list's title.
        click(row(main, R.id.media_lists, "Mix"));
        assertEquals("Mix", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        click(row(main, R.id.media_list, "Beta"));
        // Beta is second in Mix, so position 1 shows the tapped row was played at its own place in
        // the list.
        assertEquals(1, service.getCurrentMediaPosition());
        assertTrue(service.isPlaying());
        // the list's rows carry the server's art URL; the player and /status give Beta's own cover
        String art = new JSONObject(AppHost.get("/status")).getJSONObject("result").getJSONObject("item").getString("arturl");
        assertArrayEquals(betaCover, AppHost.http(art, null, null));

        // swiped open toward the start, the row's delete button removes it from the list
        RecyclerView list = (RecyclerView) main.findViewById(R.id.media_list);
        View first = row(main, R.id.media_list, "Alpha");
        // getTop is relative to the RecyclerView, so y is the row's middle in the coordinates the
        // touches use.
        float y = first.getTop() + first.getHeight() / 2f;
        // The finger goes down 10 px from the right edge and moves left to offsets 40, 100 and so
        // on up to 400. The up lands 400 px from the start, far enough to open the row.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
        for (int x = 40; x <= 400; x += 60) touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - x, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 410, y);
        AppHost.idle(500);
        click(first.findViewById(R.id.delete_button));
        // Only Alpha is removed, and the other two keep their order.
        assertTrue(AppHost.waitFor(() -> listIs(id, beta, gamma), 5000));
    }

    @Test
    public void aDragInAListIsSaved() throws Exception {
        // Beta dragged below Gamma: the new order is saved when the drag ends
        String id = newList("Drag", beta, gamma);
        MainActivity main = open(MainActivity.class, null);
        click(row(main, R.id.media_lists, "Drag"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.media_list);
        View dragged = row(main, R.id.media_list, "Beta");
        float x = list.getWidth() / 2f, top = dragged.getTop() + dragged.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, top);
        // The long click starts the drag; without it the moves below would not carry the row.
        assertTrue(dragged.performLongClick());
        // Moves of 10 px reach twice the row's height below the start, which carries Beta past
        // Gamma; a 100 px row takes 20 moves.
        for (int dy = 10; dy <= dragged.getHeight() * 2; dy += 10) touch(list, MotionEvent.ACTION_MOVE, x, top + dy);
        touch(list, MotionEvent.ACTION_UP, x, top + dragged.getHeight() * 2);
        assertTrue(AppHost.waitFor(() -> listIs(id, gamma, beta), 5000));
    }

    @Test
    public void songsPickedBySearchArtistAndAlbumLandInTheList() throws Exception {
        String id = newList("Picks");
        MainActivity main = open(MainActivity.class, null);
        click(row(main, R.id.media_lists, "Picks"));
        // On a list's screen the add button opens the song picker for that list, carrying its id.
        click(main.findViewById(R.id.main_add_button));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(id, pick.getStringExtra("id"));
        MediaListAddActivity add = open(MediaListAddActivity.class, pick);
        TextView count = (TextView) add.findViewById(R.id.selected_count);
        // its rows come from the server with the server's art URLs: their covers are the library's files
        MediaWrapper listed = WhistleApplication.cachedMediaList.stream().filter(m -> m.getLocation().equals(beta)).findFirst().get();
        assertEquals("file://" + MediaLibrary.getInstance().getMediaItem(beta).getArtworkURL(), MediaUtil.getCoverUri(listed).toString());
        // with no external storage there is no cover
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(MediaUtil.getCoverUri(listed));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // a song found by search
        ((EditText) add.findViewById(R.id.search_text)).setText("gam");
        // The filter runs after the text change; the idle lets it finish before Beta's absence is
        // checked.
        AppHost.idle(300);
        assertFalse(AppHost.shows(add.findViewById(R.id.recycler_view), "Beta"));
        click(row(add, R.id.recycler_view, "Gamma"));
        assertEquals("Selected 1", count.getText().toString());

        // a song of the artist's page
        ((EditText) add.findViewById(R.id.search_text)).setText("");
        // With the search cleared the list also shows artist rows; tapping one opens that artist's
        // page, titled with the name.
        click(row(add, R.id.recycler_view, "Bob"));
        assertEquals("Bob", ((TextView) add.findViewById(R.id.titlebar_title)).getText().toString());
        click(row(add, R.id.recycler_view, "Beta"));
        assertEquals("Selected 2", count.getText().toString());
        // Back leaves the artist page; the album list is used next.
        add.onBackPressed();
        AppHost.idle(800);

        // the whole album One: Alpha joins Gamma
        click(row(add, R.id.album_recyclerview, "One").findViewById(R.id.select_album_button));
        // Album One holds Alpha and Gamma, but Gamma is already chosen, so the count rises by one
        // to 3 rather than to 4.
        assertEquals("Selected 3", count.getText().toString());
        click(add.findViewById(R.id.done_button));
        // Done ends the picker, and the songs reach the list afterwards, hence the wait.
        assertTrue(add.isFinishing());
        assertTrue(AppHost.waitFor(() -> MediaListUtil.getMediaList(id).size() == 3, 5000));
        // The lists are compared as sets, so the order the picker adds songs in is not checked.
        assertEquals(new HashSet<>(Arrays.asList(alpha, beta, gamma)), new HashSet<>(MediaListUtil.getMediaList(id)));
        assertTrue(AppHost.waitFor(() -> AppHost.shows(main.findViewById(R.id.media_list), "Alpha"), 5000));
    }

    @Test
    public void selectMediaListFragmentAddsToTheChosenList() throws Exception {
        String id = newList("Later", beta);
        MainActivity main = open(MainActivity.class, null);
        SelectMediaListFragment sheet = new SelectMediaListFragment();
        Bundle args = new Bundle();
        // The sheet's songs are passed as locations under "items".
        args.putStringArrayList("items", new ArrayList<>(Arrays.asList(alpha, beta)));
        sheet.setArguments(args);
        sheet.show(main.getSupportFragmentManager(), R.id.bottomsheet);
        AppHost.idle(800);
        click(row(main, R.id.select_medialist, "Later"));
        // added after what the list holds, without a second Beta
        assertTrue(listIs(id, beta, alpha));
        // Choosing a list removes the sheet.
        assertFalse(sheet.isAdded());
    }
}
