/*
 * Replaces the play queue with tracks from a POST body that is a JSON array of objects, each
 * carrying a "path", then starts playback from the first track. Only the first 200 entries are
 * read. Each path is resolved through the MediaDatabase singleton, and entries it cannot find are
 * dropped. A load failure is swallowed so play() still runs, while any other exception, such as an
 * entry without "path", ends in status 500.
 */
package fm.whistle.webservice.servlet;

import android.net.Uri;
import android.util.Log;

import com.google.common.io.CharStreams;

import fm.whistle.PlaybackService;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;

public class PlaylistAddServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            JSONArray jsonArray = new JSONArray(body);

            MediaDatabase mediaDatabase = MediaDatabase.getInstance();
            PlaybackService playbackService = PlaybackService.getService();
            ArrayList<MediaWrapper> mediaList = new ArrayList<>();

            // Caps the work at 200 entries: a 350-entry array reads indices 0 to 199 only, and the
            // rest are ignored.
            int songListCount = Math.min(jsonArray.length(), 200);

            for (int i = 0; i < songListCount; i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                String path = item.getString("path");

                // For escaped http urls
                path = path.replace("\\/", "/");

                // The path has had "\/" escapes undone just above, so Uri.parse sees a normal URI
                // even when a client copied it from escaped JSON.
                MediaWrapper media = mediaDatabase.getMedia(Uri.parse(path));

                if (media != null) {
                    mediaList.add(media);
                }
            }

            try {
                // Index 0 starts at the first resolved track; an empty list is still passed to
                // load.
                playbackService.load(mediaList, 0);
            }
            catch(Exception ae) {
                // ignore load failures
            }
            // Always play
            playbackService.play();
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
