package fm.whistle;

import static fm.whistle.AppHost.get;
import static fm.whistle.AppHost.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import fm.whistle.cache.MediasWebServerCache;
import fm.whistle.systemsetting.aidl.SystemAlarmService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

/** The playback service and the HTTP API on 127.0.0.1:8080, with two silent songs a (2 s) and b (3 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * The last test replaces this with a freshly started service.
     */
    private PlaybackService service;
    private File storage;
    private String a;
    private String b;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        music.mkdirs();
        a = Uri.fromFile(AppHost.song(new File(music, "a.mp3"), 2)).toString();
        b = Uri.fromFile(AppHost.song(new File(music, "b.mp3"), 3)).toString();
        MediaLibrary.getInstance().scanMediaItems(true);
        assertTrue(AppHost.waitFor(() -> !MediaLibrary.getInstance().isWorking(), 20000));
        service = AppHost.startService(PlaybackService.class);
        AppHost.awaitServer();
    }


    private static JSONObject status() throws Exception {
        // The payload sits under "result"; other top-level fields are dropped.
        return new JSONObject(get("/status")).getJSONObject("result");
    }

    private static JSONArray playlist() throws Exception {
        return new JSONObject(get("/playlist")).getJSONArray("playlist");
    }

    /**
     * Requests (GETs, or POSTs of json) sent at once from other threads while the main looper
     * stands for 300 ms, so that the bindings the servlets make come late; their answers.
     */
    private static List<String> late(String json, String... paths) throws Exception {
        // Each path gets its own FutureTask on its own thread, so all requests are in flight
        // together.
        List<FutureTask<byte[]>> requests = new ArrayList<>();
        for (String path : paths) {
            FutureTask<byte[]> request = new FutureTask<>(() -> AppHost.request(path, "application/json",
                    json == null ? null : json.getBytes("UTF-8")));
            requests.add(request);
            new Thread(request).start();
        }
        // While the test thread sleeps the main looper runs nothing, so anything posted to it is
        // held back for these 300 ms.
        Thread.sleep(300);
        List<String> answers = new ArrayList<>();
        for (FutureTask<byte[]> request : requests) {
            // Answers are collected in the order of paths, and each task must finish within 10 s.
            assertTrue(AppHost.waitFor(request::isDone, 10000));
            // A null body stays null instead of being decoded.
            answers.add(request.get() == null ? null : new String(request.get(), "UTF-8"));
        }
        return answers;
    }

    private static String title(JSONObject status) throws Exception {
        return status.getJSONObject("item").getString("title");
    }

    @Test
    public void httpDrivesPlayback() throws Exception {
        // a song of the request that is not found: the index still picks the song it named
        post("/playlist/new", "{\"index\":2,\"list\":[{\"path\":\"" + a + ".gone\"},{\"path\":\"" + b + "\"},{\"path\":\"" + a + "\"}]}");
        // The request's first file does not exist, yet index 2 still chose a, the song it named.
        assertEquals("a", title(status()));
        post("/playlist/new", "{\"index\":0,\"list\":[{\"path\":\"" + a + "\"},{\"path\":\"" + b + "\"}]}");
        JSONArray list = playlist();
        assertEquals(2, list.length());
        assertEquals("b", list.getJSONObject(1).getString("title"));
        JSONObject status = status();
        assertEquals("playing", status.getString("state"));
        assertEquals("a", title(status));
        // Durations are given in seconds: a lasts 2 s, within 0.1.
        assertEquals(2.0, status.getJSONObject("item").getDouble("duration"), 0.1);

        get("/pause");
        // After /pause the state reads "stopped".
        assertEquals("stopped", status().getString("state"));
        get("/play");
        assertEquals("playing", status().getString("state"));
        get("/next");
        assertEquals("b", title(status()));
        get("/previous");
        assertEquals("a", title(status()));
        post("/goto", "{\"position\":1}");
        assertEquals("b", title(status()));
        post("/seek", "{\"time\":\"50%\"}");
        // Seeking to 50% of b's 3 s puts the time near 1.5 s, allowing 0.3 s of drift.
        assertEquals(1.5, status().getDouble("time"), 0.3);

        for (String mode : new String[] {"repeatone", "shuffle", "repeat"}) {
            // Each posted mode is echoed by status; the loop ends in "repeat".
            post("/mode", "{\"mode\":\"" + mode + "\"}");
            assertEquals(mode, status().getString("mode"));
        }
        post("/volume", "{\"volume\":40}");
        assertEquals(40, status().getInt("volume"));

        // b is current after /goto. Moving it from 1 to 0 keeps it current, so current_position
        // follows it to 0.
        post("/playlist/move", "{\"start\":1,\"end\":0}");
        assertEquals("b", playlist().getJSONObject(0).getString("title"));
        assertEquals(0, new JSONObject(get("/playlist")).getInt("current_position"));
        post("/playlist/remove", "{\"position\":1}");
        assertEquals(1, playlist().length());
        get("/playlist/clear");
        assertEquals(0, playlist().length());
    }

    @Test
    public void httpServesCoversAndAlarm() throws Exception {
        post("/playlist/new", "{\"index\":0,\"list\":[{\"path\":\"" + a + "\"}]}");
        // a has no cover: its default one, as the title picks it
        String cover = service.getCoverPath().substring("asset:///".length());
        byte[] defaultCover = Files.readAllBytes(Paths.get("src/main/assets", cover));
        assertArrayEquals(defaultCover, AppHost.http("/art", null, null));
        // The default query parameter picks the same default cover as a's title does.
        assertArrayEquals(defaultCover, AppHost.http("/audio/album_art?default=a", null, null));
        File jpg = new File(storage, "cover.jpg");
        // A real JPEG is copied into storage and served back whole when its path is URL-encoded
        // into the url parameter.
        Files.copy(Paths.get("src/main/assets/images/ListItem_Default_Cover_3.jpg"), jpg.toPath());
        assertArrayEquals(Files.readAllBytes(jpg.toPath()),
                AppHost.http("/audio/album_art?url=" + URLEncoder.encode(jpg.getPath(), "utf-8"), null, null));

        AppHost.startService(SystemAlarmService.class, new Intent().setComponent(new ComponentName(
                "fm.whistle.systemsetting", "fm.whistle.systemsetting.aidl.SystemAlarmService")));
        // as on a device, an unbind does not call the connection's onServiceDisconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // each servlet's first request, as two clients at once for /alarm: their bindings come late
        late("{\"time\":90}", "/alarm/set");
        // Both concurrent /alarm reads answer "90", the value set just before.
        assertEquals(Arrays.asList("90", "90"), late(null, "/alarm", "/alarm"));
        // a request that sets nothing is not answered as a success
        assertNull(post("/alarm/set", "90"));
    }

    @Test
    public void httpLibraryListsAndUpload() throws Exception {
        // An empty POST body lists the library, which holds the two scanned songs.
        String library = post("/audio/browse/list", "");
        assertEquals(2, new JSONObject(library).getInt("count"));
        // The first listing leaves a cache behind, and the second answer must match the first
        // exactly.
        assertTrue(new MediasWebServerCache().existed());
        assertEquals(library, post("/audio/browse/list", ""));

        String id = new JSONObject(post("/medialist/new", "{\"title\":\"Mine\"}")).getString("id");
        post("/medialist/rename", "{\"id\":\"" + id + "\",\"title\":\"Ours\"}");
        // Adding a and b, then removing a, leaves b alone in the list.
        post("/medialist/add", "{\"id\":\"" + id + "\",\"list\":[\"" + a + "\",\"" + b + "\"]}");
        post("/medialist/remove", "{\"id\":\"" + id + "\",\"list\":[\"" + a + "\"]}");
        JSONArray items = new JSONObject(post("/medialist", "{\"id\":\"" + id + "\"}")).getJSONArray("list");
        assertEquals(1, items.length());
        assertEquals("b", items.getJSONObject(0).getString("title"));
        // Save replaces the contents outright, so the count becomes 2.
        post("/medialist/save", "{\"id\":\"" + id + "\",\"list\":[\"" + b + "\",\"" + a + "\"]}");
        // The favorite list comes first, with an empty title and no songs.
        assertEquals("[{\"id\":\"favorite\",\"title\":\"\",\"count\":0},{\"id\":\"" + id + "\",\"title\":\"Ours\",\"count\":2}]",
                new JSONObject(get("/medialists")).getJSONArray("medialists").toString());
        post("/medialist/delete", "{\"id\":\"" + id + "\"}");
        // Deleting favorite is refused: the list is still there afterwards.
        post("/medialist/delete", "{\"id\":\"favorite\"}");
        assertEquals("[{\"id\":\"favorite\",\"title\":\"\",\"count\":0}]",
                new JSONObject(get("/medialists")).getJSONArray("medialists").toString());

        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.mp3");
        AppHost.song(upload, 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand: boundary XyZ, CRLF line ends, one part named
        // "file", closed by --XyZ--.
        body.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.mp3\"\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("UTF-8"));
        body.write(Files.readAllBytes(upload.toPath()));
        body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        assertNotNull(AppHost.http("/audio_upload", "multipart/form-data; boundary=XyZ", body.toByteArray()));
        // an upload without a file part stores nothing and is not answered as a success
        assertNull(post("/audio_upload", "{}"));
        // The upload is stored under whistle/ in external storage, with the name it was sent with.
        File stored = new File(storage, "whistle/c.mp3");
        assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(stored.toPath()));
        // The library must index the stored file within 20 s.
        assertTrue(AppHost.waitFor(() -> MediaLibrary.getInstance().getMediaItem(stored.getPath()) != null, 20000));
    }

    /** Plays the current item to its end. */
    private void playToEnd() {
        // Moves the main looper's clock by the time left plus a 100 ms margin; a 2000 ms song at
        // time 0 gives 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getLength() - service.getTime() + 100));
    }

    @Test
    public void endOfItemFollowsRepeatAndShuffle_andQueueIsRestored() throws Exception {
        MediaLibrary library = MediaLibrary.getInstance();
        List<MediaWrapper> songs = Arrays.asList(library.getMediaItem(a), library.getMediaItem(b));
        // With repeat off, a's end moves on to b, and b's end leaves b current but stopped.
        service.setRepeatType(PlaybackService.REPEAT_NONE);
        service.load(songs, 0);
        playToEnd();
        assertEquals(1, service.getCurrentMediaPosition());
        assertTrue(service.isPlaying());
        playToEnd();
        assertEquals(1, service.getCurrentMediaPosition());
        assertFalse(service.isPlaying());

        service.setRepeatType(PlaybackService.REPEAT_ALL);
        // play restarts b; with repeat all, its end wraps round to a at position 0.
        service.play();
        playToEnd();
        assertEquals(0, service.getCurrentMediaPosition());
        assertTrue(service.isPlaying());

        service.setRepeatType(PlaybackService.REPEAT_ONE);
        // Repeat one restarts a itself, so the time is back near zero.
        playToEnd();
        assertEquals(0, service.getCurrentMediaPosition());
        assertTrue(service.isPlaying() && service.getTime() < 500);

        service.setRepeatType(PlaybackService.REPEAT_NONE);
        // Shuffling two songs while on a leaves b as the only next song.
        service.shuffle();
        playToEnd();
        assertEquals(1, service.getCurrentMediaPosition());
        // The current song's URI is kept in the default preferences under current_song.
        assertEquals(b, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("current_song", null));

        // a new service starts empty and restores the queue at its position, not playing
        service.onDestroy();
        service = AppHost.startService(PlaybackService.class);
        // A fresh service holds no queue until told to restore it.
        assertEquals(0, service.getMedias().size());
        // loadLastPlaylist(0) brings back both songs; loadIndex with false selects the saved
        // position without playing it.
        service.loadLastPlaylist(0);
        service.loadIndex(service.getCurrentMediaPosition(), false);
        assertEquals(2, service.getMedias().size());
        assertEquals("b", service.getTitle());
        assertFalse(service.isPlaying());
    }
}
