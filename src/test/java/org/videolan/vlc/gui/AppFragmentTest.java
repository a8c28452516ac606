/*
 * Drives SecondaryActivity's app fragment. Two apps are installed with launcher activities, a
 * binder service is registered under the app manager's component, and PlaybackService plays a
 * generated song with source 1 set. The grid must list only the managed package; tapping it
 * switches to source 0, pauses playback and launches that app's main activity. Resuming returns to
 * source 1, and once the app manager binding is in place, the installed packages are force-stopped
 * but the app's own package is not. Last, switchWithSource must broadcast stop or pause requests
 * when sources 3 and 2 are left.
 */
package org.videolan.vlc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import fm.whistle.AppHost;
import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;
import fm.whistle.appmanager.aidl.ApkListService;
import fm.whistle.remote.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.MediaSourceUtils;

/** The App screen (SecondaryActivity, fragment=app) and the source switches it makes. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app with one launcher activity, pkg/.Main. */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The MAIN and LAUNCHER filter makes a launcher query resolve pkg/.Main, so the grid can
        // list the package and a tap can start it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Returns the application's recorded broadcasts that carry the given action, in the order the
     * shadow keeps them.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void managedAppsGridAndSourceSwitches() throws Exception {
        install("com.spotify.music", "Spotify"); // in managed_packages
        install("org.example.notes", "Notes");
        // The app manager (another app): its stand-in, bound where the code looks for it.
        AppHost.startService(ApkListService.class, new Intent().setComponent(new ComponentName(
                "fm.whistle.appmanager", "fm.whistle.appmanager.aidl.ApkListService")));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as a device does
        PlaybackService service = AppHost.startService(PlaybackService.class);
        // load with start index 0 starts this one-item queue, which the next assertion checks is
        // playing.
        File song = AppHost.song(new File(Environment.getExternalStorageDirectory(), "a.mp3"), 3);
        service.load(Collections.singletonList(new MediaWrapper(Uri.fromFile(song), 2600, "A", "Ann", "First", "Pop", null, 0)), 0);
        assertTrue(service.isPlaying());
        // Source 1 is the one later checked as native; the tap must move away from it.
        WhistleApplication.currentSource = 1;

        Intent intent = new Intent(app, SecondaryActivity.class).putExtra("fragment", "app");
        ActivityController<SecondaryActivity> controller = Robolectric.buildActivity(SecondaryActivity.class, intent).setup();
        SecondaryActivity activity = controller.get();
        // Idling lets the screen fill its grid before it is read.
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.APP), ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        GridView grid = (GridView) activity.findViewById(R.id.apkgrid);
        // Only the managed package appears, and the other installed app is left out.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Spotify", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text)).getText().toString());

        // a tap leaves this player (paused) for the app
        grid.performItemClick(null, 0, 0);
        assertEquals(0, WhistleApplication.currentSource);
        assertFalse(WhistleApplication.isCurrentSourceNative);
        assertFalse(service.isPlaying());
        assertEquals(new ComponentName("com.spotify.music", "com.spotify.music.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // back on the screen: source 1 again, the apps the app manager lists are ended. The
        // binding to the app manager arrives after the first switch, as on a device.
        controller.pause().resume();
        assertEquals(1, WhistleApplication.currentSource);
        // This idle gives the binding to the registered app manager service time to connect before
        // the second tap and resume.
        AppHost.idle(100);
        grid.performItemClick(null, 0, 0);
        controller.pause().resume();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Both installed packages are stopped, not only the managed one shown in the grid, while
        // the app's own package is left running.
        assertTrue(shadowOf(am).isPackageForceStopped("com.spotify.music"));
        assertTrue(shadowOf(am).isPackageForceStopped("org.example.notes"));
        assertFalse(shadowOf(am).isPackageForceStopped("fm.whistle.remote"));

        // AirPlay (3) and DLNA (2) are told to stop when left
        MediaSourceUtils.switchWithSource(app, 3);
        MediaSourceUtils.switchWithSource(app, 2);
        // Leaving source 3 for source 2 sends the stop broadcast exactly once.
        assertEquals(1, broadcasts("fm.whistle.airaudio.STOP").size());
        MediaSourceUtils.switchWithSource(app, 1);
        List<Intent> dlna = broadcasts("fm.whistle.droiddlna.action.dmr");
        assertFalse(dlna.isEmpty());
        // The first broadcast with that action carries the pause request in its helpAction extra.
        assertEquals("fm.whistle.droiddlna.action.pause", dlna.get(0).getStringExtra("helpAction"));
        assertTrue(WhistleApplication.isCurrentSourceNative);
    }
}
