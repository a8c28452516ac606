/*
 * Replaces the play queue on a POST with a window of at most 200 tracks taken from {"index": n,
 * "list": [{"path": ...}, ...]}, then starts playing at the selected track. The window and the
 * index are adjusted together so the selected track keeps its place. Each path is then resolved
 * through MediaDatabase, and unknown ones are dropped. A missing "index" or "list" throws and
 * gives status 500, while a failing load is ignored and play() runs anyway.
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

public class PlaylistNewServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            JSONObject jsonObject = new JSONObject(body);
            int index = jsonObject.getInt("index");
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            MediaDatabase mediaDatabase = MediaDatabase.getInstance();
            PlaybackService playbackService = PlaybackService.getService();
            ArrayList<MediaWrapper> mediaList = new ArrayList<>();

            // limit number of items to 200
            int songListCount = jsonArray.length();
            int startPosition = 0;

            // Worked cases with 250 items. Index 10 leaves 240 items from there, so the window is
            // 10..209 and index becomes 0. Index 100 leaves only 150, so the window is the last
            // 200 (50..249) and index becomes 50. Lists of 200 or fewer use 0..end with index
            // unchanged.
            if (songListCount > 200) {
                // enough items after the selected one: start at it
                if (songListCount - index >= 200) {
                    startPosition = index;
                    index = 0;
                }
                // otherwise take the last 200 items
                else {
                    startPosition = songListCount - 200;
                    index -= startPosition;
                }
            }

            for (int i = startPosition; i < Math.min(jsonArray.length(), startPosition + 200); i++) {
                JSONObject item = jsonArray.getJSONObject(i);

                String path = item.getString("path");

                // For escaped http urls
                path = path.replace("\\/", "/");

                MediaWrapper media = mediaDatabase.getMedia(Uri.parse(path));

                // Each track dropped before the selected one shifts the selection down one place
                // in mediaList. With index 3 and one missing track at window offset 1, index
                // becomes 2. Missing tracks at or after the selection change nothing.
                if (media != null) {
                    mediaList.add(media);
                } else if (i - startPosition < index) {
                    // a song before the selected one is not found: the selected one moves up
                    index--;
                }
            }

            try {
                // index is now a position in mediaList, the list of resolved tracks, not in the
                // request array.
                playbackService.load(mediaList, index);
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
