/*
 * Answers a POST whose JSON body names a media list by "id" with a JSON object {"list": [...]}
 * that describes each track of that list. MediaListUtil supplies the stored URI strings. Each one
 * is turned into a path and looked up in the MediaLibrary singleton, and each track found is
 * written with its tags, length, a stream URL and an art URL. Tracks the library does not return
 * are left out, so the output can be shorter than the stored list. A failure at any step is logged
 * and answered with status 500 and no body.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.io.CharStreams;

import fm.whistle.util.MediaListUtil;
import fm.whistle.util.MediaUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

public class MediaListServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");

            String postString = CharStreams.toString(request.getReader());

            JSONObject postObject = new JSONObject(postString);
            // optString returns "" when "id" is missing, so the lookup still runs with an empty id
            // rather than failing here.
            String id = postObject.optString("id");

            JSONObject jsonObject = new JSONObject();

            // media list
            JSONArray mediaJsonArray = new JSONArray();
            ArrayList<String> mediaList = MediaListUtil.getMediaList(id);

            for (int i = 0; i < mediaList.size(); i++) {

                MediaWrapper media = MediaLibrary.getInstance().getMediaItem(MediaListUtil.mediaUriStringToPath(mediaList.get(i)));
                if (media != null) {
                    JSONObject mediaObject = new JSONObject();
                    mediaObject.put("artist", media.getArtist());
                    mediaObject.put("album", media.getAlbum());
                    mediaObject.put("title", media.getTitle());
                    mediaObject.put("path", media.getUri().toString());
                    mediaObject.put("length", media.getLength());
                    // The URI is URL-encoded so it survives as a single query parameter of the
                    // relative /audio/file path; "/" becomes %2F, so the later slash replacement
                    // leaves it alone.
                    mediaObject.put("url", "/audio/file?url=" + URLEncoder.encode(media.getUri().toString(), "utf-8"));
                    mediaObject.put("art_url", MediaUtil.getArtUrl(media));

                    mediaJsonArray.put(mediaObject);
                }
            }

            jsonObject.put("list", mediaJsonArray);

            // org.json writes "/" as "\/", and this turns them back so paths and art URLs read
            // plainly in the output.
            String result = jsonObject.toString().replace("\\/", "/");
            response.getWriter().write(result);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }
}
