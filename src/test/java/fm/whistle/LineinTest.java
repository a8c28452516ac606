/*
 * Drives LineinActivity under Robolectric and checks the three effects of line in: the word in the
 * control file, WhistleApplication.currentSource with isLineInActive, and the plug icon in the
 * status text. Opening the activity must write "start" and switch to source 4. Headset plug
 * broadcasts flip the icon, and a media key press toggles between "start" and "pause". Destroying
 * the activity writes "pause" and returns to source 1, after which the keys no longer write to the
 * file.
 */
package fm.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import fm.whistle.remote.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Line in: the control file the device's mic2play reads, source 4 while open, plug state. */
@RunWith(RobolectricTestRunner.class)
public class LineinTest {
    /**
     * The same path whose folder AppHost.lineInHost creates.
     */
    private final File control = new File("/data/local/tmp/mic2play_fifo");

    /**
     * Reads the whole file, so the asserts expect each write to replace the previous word rather
     * than add to it.
     */
    private String command() throws Exception {
        return new String(Files.readAllBytes(control.toPath()), "UTF-8");
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts reach receivers through the main looper, so it is run for about 50 ms before
        // anything is checked.
        AppHost.idle(50);
    }

    @Test
    public void controlFileSourceAndPlugState() throws Exception {
        AppHost.lineInHost();
        // Starting from source 1 lets the check after destroy show the source going back to this
        // value.
        WhistleApplication.currentSource = 1;
        // The plug and key receivers live on the application and not on the activity, so they are
        // registered here.
        WhistleApplication.registerReceivers(); // as the front page does
        ActivityController<LineinActivity> controller = Robolectric.buildActivity(LineinActivity.class).setup();
        TextView status = (TextView) controller.get().findViewById(R.id.status_text);
        assertEquals("start", command());
        assertEquals(4, WhistleApplication.currentSource);
        assertTrue(WhistleApplication.isLineInActive);
        assertEquals(controller.get().getString(R.string.icon_disconnected), status.getText().toString());

        // In ACTION_HEADSET_PLUG, a state extra of 1 means plugged in and 0 means unplugged.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(controller.get().getString(R.string.icon_connected), status.getText().toString());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(controller.get().getString(R.string.icon_disconnected), status.getText().toString());

        // the play/pause key toggles line in; a key release does nothing
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The same intent is reused, and each putExtra replaces the previous key event.
        send(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals("pause", command());
        send(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals("pause", command());
        // The headset hook key acts like play/pause and toggles "pause" back to "start".
        send(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals("start", command());

        controller.pause().stop().destroy();
        assertEquals("pause", command());
        assertEquals(1, WhistleApplication.currentSource);
        assertFalse(WhistleApplication.isLineInActive);
        // closed, the key is not line in's any more
        send(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Still "pause", so the press after destroy wrote nothing.
        assertEquals("pause", command());
    }
}
