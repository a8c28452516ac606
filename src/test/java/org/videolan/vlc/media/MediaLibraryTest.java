/*
 * Tests MediaLibrary's scan and the features built on it, with external storage redirected to a
 * fresh temporary sdcard folder for each test. mp3 writes small tagged audio files, and scan
 * starts a library scan and waits on a main-looper handler for MEDIA_ITEMS_UPDATED. The tests then
 * check the tags, lengths, covers and forgetting of deleted files. They also check the AIDL
 * last-song call made through a raw binder transaction. Finally they check the JSON that
 * LibraryListServlet and MediaUtil produce, including how the web server's cache file first lags
 * behind a new file and then catches up.
 */
package org.videolan.vlc.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;

import fm.whistle.AppHost;
import fm.whistle.WhistleAIDLService;
import fm.whistle.cache.MediasWebServerCache;
import fm.whistle.util.MediaUtil;
import fm.whistle.webservice.servlet.LibraryListServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * These exact bytes are written as cover art, and the artwork file the scan produces must hold
     * the same bytes.
     */
    static final byte[] COVER = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File storage;
    final List<Integer> messages = new ArrayList<>();
    /**
     * Records each message's what on the main looper; scan compares the count before and after to
     * detect a new update.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    /** 200 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), then tags written by jaudiotagger. */
    static File mp3(File file, String title, String artist, String album, byte[] cover) throws Exception {
        file.getParentFile().mkdirs();
        // One frame is repeated 200 times; only its first three bytes are set and the rest stays
        // zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 200; i++) out.write(frame);
        }
        // jaudiotagger reads the written frames back and attaches a tag, and commit writes that
        // tag into the file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        if (title != null) tag.setField(FieldKey.TITLE, title);
        // Only the title may be null, so a song can go untitled; artist, album and genre are
        // always set.
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, "Pop");
        audio.commit();
        // The cover is added after the tag commit, through AppHost.
        if (cover != null) AppHost.cover(file, cover);
        return file;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 20 ms, about 20 s, idling the main looper each round so queued
        // handler messages are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Scans as UploadActivity does: the scan first, then the handler. */
    void scan() throws InterruptedException {
        // Counting from the current size lets scan be called again after earlier scans have left
        // their messages.
        final int before = messages.size();
        MediaLibrary.getInstance().scanMediaItems();
        MediaLibrary.getInstance().addUpdateHandler(handler);
        await(() -> messages.size() > before);
        // The last message received must be MEDIA_ITEMS_UPDATED; other messages before it in the
        // same round are allowed.
        assertEquals(MediaLibrary.MEDIA_ITEMS_UPDATED, (int) messages.get(messages.size() - 1));
    }

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("sdcard");
        // The mounted state together with the temp directory makes external storage point into
        // this test's folder, so each test scans only its own files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    @Test
    public void scanReadsTagsAndCoversAndForgetsDeletedFiles() throws Exception {
        File a = mp3(new File(storage, "Music/a.mp3"), "Alpha", "Ann", "First", COVER);
        File b = mp3(new File(storage, "Music/Sub/b.mp3"), null, "Bob", "Second", null);
        // hidden folders, folders with .nomedia and other files are not songs
        Files.copy(a.toPath(), new File(tmp.newFolder("sdcard", ".cache"), "c.mp3").toPath());
        File quiet = tmp.newFolder("sdcard", "Ringtones");
        Files.copy(a.toPath(), new File(quiet, "d.mp3").toPath());
        new File(quiet, ".nomedia").createNewFile();
        // A non-audio file beside the songs must not be counted.
        new File(storage, "Music/notes.txt").createNewFile();

        scan();
        MediaLibrary library = MediaLibrary.getInstance();
        // Only Music/a.mp3 and Music/Sub/b.mp3 count, which gives 2.
        assertEquals(2, library.getAudioItems().size());
        // getMediaItem finds a song by its plain path here and by its file URI below.
        MediaWrapper alpha = library.getMediaItem(a.getPath());
        assertEquals(Uri.fromFile(a).toString(), alpha.getLocation());
        assertEquals("Alpha", alpha.getTitle());
        assertEquals("Ann", alpha.getArtist());
        assertEquals("First", alpha.getAlbum());
        assertEquals("Pop", alpha.getGenre());
        // 200 frames of 1152 samples at 44100 Hz make 230400 samples, which is 5224 ms, checked
        // within 50 ms.
        assertEquals(200 * 1152 * 1000L / 44100, alpha.getLength(), 50);
        assertArrayEquals(COVER, Files.readAllBytes(new File(alpha.getArtworkURL()).toPath()));
        MediaWrapper bravo = library.getMediaItem(Uri.fromFile(b).toString());
        // b has no title tag, so its title is the file name without the extension.
        assertEquals("b", bravo.getTitle());
        assertNull(bravo.getArtworkURL());

        assertTrue(b.delete());
        scan();
        // After b is deleted, the rescan keeps one item and drops b's database row, while a keeps
        // its artist.
        assertEquals(1, library.getMediaItems().size());
        assertNull(MediaDatabase.getInstance().getMedia(Uri.fromFile(b)));
        assertEquals("Ann", MediaDatabase.getInstance().getMedia(Uri.fromFile(a)).getArtist());
    }

    /** The call as another app makes it, through the binder. */
    static String lastSong(IBinder binder) throws Exception {
        // The request parcel holds only the interface token, and the first transaction code
        // selects the call.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("fm.whistle.WhistleAIDL");
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // readException rethrows any exception the service wrote into the reply before the string
        // is read.
        reply.readException();
        return reply.readString();
    }

    @Test
    public void lastSongIsLookedUpForMp3Only() throws Exception {
        File a = mp3(new File(storage, "a.mp3"), "Alpha", "Ann", "First", COVER);
        scan();
        String location = Uri.fromFile(a).toString();
        // The binder comes straight from onBind with a null intent, with no service connection
        // involved.
        IBinder binder = Robolectric.buildService(WhistleAIDLService.class).create().get().onBind(null);

        // commit writes current_song synchronously, so the preference is set before the binder
        // call reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("current_song", location).commit();
        JSONObject song = new JSONObject(lastSong(binder));
        assertEquals(location, song.getString("url"));
        assertEquals("Alpha", song.getString("title"));
        assertEquals("Ann", song.getString("subTitle"));
        assertEquals(MediaLibrary.getInstance().getMediaItem(location).getArtworkURL(),
                song.getString("coverUrl"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("current_song", location.replace(".mp3", ".MP3")).commit();
        // Changing only the extension's case yields an empty JSON object.
        assertEquals("{}", lastSong(binder));
    }

    static JSONObject post(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Opening and closing the output stream sends a POST with an empty body.
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next return the whole body as a single token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void libraryJsonByGroupAndItsCacheFileKeptFresh() throws Exception {
        File a = mp3(new File(storage, "a.mp3"), "Alpha", "Ann", "First", COVER);
        scan();
        // Port 0 picks a free port, which is read back from the first connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(LibraryListServlet.class, "/audio/browse/list");
        server.setHandler(context);
        server.start();
        try {
            String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/audio/browse/list";
            JSONObject first = post(url);
            assertEquals(1, first.getInt("count"));
            JSONObject song = first.getJSONArray("contents").getJSONObject(0);
            assertEquals(Uri.fromFile(a).toString(), song.getString("path"));
            assertEquals("/audio/file?url=" + Uri.fromFile(a), song.getString("url"));
            assertEquals("Ann", song.getJSONObject("audio_info").getString("artist"));

            // a new song: the answer still comes from the cache file, then the library rescans
            mp3(new File(storage, "b.mp3"), null, "Bob", "Second", null);
            assertEquals(first.toString(), post(url).toString());
            File cache = new MediasWebServerCache().getCacheFile();
            // Polls the cache file until the rescan has rewritten it with b.mp3; readAll gives no
            // bytes while the file cannot be read.
            await(() -> new String(readAll(cache)).contains("b.mp3"));
            // Only now does the servlet answer with both songs.
            assertEquals(2, post(url).getInt("count"));
        } finally {
            server.stop();
        }

        // Grouping by artist with an empty path gives one subdirectory per artist, two in all, in
        // no fixed order, so the entries are found by name.
        JSONObject byArtist = new JSONObject(MediaUtil.getJsonOfMedias("artist", ""));
        assertEquals(2, byArtist.getInt("count"));
        JSONArray dirs = byArtist.getJSONArray("subdirs");
        JSONObject ann = dirs.getJSONObject(dirs.getJSONObject(0).getString("dir").equals("Ann") ? 0 : 1);
        assertTrue(ann.getBoolean("has_art"));
        // The art URL embeds a's artwork file path, URL-encoded.
        assertEquals("/audio/album_art?url=" + URLEncoder.encode(
                MediaLibrary.getInstance().getMediaItem(a.getPath()).getArtworkURL(), "utf-8"), ann.getString("art_url"));
        JSONObject bob = dirs.getJSONObject(ann == dirs.getJSONObject(0) ? 1 : 0);
        assertEquals("Bob", bob.getString("dir"));
        // Bob has no cover, so his URL asks for a default image, keyed by b.
        assertEquals("/audio/album_art?default=b", bob.getString("art_url"));
        // The path /First narrows the album grouping to that single album.
        JSONObject first = new JSONObject(MediaUtil.getJsonOfMedias("album", "/First"));
        assertEquals(1, first.getInt("count"));
        assertEquals("First", first.getJSONArray("subdirs").getJSONObject(0).getString("dir"));
        // The song grouping counts both files.
        assertEquals(2, new JSONObject(MediaUtil.getJsonOfMedias("song", "")).getInt("count"));
    }

    /**
     * A missing or unreadable file reads as empty, so await keeps polling instead of throwing.
     */
    static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}
