package org.videolan.vlc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.whistle.AppHost;
import fm.whistle.PlaybackService;
import fm.whistle.remote.R;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lyricserver.LyricServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.media.MediaWrapper;

/**
 * The front page's Samba entry against Debian's smbd serving guest share "music" on 127.0.0.1:445
 * only, read as root (the test's temp folder is closed to smbd's guest user).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFragmentTest {
    private static File dir;
    private static Process smbd;
    private ListView list;
    private TextView path;

    @BeforeClass
    public static void startSmbd() throws Exception {
        dir = Files.createTempDirectory("smbd").toFile();
        File music = new File(dir, "share/music");
        new File(music, "sub").mkdirs();
        for (String name : new String[] {"b.mp3", "a.mp3", "notes.txt"})
            Files.write(new File(music, name).toPath(), new byte[1000]);
        File conf = new File(dir, "smb.conf");
        Files.write(conf.toPath(), String.format("[global]\nbind interfaces only = yes\n"
                + "interfaces = lo 127.0.0.1\nstate directory = %1$s\nlock directory = %1$s\n"
                + "cache directory = %1$s\npid directory = %1$s\nprivate dir = %1$s\n"
                + "ncalrpc dir = %1$s/ncalrpc\nlog file = %1$s/log\n"
                + "[music]\npath = %1$s/share\nguest ok = yes\nforce user = root\n", dir).getBytes());
        // in a process group of its own: smbd ends its group when it stops
        smbd = new ProcessBuilder("/usr/sbin/smbd", "-s", conf.getPath(), "--foreground")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", 445)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("smbd ended", smbd.isAlive() && System.currentTimeMillis() < end);
            }
        }
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        smbd.destroy();
        smbd.waitFor();
        // smbd starts samba-dcerpcd (it lists the shares) as a daemon of its own
        File pid = new File(dir, "samba-dcerpcd.pid");
        if (pid.exists())
            ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid.toPath())).trim()))
                    .ifPresent(ProcessHandle::destroy);
        // smbd's workers may still be removing their own sockets: what is gone by then is skipped
        delete(dir);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File child : files) delete(child);
        file.delete();
    }

    /** Taps the row (the connect button for null) and waits until the folder is shown; its rows. */
    private List<String> tap(String row, String folder) {
        path.setText("");
        if (row == null) {
            list.getRootView().findViewById(R.id.connect).performClick();
        } else {
            List<String> rows = rows();
            assertTrue(row + " in " + rows, rows.contains(row));
            list.performItemClick(null, rows.indexOf(row), 0);
        }
        assertTrue(folder + " / " + path.getText(), AppHost.waitFor(() -> path.getText().toString().startsWith(folder), 20000));
        return rows();
    }

    /** Opens the front page's Samba entry: SecondaryActivity with fragment=network. */
    private void open() {
        View root = Robolectric.buildActivity(SecondaryActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), SecondaryActivity.class).putExtra("fragment", "network")).setup().get()
                .getWindow().getDecorView();
        list = (ListView) root.findViewById(R.id.file_list);
        path = (TextView) root.findViewById(R.id.current_path);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void browsesTheServerAndPlaysFromTheTappedFile() throws Exception {
        // the full player looks up lyrics for the song: the lyric services' stand-in answers
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(new LyricServer(dir).start()));
        PlaybackService service = AppHost.startService(PlaybackService.class);
        open();
        AppHost.idle(200);
        assertEquals("", path.getText().toString());
        ((EditText) list.getRootView().findViewById(R.id.server_address)).setText("127.0.0.1");

        String root = "smb://127.0.0.1/";
        assertEquals(Arrays.asList("music/"), tap(null, root));
        assertEquals(Arrays.asList("..", "music/"), tap("music/", root + "music/"));
        assertEquals(Arrays.asList("..", "a.mp3", "b.mp3", "sub/"), tap("music/", root + "music/music/"));

        list.performItemClick(null, 1, 0);
        List<String> queue = new ArrayList<>();
        for (MediaWrapper media : service.getMedias()) queue.add(media.getLocation());
        assertEquals(Arrays.asList(root + "music/music/a.mp3", root + "music/music/b.mp3"), queue);
        assertTrue(service.isPlaying());
        assertEquals("a", service.getTitle());

        // a folder gone since the listing: the failure is shown, and ".." still leads up
        new File(dir, "share/music/sub").delete();
        assertEquals(Arrays.asList(".."), tap("sub/", "Cannot open " + root + "music/music/sub/"));
        assertEquals(Arrays.asList("..", "a.mp3", "b.mp3"), tap("..", root + "music/music/"));
        // the address is kept: the entry opened again lists that server at once
        open();
        assertTrue(AppHost.waitFor(() -> path.getText().toString().equals(root), 20000));
        assertEquals(Arrays.asList("music/"), rows());
    }
}
