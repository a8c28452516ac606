package fm.whistle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import fm.whistle.appmanager.aidl.ApkListService;
import fm.whistle.systemsetting.aidl.SystemAlarmService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lyricserver.LyricServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric (not part of the test run: run it by name, see README):
 * the launcher activity start.activity (FrontpageActivity or client.DiscoverDevices) runs for
 * start.seconds with start.storage as external storage, while the host part creates the services
 * and keeps the main looper going. Writes the screen at the start and at the end as PNGs
 * (start.png, default target/start: target/start-begin.png and target/start-end.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("start.activity", "FrontpageActivity");
        Class<?> launcher = Class.forName(name.contains(".") && !name.startsWith("client.") ? name : "fm.whistle." + name);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "30"));
        String png = System.getProperty("start.png", "target/start");
        String storage = System.getProperty("start.storage");
        if (storage != null) {
            new File(storage).mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // screen frames come with the clock as on a device (by default each one moves the clock on)
        ShadowChoreographer.setPaused(true);
        // The lyric services' stand-in, reached as their proxy (start.lyrics: a folder of .lrc files).
        LyricServer lyrics = null;
        if (System.getProperty("start.lyrics") != null) {
            lyrics = new LyricServer(new File(System.getProperty("start.lyrics")));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(lyrics.start()));
        }

        // The host's part: the services the app starts and binds, and those of the other apps.
        AppHost.startService(PlaybackService.class);
        AppHost.startService(InfoService.class);
        AppHost.startService(SystemAlarmService.class, new Intent().setComponent(new ComponentName(
                "fm.whistle.systemsetting", "fm.whistle.systemsetting.aidl.SystemAlarmService")));
        AppHost.startService(ApkListService.class, new Intent().setComponent(new ComponentName(
                "fm.whistle.appmanager", "fm.whistle.appmanager.aidl.ApkListService")));
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        AppHost.lineInHost();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent)
                .setup().get();
        AppHost.idle(2000);
        screen(activity, png + "-begin.png");
        System.out.println("Start: " + launcher.getName() + " running for " + seconds + " s");
        AppHost.idle(seconds * 1000);
        screen(activity, png + "-end.png");
        if (lyrics != null)
            lyrics.stop();
    }

    private static void screen(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames: a first draw starts the covers' fade-in, a second one shows them
        decor.draw(new Canvas(bitmap));
        AppHost.idle(1000);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: screen in " + new File(file).getAbsolutePath());
    }
}
