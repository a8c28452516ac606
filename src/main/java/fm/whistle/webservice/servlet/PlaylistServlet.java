/*
 * Reports the current play queue on a GET as {"playlist": [...], "current_position": n}, with one
 * object per queued track holding artist, album, title, url and length. The list comes from
 * PlaybackService.getMedias(), and the position comes from a separate, later call to
 * getCurrentMediaPosition(). An exception is logged and answered with 500.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.PlaybackService;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaWrapper;

public class PlaylistServlet  extends HttpServlet {

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");

            List<MediaWrapper> mediaList = PlaybackService.getService().getMedias();

            JSONObject jsonObject = new JSONObject();

            // playlist
            JSONArray mediaJsonArray = new JSONArray();
            for (int i = 0; i < mediaList.size(); i++) {
                JSONObject mediaObject = new JSONObject();
                MediaWrapper media = mediaList.get(i);
                mediaObject.put("artist", media.getArtist());
                mediaObject.put("album", media.getAlbum());
                mediaObject.put("title", media.getTitle());
                // The Uri object itself is put rather than its string. No slash replacement is
                // applied before writing, unlike the media-list endpoints.
                mediaObject.put("url", media.getUri());
                mediaObject.put("length", media.getLength());
                mediaJsonArray.put(mediaObject);
            }

            jsonObject.put("playlist", mediaJsonArray);
            // current_position is whatever getCurrentMediaPosition() returns at this moment, read
            // after the list was built.
            jsonObject.put("current_position", PlaybackService.getService().getCurrentMediaPosition());

            String result = jsonObject.toString();
            response.getWriter().write(result);
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }


}
