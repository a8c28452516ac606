/*
 * Checks the application's static start-up calls and its broadcast receivers. The test class
 * subscribes itself to the EventBus and collects the type of every LineinEvent. send broadcasts an
 * intent and idles the main looper, so the receivers have run before the next step.
 */
package fm.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import fm.whistle.event.LineinEvent;
import fm.whistle.remote.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WhistleApplicationTest {
    /**
     * Filled by onLineinEvent in posting order; the final assertion compares it with the expected
     * sequence.
     */
    final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onLineinEvent(LineinEvent event) {
        events.add(event.eventType);
    }

    static Intent playPause() {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it makes delivery finish before
        // send returns.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    @Test
    public void frontPageButtonsWaitForThePlaybackService() {
        // no service is created here, so the page has none yet
        FrontpageActivity page = Robolectric.buildActivity(FrontpageActivity.class).setup().get();
        // performClick returns true when a listener handled the click; neither button may throw
        // while no playback service exists.
        assertTrue(page.findViewById(R.id.btn_play).performClick());
        assertTrue(page.findViewById(R.id.btn_pause).performClick());
    }

    @Test
    public void frontPageStartsServicesAndReceiversTurnPlugsAndKeysIntoLineinEvents() {
        Application app = RuntimeEnvironment.getApplication();
        // as FrontpageActivity.onCreate, twice (the page can be created again)
        for (int i = 0; i < 2; i++) {
            WhistleApplication.startInfoService();
            WhistleApplication.registerReceivers();
            WhistleApplication.startAirplayService();
            WhistleApplication.startDLNAService();
        }
        ShadowApplication shadow = shadowOf(app);
        // Started services come out in call order: InfoService first, then the airaudio and
        // droiddlna packages.
        assertEquals(InfoService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals("fm.whistle.airaudio", shadow.getNextStartedService().getPackage());
        assertEquals("fm.whistle.droiddlna", shadow.getNextStartedService().getPackage());

        EventBus.getDefault().register(this);
        try {
            // Worked sequence: plug-in posts 1; the first play/pause posts nothing because line in
            // is off; the second posts 0; unplug posts 2. The result is 1, 0, 2.
            send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            send(playPause());
            WhistleApplication.isLineInActive = true;
            send(playPause());
            send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        } finally {
            // Reset in finally so the static flag and the subscription cannot leak into other
            // tests.
            WhistleApplication.isLineInActive = false;
            EventBus.getDefault().unregister(this);
        }
        // the play/pause key counts only while line in is active; each receiver is registered once
        assertEquals(Arrays.asList(1, 0, 2), events);
    }
}
