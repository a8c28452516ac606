/*
 * Exercises media-list editing end to end. Each test starts an embedded Jetty server on a free
 * loopback port with the four media-list servlets, points WhistleRemotePlayback at it, and
 * registers on the default EventBus so the client's response events land in saves and lists. The
 * requests answer asynchronously, so await pumps the main looper until the expected event count
 * arrives. The favourite list lives in whistle.db, which persists across tests in this JVM, so
 * tearDown resets it to empty. A second test checks that reads leave no SQLite cursor unclosed.
 */
package fm.whistle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.HttpResponseMediaListSaveEvent;
import fm.whistle.event.HttpResponseMediaListsEvent;
import fm.whistle.webservice.servlet.MediaListAddServlet;
import fm.whistle.webservice.servlet.MediaListRemoveServlet;
import fm.whistle.webservice.servlet.MediaListSaveServlet;
import fm.whistle.webservice.servlet.MediaListsServlet;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media lists in whistle.db, edited as the remote screens do: the app's client against its servlets on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MediaListUtilTest {
    Server server;
    /**
     * Holds one entry per answered save-style request; the tests count entries to know how many
     * add, remove and save calls have finished.
     */
    final List<HttpResponseMediaListSaveEvent> saves = new ArrayList<>();
    HttpResponseMediaListsEvent lists;

    @Subscribe
    public void onSave(HttpResponseMediaListSaveEvent event) {
        saves.add(event);
    }

    @Subscribe
    public void onLists(HttpResponseMediaListsEvent event) {
        lists = event;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; the actual port is read back from the first
        // connector below.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(MediaListsServlet.class, "/medialists");
        context.addServlet(MediaListAddServlet.class, "/medialist/add");
        context.addServlet(MediaListRemoveServlet.class, "/medialist/remove");
        context.addServlet(MediaListSaveServlet.class, "/medialist/save");
        server.setHandler(context);
        server.start();
        WhistleRemotePlayback.setBaseUrl("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // The default EventBus is shared, so unregistering keeps later tests' events from reaching
        // this instance.
        EventBus.getDefault().unregister(this);
        server.stop();
        // whistle.db outlives the test in this JVM: favourite empty again, as seeded
        MediaListUtil.save("favorite", new ArrayList<String>());
    }

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all, and
     * then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static ArrayList<String> list(String... uris) {
        return new ArrayList<>(Arrays.asList(uris));
    }

    @Test
    public void addSkipsDuplicatesRemoveDropsEveryCopyAndCountsFollow() throws Exception {
        String a = "file:///sdcard/a.mp3", b = "file:///sdcard/b.mp3", c = "file:///sdcard/c.mp3";
        WhistleRemotePlayback remote = WhistleRemotePlayback.getInstance();
        // Save stores the list as given, duplicates included, so a, b, a is read back unchanged.
        remote.saveMediasToList("favorite", list(a, b, a));
        await(() -> saves.size() == 1);
        assertEquals(list(a, b, a), MediaListUtil.getMediaList("favorite"));
        // Removing a drops both copies and leaves [b]; adding b, c, c then skips b, which is
        // present, and the second c, giving [b, c].
        remote.removeMediasFromList("favorite", list(a));
        await(() -> saves.size() == 2);
        remote.addMediasToList("favorite", list(b, c, c));
        await(() -> saves.size() == 3);
        for (HttpResponseMediaListSaveEvent save : saves)
            assertEquals(200, save.statusCode);
        assertEquals(list(b, c), MediaListUtil.getMediaList("favorite"));
        assertTrue(MediaListUtil.isInMediaList("favorite", c));

        remote.getMediaLists();
        await(() -> lists != null);
        // The list response reports status 0, while the save responses carry HTTP statusCode 200.
        assertEquals(0, lists.status);
        // favorite is expected first among the lists, and its count follows the two entries left
        // after the edits.
        JSONObject favorite = lists.mediaLists.get(0);
        assertEquals("favorite", favorite.getString("id"));
        assertEquals(2, favorite.getInt("count"));
    }

    @Test
    public void readsCloseTheirCursors() throws Exception {
        List<Object> leaks = new ArrayList<>();
        // The listener collects each leak report rather than crashing, so the final assertion
        // shows every leak at once.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, leaks::add).build());
        MediaListUtil.add("favorite", list("file:///sdcard/a.mp3"));
        MediaListUtil.getAllMediaLists();
        MediaListUtil.updateListCount();
        // Leaked cursors are reported when they are finalized, so several rounds of GC and
        // finalization give unreachable cursors the chance to be reported before the check.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(new ArrayList<>(), leaks);
    }
}
