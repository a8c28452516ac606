/*
 * Exercises uploads to the app's own upload endpoint, using two one-song files, a.mp3 and b.mp3,
 * in Music and the uploads folder whistle beside it. setUp writes the songs, puts .nomedia in the
 * uploads folder, clears the shared upload manager and starts PlaybackService. It then waits for
 * that service's server before pointing remote playback at it. Each test drives an activity and
 * watches two things: the uploadedFiles preference, where finished uploads are recorded, and the
 * files that appear in the uploads folder.
 */
package fm.whistle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.whistle.remote.R;
import fm.whistle.view.MultiSelectListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaLibrary;

/** Uploads to the app's own /audio_upload on 127.0.0.1:8080, files a and b in the storage's Music. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Source folder of the test songs under external storage; landed files are compared against it
     * byte for byte.
     */
    private File music;
    /**
     * Destination of uploads; the tests check which names appear here.
     */
    private File uploads;

    @Before
    public void setUp() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        music = new File(storage, "Music");
        uploads = new File(storage, "whistle");
        AppHost.song(new File(music, "a.mp3"), 1);
        AppHost.song(new File(music, "b.mp3"), 1);
        // the library leaves the uploads out, so the scans after each upload find a and b alone
        uploads.mkdirs();
        new File(uploads, ".nomedia").createNewFile();
        // The manager is static, so it is reset here; the upload-all test expects it to be null
        // again once everything is done.
        WhistleApplication.fileUploadManager = null;
        AppHost.startService(PlaybackService.class);
        AppHost.awaitServer();
        WhistleRemotePlayback.setBaseUrl("http://127.0.0.1:8080");
    }


    /**
     * Paths recorded as uploaded, empty until the first upload finishes; the upload-all test shows
     * several paths joined by *?.
     */
    private static String uploaded() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("uploadedFiles", "");
    }

    @Test
    public void selectedSongLandsInStorage() throws Exception {
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.upload_list);
        // The list fills only after the library scan, so the test waits until both songs are
        // there.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 20000));
        // Picks position 1, which the later checks show is b.mp3; a.mp3 must not be sent.
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.toolbar_upload_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The upload shows a dialog fragment tagged df while it runs; executePendingTransactions
        // makes it findable at once.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("df"));

        File landed = new File(uploads, "b.mp3");
        // A non-empty record means the request finished, so only then is the landed file compared.
        assertTrue(AppHost.waitFor(() -> uploaded().length() > 0, 20000));
        assertArrayEquals(Files.readAllBytes(new File(music, "b.mp3").toPath()), Files.readAllBytes(landed.toPath()));
        assertFalse(new File(uploads, "a.mp3").exists());
        assertEquals(new File(music, "b.mp3").getPath(), uploaded());
        // the finished upload closes the dialog
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("df") == null, 5000));
    }

    /** Checks the select button of a list without a title text on the upload screen, then closes the screen. */
    private static WeakReference<UploadActivity> selectOnAClosedScreen() {
        // The controller is kept so the activity can be driven through pause, stop and destroy at
        // the end.
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity activity = controller.get();
        ListView songs = (ListView) activity.findViewById(R.id.upload_list);
        assertTrue(AppHost.waitFor(() -> songs.getAdapter().getCount() == 2, 20000));
        MultiSelectListView list = new MultiSelectListView(activity);
        AudioBrowserListAdapter adapter = new AudioBrowserListAdapter(activity, 0, "Songs");
        adapter.addAll(MediaLibrary.getInstance().getAudioItems(), 2);
        Button select = new Button(activity);
        // Wires a standalone list, with its own adapter over the two library songs, to the select
        // button, apart from the screen's own list.
        list.init(new Toolbar(activity), null, adapter, null, select, null, list.new MultiSelectDelegate() {
        });
        select.performClick();
        // A click on select selects all, and the button switches to the selected icon.
        assertEquals(activity.getString(R.string.icon_selected), select.getText().toString());
        // editing ends, and a long press starts it again with one of the two songs
        list.setEditing(false);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        // After the long press one of the two songs is selected, so the button falls back to the
        // plain select icon.
        assertEquals(activity.getString(R.string.icon_select), select.getText().toString());

        controller.pause().stop().destroy();
        // Only a weak reference leaves the method, so the test itself holds nothing that keeps the
        // activity alive.
        return new WeakReference<>(activity);
    }

    @Test
    public void selectButtonFollowsTheSelectionAndAClosedScreenIsLetGo() throws Exception {
        WeakReference<UploadActivity> closed = selectOnAClosedScreen();
        // Up to five collections 50 ms apart give the collector time; the loop stops early once
        // the activity is gone.
        for (int i = 0; i < 5 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    @Test
    public void uploadAllSkipsRecordedFilesAndResumesAfterCancel() throws Exception {
        String a = new File(music, "a.mp3").getPath();
        String b = new File(music, "b.mp3").getPath();
        // Recording a as uploaded beforehand leaves only b to send, which is why the progress
        // reads 0 / 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uploadedFiles", a).commit();
        UploadAllActivity activity = Robolectric.buildActivity(UploadAllActivity.class).setup().get();
        TextView progress = (TextView) activity.findViewById(R.id.progressText);
        assertTrue(AppHost.waitFor(() -> progress.getText().toString().equals("0 / 1"), 20000));

        activity.findViewById(R.id.start_button).performClick();
        // Start swaps in the cancel button, and cancel in turn shows resume.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_button).getVisibility());
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resume_button).getVisibility());
        // the request under way still finishes; nothing after it starts
        assertTrue(AppHost.waitFor(() -> uploaded().equals(a + "*?" + b), 20000));
        assertTrue(new File(uploads, "b.mp3").exists());

        activity.findViewById(R.id.resume_button).performClick();
        TextView description = (TextView) activity.findViewById(R.id.descriptionText);
        // Resume has to run through to the completed message within 20 s.
        assertTrue(AppHost.waitFor(() -> description.getText().toString()
                .equals(activity.getString(R.string.upload_completed)), 20000));
        // the upload's own rescan may list b again before it is recorded: every file listed is done
        assertTrue(progress.getText().toString().matches("(\\d+) / \\1"));
        assertFalse(new File(uploads, "a.mp3").exists());
        assertEquals(null, WhistleApplication.fileUploadManager);
    }
}
