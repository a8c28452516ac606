/*
 * Runs an embedded Jetty HTTP server on port 8080 that maps URL paths to servlets for playback
 * control, the audio library, uploads, playlists, media lists and the sleep alarm. start()
 * launches a background thread, which builds the server, registers every route on one root context
 * and starts it. The thread then blocks until the server's thread pool ends. The server field is
 * only set on that thread, and the thread object is created once per instance.
 */
package fm.whistle.webservice;

import android.util.Log;

import fm.whistle.webservice.servlet.AlarmServlet;
import fm.whistle.webservice.servlet.AlarmSetServlet;
import fm.whistle.webservice.servlet.AlbumArtServlet;
import fm.whistle.webservice.servlet.ArtServlet;
import fm.whistle.webservice.servlet.AudioUploadServlet;
import fm.whistle.webservice.servlet.GotoServlet;
import fm.whistle.webservice.servlet.LibraryListServlet;
import fm.whistle.webservice.servlet.MediaListAddServlet;
import fm.whistle.webservice.servlet.MediaListDeleteServlet;
import fm.whistle.webservice.servlet.MediaListNewServlet;
import fm.whistle.webservice.servlet.MediaListRemoveServlet;
import fm.whistle.webservice.servlet.MediaListRenameServlet;
import fm.whistle.webservice.servlet.MediaListSaveServlet;
import fm.whistle.webservice.servlet.MediaListServlet;
import fm.whistle.webservice.servlet.MediaListsServlet;
import fm.whistle.webservice.servlet.ModeServlet;
import fm.whistle.webservice.servlet.NextServlet;
import fm.whistle.webservice.servlet.PauseServlet;
import fm.whistle.webservice.servlet.PlayServlet;
import fm.whistle.webservice.servlet.PlaylistAddServlet;
import fm.whistle.webservice.servlet.PlaylistClearServlet;
import fm.whistle.webservice.servlet.PlaylistMoveServlet;
import fm.whistle.webservice.servlet.PlaylistNewServlet;
import fm.whistle.webservice.servlet.PlaylistRemoveServlet;
import fm.whistle.webservice.servlet.PlaylistServlet;
import fm.whistle.webservice.servlet.PreviousServlet;
import fm.whistle.webservice.servlet.SeekServlet;
import fm.whistle.webservice.servlet.StatusServlet;
import fm.whistle.webservice.servlet.StopServlet;
import fm.whistle.webservice.servlet.VolumeServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public final class PlaybackWebService {
    /**
     * Assigned on serverThread, so it stays null until that thread runs.
     */
    private Server server;

    /**
     * Server setup and the blocking wait both run here, off the thread that calls start().
     */
    private Thread serverThread = new Thread(new Runnable() {
        public final void run() {
            server = new Server(8080);
            ServletContextHandler context = new ServletContextHandler();
            // With the root context path each servlet path is matched from the top of the URL, so
            // a request to /playlist/add reaches PlaylistAddServlet.
            context.setContextPath("/");
            server.setHandler(context);

            // playback control and library servlets
            context.addServlet(PlayServlet.class, "/play");
            context.addServlet(PauseServlet.class, "/pause");
            context.addServlet(StopServlet.class, "/stop");
            context.addServlet(PreviousServlet.class, "/previous");
            context.addServlet(NextServlet.class, "/next");
            context.addServlet(GotoServlet.class, "/goto");
            context.addServlet(SeekServlet.class, "/seek");
            context.addServlet(ModeServlet.class, "/mode");
            context.addServlet(VolumeServlet.class, "/volume");
            context.addServlet(StatusServlet.class, "/status");
            context.addServlet(ArtServlet.class, "/art");
            context.addServlet(LibraryListServlet.class, "/audio/browse/list");
            context.addServlet(AlbumArtServlet.class, "/audio/album_art");
            context.addServlet(AudioUploadServlet.class, "/audio_upload");

            // Each mapping is an exact path, so /playlist and /playlist/add reach different
            // servlets and neither catches the other's requests.
            context.addServlet(PlaylistServlet.class, "/playlist");
            context.addServlet(PlaylistAddServlet.class, "/playlist/add");
            context.addServlet(PlaylistNewServlet.class, "/playlist/new");
            context.addServlet(PlaylistRemoveServlet.class, "/playlist/remove");
            context.addServlet(PlaylistClearServlet.class, "/playlist/clear");
            context.addServlet(PlaylistMoveServlet.class, "/playlist/move");

            // The plural /medialists and the singular /medialist are separate routes, each matched
            // exactly.
            context.addServlet(MediaListsServlet.class, "/medialists");
            context.addServlet(MediaListNewServlet.class, "/medialist/new");
            context.addServlet(MediaListDeleteServlet.class, "/medialist/delete");
            context.addServlet(MediaListRenameServlet.class, "/medialist/rename");
            context.addServlet(MediaListServlet.class, "/medialist");
            context.addServlet(MediaListRemoveServlet.class, "/medialist/remove");
            context.addServlet(MediaListAddServlet.class, "/medialist/add");
            context.addServlet(MediaListSaveServlet.class, "/medialist/save");

            context.addServlet(AlarmServlet.class, "/alarm");
            context.addServlet(AlarmSetServlet.class, "/alarm/set");

            try {
                // start() opens the port, and joining the thread pool keeps this thread waiting
                // until the server stops. A start failure, such as the port being taken, is logged
                // and ends the thread.
                server.start();
                server.getThreadPool().join();
            } catch (Exception e) {
                Log.e("PlaybackWebService", Log.getStackTraceString(e));
            }
        }
    });

    /**
     * Java allows a Thread to be started only once, so a second call on the same instance throws
     * IllegalThreadStateException.
     */
    public final void start() {
        serverThread.start();
    }
}
