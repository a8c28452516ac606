/*
 * Checks that the delete-assets dialog removes the web server's cache. A POST to
 * /audio/browse/list through AppHost creates the medias folder, and a tap on cancel keeps it. A
 * tap on the action button then removes that folder and its parent and dismisses the dialog. A
 * later request must rebuild the cache with an identical answer, and WebServerCache.clear must
 * then remove the parent folder as well.
 */
package fm.whistle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import fm.whistle.AppHost;
import fm.whistle.PlaybackService;
import fm.whistle.cache.WebServerCache;
import fm.whistle.remote.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The delete dialog and the web server's cached files (/audio/browse/list). */
@RunWith(RobolectricTestRunner.class)
public class DeleteAssetsTest {

    /**
     * Each call makes a new dialog under the tag "delete" and lets AppHost idle, so the show
     * transaction is committed before the caller reads getDialog.
     */
    private static DeleteAssetsDialogFragment show(AppCompatActivity activity) {
        DeleteAssetsDialogFragment dialog = new DeleteAssetsDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "delete");
        AppHost.idle(50);
        return dialog;
    }

    @Test
    public void confirmDeletesTheCachedFilesCancelKeepsThem() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "whistle/webserver");
        File cache = new File(folder, "medias");
        // Only the parent of whistle/webserver is created here; the medias folder must come from
        // the request itself.
        folder.getParentFile().mkdirs();
        AppHost.startService(PlaybackService.class);
        AppHost.awaitServer();
        String list = AppHost.post("/audio/browse/list", "{}");
        assertTrue(cache.exists());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        show(activity).getDialog().findViewById(R.id.cancel).performClick();
        assertTrue(cache.exists());

        show(activity).getDialog().findViewById(R.id.action).performClick();
        AppHost.idle(50);
        assertFalse(cache.exists());
        assertFalse(folder.exists());
        // After the action the dialog has dismissed itself, leaving no fragment under its tag.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("delete"));
        // the next request builds them again
        assertEquals(list, AppHost.post("/audio/browse/list", "{}"));
        assertTrue(cache.exists());
        // clearing empties the folder first, so it goes with its files
        WebServerCache.clear();
        assertFalse(folder.exists());
    }
}
