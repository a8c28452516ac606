package fm.whistle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part of running the app under Robolectric, which a device does by itself: create the
 * services the app starts, hand bindings their binders, and keep the main looper (paused mode)
 * running, its clock moving with the real one, while waiting for something.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Creates and starts the app's own service; bindService(new Intent(context, cls)) reaches it. */
    public static <T extends Service> T startService(Class<T> cls) {
        return startService(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Creates and starts a service standing for the one the intent names, and binds it there. */
    public static <T extends Service> T startService(Class<T> cls, Intent intent) {
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * The device's part that line in needs: the folder of its control file
     * (/data/local/tmp/mic2play_fifo), and whole-frame AudioTrack buffers (Robolectric's default
     * minimum, 22050, is not). The AudioRecord side is ShadowStereoAudioRecord, registered for all
     * runs in robolectric.properties.
     */
    public static void lineInHost() {
        new File("/data/local/tmp").mkdirs();
        ShadowAudioTrack.setMinBufferSize(14144);
    }

    /** Runs the main looper for about ms milliseconds of real time. */
    public static void idle(long ms) {
        long end = System.nanoTime() + ms * 1000000;
        long last = System.nanoTime();
        do {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        } while (last < end);
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(5);
        }
        return true;
    }

    /** Runs the task on another thread, the main looper running meanwhile, and returns its result. */
    public static <T> T call(Callable<T> task) throws Exception {
        final FutureTask<T> future = new FutureTask<T>(task);
        new Thread(future).start();
        if (!waitFor(future::isDone, 30000)) throw new AssertionError("no answer");
        return future.get();
    }

    /** Waits until the app's server takes connections on port 8080. */
    public static void awaitServer() {
        if (!waitFor(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 8080)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 20000)) throw new AssertionError("no server on 8080");
    }

    /** GET (body null) or POST to the app's server on 127.0.0.1:8080; the answer's bytes, null unless 200. */
    public static byte[] http(final String path, final String contentType, final byte[] body) throws Exception {
        return call(() -> request(path, contentType, body));
    }

    /** As http, on this thread, leaving the main looper as it is. */
    public static byte[] request(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        if (connection.getResponseCode() != 200) return null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
        }
        return answer.toByteArray();
    }

    public static String get(String path) throws Exception {
        byte[] answer = http(path, null, null);
        return answer == null ? null : new String(answer, "UTF-8");
    }

    public static String post(String path, String json) throws Exception {
        byte[] answer = http(path, "application/json", json.getBytes("UTF-8"));
        return answer == null ? null : new String(answer, "UTF-8");
    }

    /**
     * Writes about that many seconds of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), after an
     * ID3v2.3 tag with the title, artist and album given (TIT2, TPE1, TALB; null leaves one out).
     */
    public static File song(File file, int seconds, String... tags) throws Exception {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        String[] ids = {"TIT2", "TPE1", "TALB"};
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == null) continue;
            tag.write(ids[i].getBytes("ISO-8859-1"));
            tag.write(new byte[] {0, 0, 0, (byte) (tags[i].length() + 1), 0, 0, 0});
            tag.write(tags[i].getBytes("ISO-8859-1"));
        }
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (tag.size() > 0) {
                out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag.size()});
                tag.writeTo(out);
            }
            for (int i = 0; i < seconds * 44100 / 1152; i++) out.write(frame);
        }
        return file;
    }

    /** Embeds a small PNG as the song's front cover; the PNG's bytes. */
    public static byte[] cover(File song) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        cover(song, png.toByteArray());
        return png.toByteArray();
    }

    /** Embeds these bytes as the song's front cover (an ID3 APIC frame, image/png). */
    public static void cover(File song, byte[] png) throws Exception {
        AudioFile audio = AudioFileIO.read(song);
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png);
        art.setMimeType("image/png");
        art.setPictureType(3);
        audio.getTagOrCreateAndSetDefault().setField(art);
        audio.commit();
    }

    /** Whether a view under root shows this text (a row's title, a Snackbar's message). */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }
}
