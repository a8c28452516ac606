/*
 * Drives the app's player screens in Robolectric: the front page, the full player against the
 * local service or over HTTP, the mini bar, and the lyric page. setUp pauses screen frames, writes
 * two tagged songs with a cover on the first, scans them and starts PlaybackService. It queues the
 * songs sorted by title, so Alpha is at 0 and Beta at 1. It also serves one LRC file through a
 * LyricServer that plain HTTP requests reach as their proxy. Helpers open, click and drag, then
 * idle; highlightFollowsTheSong and marked check the lyric highlight by setting the service's
 * time, and tearDown stops the lyric server.
 */
package fm.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.sun.net.httpserver.HttpServer;

import fm.whistle.remote.R;
import fm.whistle.util.MediaListUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lyricserver.LyricServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.videolan.vlc.Utility;
import org.videolan.vlc.gui.AudioPlayerContainerActivity;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.gui.SecondaryActivity;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.lyric.LrcLoader;

/** The front page, the full player, the mini bar and lyrics, with songs Alpha (Ann) and Beta (Bob). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlaybackService service;
    private File storage;
    private LyricServer lyricServer;
    /**
     * Bytes of the cover embedded in a.mp3, whose size the front page test checks.
     */
    private byte[] cover;

    @Before
    public void setUp() throws Exception {
        // screen frames come with the clock, as on a device (by default each frame moves the clock
        // on, and the disc's endless rotation runs it ahead of the songs)
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        music.mkdirs();
        // Only the first song carries a cover.
        cover = AppHost.cover(AppHost.song(new File(music, "a.mp3"), 300, "Alpha", "Ann"));
        AppHost.song(new File(music, "b.mp3"), 300, "Beta", "Bob");
        MediaLibrary.getInstance().scanMediaItems(true);
        assertTrue(AppHost.waitFor(() -> !MediaLibrary.getInstance().isWorking(), 20000));
        service = AppHost.startService(PlaybackService.class);
        AppHost.awaitServer();
        List<MediaWrapper> songs = new ArrayList<>(MediaLibrary.getInstance().getAudioItems());
        // Sorting by title fixes the queue as Alpha then Beta, whatever order the library returns
        // them in.
        songs.sort(Comparator.comparing(MediaWrapper::getTitle));
        service.load(songs, 0);
        WhistleApplication.remoteMode = false;
        // the lyric services' stand-in, as their proxy, holds Alpha's lyrics
        File lrc = new File(storage, "served");
        lrc.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(lrc, "alpha.lrc"))) {
            // Lines fall at 1, 5 and 9 s; the highlight check moves the time to 6 s and 9.5 s,
            // just past the second and third.
            out.write("[ti:Alpha]\n[ar:Ann]\n[00:01.00]first line\n[00:05.00]second line\n[00:09.00]third line\n".getBytes("UTF-8"));
        }
        // The server reads its files from this folder.
        lyricServer = new LyricServer(lrc);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start returns the port it listens on; with these properties set, plain HTTP requests in
        // the process go to that port.
        System.setProperty("http.proxyPort", String.valueOf(lyricServer.start()));
    }

    @After
    public void tearDown() {
        // Null when setUp failed before creating it.
        if (lyricServer != null) lyricServer.stop();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        AppHost.idle(1500);
        return activity;
    }

    private static void click(Activity activity, int id) {
        // Fails when the view has no click listener; the idle gives the screen and the service
        // time to react.
        assertTrue(activity.findViewById(id).performClick());
        AppHost.idle(1200);
    }

    private static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE are both false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A drag on the arc ending at this fraction of it (from the left end). */
    private static void drag(Activity activity, int id, double fraction) {
        View bar = activity.findViewById(id);
        // The arc is a half circle centred on the bar's bottom middle, with a radius of 90 % of
        // the smaller of half the width and the height. Fraction 0 is its left end, 0.5 its top
        // and 1 its right end. For a 400 by 300 bar, r is 180, and 0.5 gives x 200 and y 120.
        // Halving the width is integer division, so an odd width rounds down.
        double r = Math.min(bar.getWidth() / 2, bar.getHeight()) * 0.9, angle = Math.PI * fraction;
        float x = (float) (bar.getWidth() / 2 - Math.cos(angle) * r), y = (float) (bar.getHeight() - Math.sin(angle) * r);
        long t = SystemClock.uptimeMillis();
        // No down is sent: a move and an up at the target point are enough, as the value checks
        // after each drag show.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(300);
    }

    @Test
    public void frontPageShowsTheSongAndOpensItsEntries() {
        FrontpageActivity page = open(FrontpageActivity.class);
        assertEquals("Alpha", text(page, R.id.frontpage_title));
        assertEquals("Ann", text(page, R.id.frontpage_artist));
        // the image pipeline reads the disc's cover, Alpha's own (decoding it takes native graphics,
        // which Robolectric has only on some machines)
        DataSource<CloseableReference<PooledByteBuffer>> read = Fresco.getImagePipeline()
                .fetchEncodedImage(ImageRequest.fromUri(service.getCoverPath()), null);
        assertTrue(AppHost.waitFor(read::isFinished, 5000));
        // Only the encoded size is compared, so no native decoder is needed.
        assertEquals(cover.length, read.getResult().get().size());
        assertTrue(visible(page, R.id.btn_pause));
        // Pausing swaps the pause button for the play button.
        click(page, R.id.btn_pause);
        assertFalse(service.isPlaying());
        assertTrue(visible(page, R.id.btn_play));

        click(page, R.id.btn_local_music);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Local music also points the app at the local server.
        assertEquals("http://localhost:8080", WhistleApplication.remoteBaseURL);
        click(page, R.id.btn_app);
        // These entries start activities in other packages, named by their explicit components.
        assertEquals("fm.whistle.appmanager/.AppManagerActivity",
                shadowOf(page).getNextStartedActivity().getComponent().flattenToShortString());
        click(page, R.id.btn_setting);
        assertEquals("fm.whistle.systemsetting/.SystemSettingActivity",
                shadowOf(page).getNextStartedActivity().getComponent().flattenToShortString());
        click(page, R.id.btn_line_in);
        assertEquals(LineinActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        click(page, R.id.btn_samba);
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(SecondaryActivity.class.getName(), next.getComponent().getClassName());
        // The network entry opens SecondaryActivity with its fragment extra set to "network".
        assertEquals("network", next.getStringExtra("fragment"));

        // the disc slides the full player up, Back slides it down and the page stays
        click(page, R.id.play_disc_album_art);
        assertTrue(visible(page, R.id.audio_player_panel));
        page.onBackPressed();
        AppHost.idle(800);
        assertFalse(visible(page, R.id.audio_player_panel));
        // Back is taken up by closing the player, so the activity does not finish.
        assertFalse(page.isFinishing());
    }

    @Test
    public void fullPlayerDrivesTheLocalService() {
        FrontpageActivity page = open(FrontpageActivity.class);
        page.slideUpAudioPlayer();
        AppHost.idle(1500);
        // The player shows the song title upper-cased.
        assertEquals("ALPHA", text(page, R.id.play_title));
        // the title is drawn in the font its layout names
        assertEquals(Typeface.createFromAsset(page.getAssets(), "fonts/iconfont.ttf"),
                ((TextView) page.findViewById(R.id.play_title)).getTypeface());
        click(page, R.id.play_button_pause);
        assertFalse(service.isPlaying());
        assertTrue(visible(page, R.id.play_button_play));
        service.setRepeatType(PlaybackService.REPEAT_NONE); // with repeat off the queue has an end
        // The first next goes to Beta. The second finds no further song, stays at 1 and shows the
        // last-song message.
        click(page, R.id.play_button_next);
        assertEquals(1, service.getCurrentMediaPosition());
        click(page, R.id.play_button_next);
        assertEquals(1, service.getCurrentMediaPosition());
        assertTrue(AppHost.shows(page.getWindow().getDecorView(), page.getString(R.string.lastsong)));

        // order -> repeat one -> shuffle -> order
        click(page, R.id.play_button_order);
        assertEquals(PlaybackService.REPEAT_ONE, service.getRepeatType());
        click(page, R.id.play_button_repeat);
        assertTrue(service.isShuffling());
        click(page, R.id.play_button_random);
        assertFalse(service.isShuffling());
        assertEquals(PlaybackService.REPEAT_ALL, service.getRepeatType());

        drag(page, R.id.play_progress_bar, 0.5);
        // Half way along the arc seeks to half the length, within 1 s.
        assertEquals(service.getLength() / 2, service.getTime(), 1000);
        // over 60 % is held back to 60 once, the second time it is taken
        click(page, R.id.play_switch_to_volume);
        drag(page, R.id.play_volume_bar, 0.9);
        // 0.9 of the arc aims at 90; the tolerance of 7 allows for the arc's rounding.
        assertEquals(60, service.getVolume(), 7);
        drag(page, R.id.play_volume_bar, 0.9);
        assertEquals(90, service.getVolume(), 7);

        // The favorite button toggles the current song in and out of the favorite list.
        click(page, R.id.play_favorite_button);
        assertTrue(MediaListUtil.isInMediaList("favorite", service.getCurrentMediaLocation()));
        click(page, R.id.play_favorite_button);
        assertFalse(MediaListUtil.isInMediaList("favorite", service.getCurrentMediaLocation()));
    }

    @Test
    public void fullPlayerDrivesTheRemoteApi() {
        // Remote mode is aimed at the app's own server, so the buttons act over HTTP yet land on
        // the same service; each check therefore waits for the round trip.
        WhistleApplication.remoteMode = true;
        WhistleApplication.remoteBaseURL = "http://127.0.0.1:8080";
        WhistleRemotePlayback.getInstance().setBaseUrl("http://127.0.0.1:8080");
        MainActivity main = open(MainActivity.class);
        main.slideUpAudioPlayer();
        assertTrue(AppHost.waitFor(() -> "ALPHA".equals(text(main, R.id.play_title)), 10000));
        assertTrue(AppHost.waitFor(() -> visible(main, R.id.play_button_pause), 5000));
        click(main, R.id.play_button_pause);
        assertTrue(AppHost.waitFor(() -> !service.isPlaying(), 5000));
        click(main, R.id.play_button_next);
        assertTrue(AppHost.waitFor(() -> service.getCurrentMediaPosition() == 1, 5000));
        assertTrue(AppHost.waitFor(() -> "BETA".equals(text(main, R.id.play_title)), 10000));
        click(main, R.id.play_button_order);
        assertTrue(AppHost.waitFor(() -> service.getRepeatType() == PlaybackService.REPEAT_ONE, 5000));
    }

    @Test
    public void miniBarShowsAndDrivesTheSong() {
        FrontpageActivity page = open(FrontpageActivity.class);
        View bar = page.findViewById(R.id.audio_player_bar);
        assertTrue(AppHost.shows(bar, "Alpha"));
        // A tap toggles between pause and play, and a long press pauses.
        click(page, R.id.header_play_pause);
        assertFalse(service.isPlaying());
        click(page, R.id.header_play_pause);
        assertTrue(service.isPlaying());
        assertTrue(page.findViewById(R.id.header_play_pause).performLongClick());
        assertFalse(service.isPlaying());

        // a fling to the left is the next song, a tap opens the full player
        View switcher = page.findViewById(R.id.audio_media_switcher);
        flingLeft(switcher);
        assertEquals(1, service.getCurrentMediaPosition());
        assertTrue(AppHost.shows(bar, "Beta"));
        long t = SystemClock.uptimeMillis();
        // A tap: down and up at the same point, 20 ms apart.
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.idle(1000);
        assertTrue(visible(page, R.id.audio_player_panel));
    }

    private static void flingLeft(View switcher) {
        long t = SystemClock.uptimeMillis();
        // The fling starts 5 px from the right edge, passes the middle and lifts 5 px from the
        // left edge, all within 40 ms.
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, switcher.getWidth() - 5, 10, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, switcher.getWidth() / 2, 10, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 10, 0));
        AppHost.idle(1000);
    }

    @Test
    public void remoteMiniBarTakesAnErrorReplyAndSwitchesTheRemoteSong() throws Exception {
        // another device: its first status is an error reply, the next ones a song; it notes each path
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes any free port.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/", exchange -> {
            // The path is recorded before the reply is chosen, so the first /status sees a count
            // of 1 and gets the error reply; every later one gets the song.
            asked.add(exchange.getRequestURI().getPath());
            long statuses = asked.stream().filter("/status"::equals).count();
            byte[] reply = (statuses < 2 ? "{\"status\":1,\"err_msg\":\"busy\"}"
                    : "{\"result\":{\"item\":{\"title\":\"Far\",\"artist\":\"Fay\",\"path\":\"file:///far.mp3\",\"duration\":100},"
                    + "\"state\":\"playing\",\"time\":1,\"mode\":\"repeat\"},\"status\":0}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        device.start();
        try {
            String url = "http://127.0.0.1:" + device.getAddress().getPort();
            WhistleApplication.remoteMode = true;
            WhistleApplication.remoteBaseURL = url;
            WhistleRemotePlayback.setBaseUrl(url);
            MainActivity main = open(MainActivity.class);
            View bar = main.findViewById(R.id.audio_player_bar);
            // The bar gets past the error reply and shows the song from a later status.
            assertTrue(AppHost.waitFor(() -> AppHost.shows(bar, "Far"), 10000));
            flingLeft(main.findViewById(R.id.audio_media_switcher));
            assertTrue(AppHost.waitFor(() -> asked.contains("/next"), 5000));
            // The local queue is untouched, since the next went to the other device.
            assertEquals(0, service.getCurrentMediaPosition());
        } finally {
            // Stopped in finally, so its port is freed even when an assertion fails.
            device.stop(0);
        }
    }

    /** Alpha's lyric file in the app's storage folder, which it keeps for the process (Utility). */
    private static File alphaLyrics() {
        // The file sits under Utility.getLocalFile(""), and its folders are created first.
        File lyrics = new File(Utility.getLocalFile(""), "whistle/lyrics/Alpha$$Ann$$$$.lrc");
        lyrics.getParentFile().mkdirs();
        return lyrics;
    }

    @Test
    public void aLyricFileOfTagsAloneShowsThem() throws Exception {
        // a title, an offset written with a space, and no timed line
        File lyrics = alphaLyrics();
        Files.write(lyrics.toPath(), "[ti:Tags alone]\n[offset: 500]\n".getBytes("UTF-8"));
        FrontpageActivity page = open(FrontpageActivity.class);
        page.slideUpAudioPlayer();
        ((ViewPager) page.findViewById(R.id.art_lyric_pager)).setCurrentItem(1);
        AppHost.idle(1000);
        // The page shows the tag's title after the lyric title label.
        assertTrue(text(page, R.id.viewpager_lyric_content).contains(page.getString(R.string.lyric_title) + "Tags alone"));
        // Deleted so later tests in this process do not load it.
        assertTrue(lyrics.delete());
    }

    @Test
    public void lyricsAreFetchedThroughTheStandInAndFollowTheTime() throws Exception {
        // the app keeps its storage folder for the process: an earlier test here may have fetched them
        File fetched = LrcLoader.getLrcFile("Alpha", "Ann");
        // getLrcFile returns null when nothing has been fetched.
        if (fetched != null) assertTrue(fetched.delete());

        FrontpageActivity page = open(FrontpageActivity.class);
        page.slideUpAudioPlayer();
        TextView lyric = (TextView) page.findViewById(R.id.viewpager_lyric_content);
        // The lyrics reach the page from the lyric server within 10 s.
        assertTrue(AppHost.waitFor(() -> lyric.getText().toString().contains("second line"), 10000));
        // The fetched file is stored under the same name alphaLyrics uses.
        assertTrue(LrcLoader.getLrcFile("Alpha", "Ann").getName().equals("Alpha$$Ann$$$$.lrc"));

        ((ViewPager) page.findViewById(R.id.art_lyric_pager)).setCurrentItem(1);
        highlightFollowsTheSong(lyric);
    }

    @Test
    public void lyricPageShowsOnAPlayerOpenedWhileTheSongPlays() throws Exception {
        // lyrics fetched earlier: the player loads them as it is created, before its first layout
        Files.copy(new File(storage, "served/alpha.lrc").toPath(), alphaLyrics().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        for (Class<? extends AudioPlayerContainerActivity> screen : Arrays.asList(FrontpageActivity.class, MainActivity.class)) {
            // Each pass starts from time 0, since highlightFollowsTheSong leaves the time at 9.5
            // s.
            service.setTime(0);
            AudioPlayerContainerActivity page = open(screen);
            page.slideUpAudioPlayer();
            ((ViewPager) page.findViewById(R.id.art_lyric_pager)).setCurrentItem(1);
            AppHost.idle(1000);
            TextView lyric = (TextView) page.findViewById(R.id.viewpager_lyric_content);
            assertTrue(lyric.getText().toString().contains("third line"));
            // the whole text is laid out, not only the blank lines above it
            assertEquals(lyric.getLayout().getHeight(), lyric.getHeight() - lyric.getTotalPaddingTop() - lyric.getTotalPaddingBottom());
            highlightFollowsTheSong(lyric);
        }
    }

    /** Moves the song past the second and third lines' times: the highlight lands on each. */
    private void highlightFollowsTheSong(TextView lyric) {
        int highlight = lyric.getResources().getColor(R.color.lyric_highlight);
        // 6000 ms is after the second line's 5 s and before the third's 9 s; 9500 ms is past the
        // third.
        service.setTime(6000);
        assertTrue(AppHost.waitFor(() -> marked(lyric, "second line", highlight), 5000));
        service.setTime(9500);
        assertTrue(AppHost.waitFor(() -> marked(lyric, "third line", highlight), 5000));
    }

    /** Whether a span of this colour covers the start of the text. */
    private static boolean marked(TextView view, String text, int color) {
        Spanned spanned = (Spanned) view.getText();
        // Only the first occurrence is checked; a span counts when it covers that first character
        // and starts at or before it.
        int at = spanned.toString().indexOf(text);
        for (ForegroundColorSpan span : spanned.getSpans(at, at + 1, ForegroundColorSpan.class))
            if (span.getForegroundColor() == color && spanned.getSpanStart(span) <= at) return true;
        return false;
    }
}
