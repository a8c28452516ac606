package fm.whistle;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import fm.whistle.cache.WebServerCache;
import fm.whistle.event.DeleteAssetsEvent;
import fm.whistle.event.LineinEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.FileUploadManager;

/**
 * The application: its context for code without one, the state the screens and services share,
 * and the start of the services and receivers the front page asks for.
 */
public class WhistleApplication extends Application {
    public static final String TAG = "WhistleApplication";

    private static WhistleApplication instance;
    private boolean receiversRegistered = false;

    /**
     * True while the screens drive another device over HTTP at remoteBaseURL; false for this
     * device's own player.
     */
    public static boolean remoteMode = false;
    public static String remoteBaseURL = "http://localhost:8080";

    /**
     * The media source (0 other apps, 1 this player, 2 DLNA, 3 AirPlay, 4 line in); -1 until
     * MediaSourceUtils switches to one.
     */
    public static int currentSource = -1;
    public static boolean isCurrentSourceNative = true;
    public static boolean isLineInActive = false;
    public static boolean isPlaying = false;
    public static FileUploadManager fileUploadManager = null;

    /**
     * The remote library as the song picker last read it: the songs, and the artist, album and
     * song rows (AudioBrowserListAdapter.ListItem) built from them.
     */
    public static List<MediaWrapper> cachedMediaList = new ArrayList<MediaWrapper>();
    public static ArrayList cachedArtistList = new ArrayList();
    public static ArrayList cachedAlbumList = new ArrayList();
    public static ArrayList cachedSongList = new ArrayList();

    /**
     * Headset plugs become LineinEvent 1 (plugged) and 2 (unplugged); a play/pause key while
     * line in is active becomes LineinEvent 0, which toggles it.
     */
    private static final BroadcastReceiver lineinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", -1);
                if (state == 1)
                    EventBus.getDefault().post(new LineinEvent(1));
                else if (state == 0)
                    EventBus.getDefault().post(new LineinEvent(2));
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && isLineInActive) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                    return;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        EventBus.getDefault().post(new LineinEvent(0));
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // encoded images in Java memory: the default native chunks need Fresco's own native library
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // MediaLibraryEvent from LibraryListServlet: the library rescans and saves its cache
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(MediaLibrary.getInstance()))
            eventBus.register(MediaLibrary.getInstance());
        eventBus.register(this);
    }

    /**
     * A confirmed DeleteAssetsDialogFragment deletes the web server's cached files (the library
     * JSON that /audio/browse/list serves); the next request builds them again.
     */
    @Subscribe
    public void onDeleteAssetsEvent(DeleteAssetsEvent event) {
        WebServerCache.clear();
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Starts InfoService, which answers LAN discovery.
     */
    public static void startInfoService() {
        instance.startService(new Intent(instance, InfoService.class));
    }

    /**
     * Registers the line-in and headset receivers once, however often the front page asks.
     */
    public static synchronized void registerReceivers() {
        if (instance.receiversRegistered)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        instance.registerReceiver(lineinReceiver, filter);
        instance.receiversRegistered = true;
    }

    /**
     * Starts the AirPlay receiver of fm.whistle.airaudio, which MediaSourceUtils stops with
     * fm.whistle.airaudio.STOP.
     */
    public static void startAirplayService() {
        startPackageService(new Intent("fm.whistle.airaudio.START"), "fm.whistle.airaudio");
    }

    /**
     * Starts the DLNA renderer of fm.whistle.droiddlna, which MediaSourceUtils pauses through
     * fm.whistle.droiddlna.action.dmr.
     */
    public static void startDLNAService() {
        startPackageService(new Intent("fm.whistle.droiddlna.action.dmr"), "fm.whistle.droiddlna");
    }

    private static void startPackageService(Intent intent, String packageName) {
        intent.setPackage(packageName);
        try {
            ComponentName service = instance.startService(intent);
            if (service == null)
                Log.w(TAG, "no service for " + intent.getAction() + " in " + packageName);
        } catch (Exception e) {
            Log.w(TAG, "cannot start " + packageName + ": " + e);
        }
    }
}
