/*
 * Builds a status snapshot on a GET, wrapped as {"result": {...}, "status": 0, "err_msg": ""}. The
 * result carries the mode, the current item's location, tags, art URL and duration, the volume
 * figures, a playing/stopped state, the shuffle flag, the elapsed time, and whether the current
 * item is in the list named "favorite". Each value is read from PlaybackService at request time.
 * An exception is logged and sets status 500.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.PlaybackService;
import fm.whistle.util.MediaListUtil;
import fm.whistle.util.MediaUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class StatusServlet extends HttpServlet {

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");
            // Status 200 is set before anything is read; the catch block overrides it with 500 if
            // a later call throws.
            response.setStatus(HttpServletResponse.SC_OK);

            PlaybackService playbackService = PlaybackService.getService();
            // Shuffling takes precedence, then REPEAT_ONE gives "repeatone"; any other repeat type
            // falls through to "repeat".
            String modeString = "repeat";
            if (playbackService.isShuffling()) {
                modeString = "shuffle";
            }
            else if (playbackService.getRepeatType() == PlaybackService.REPEAT_ONE) {
                modeString = "repeatone";
            }

            JSONObject itemJsonObject = new JSONObject();
            itemJsonObject.put("url", playbackService.getCurrentMediaLocation());
            // "url" and "path" carry the same value, both from getCurrentMediaLocation().
            itemJsonObject.put("path", playbackService.getCurrentMediaLocation());
            itemJsonObject.put("album", playbackService.getAlbum());
            itemJsonObject.put("artist", playbackService.getArtist());
            itemJsonObject.put("title", playbackService.getTitle());
            itemJsonObject.put("arturl", MediaUtil.getArtUrl(playbackService));
            // Length and time are divided by 1000.0 to give fractional values, so 215500 becomes
            // 215.5.
            itemJsonObject.put("duration", playbackService.getLength()/1000.0);

            JSONObject resultJsonObject = new JSONObject();
            resultJsonObject.put("mode", modeString);
            resultJsonObject.put("item", itemJsonObject);
            resultJsonObject.put("volume", playbackService.getVolume());
            resultJsonObject.put("currentVolume", playbackService.getCurrentVolume());
            resultJsonObject.put("maxVolume", playbackService.getMaxVolume());
            // Anything for which isPlaying() is false is reported as "stopped".
            resultJsonObject.put("state", playbackService.isPlaying() ? "playing" : "stopped");
            resultJsonObject.put("random", playbackService.isShuffling());
            resultJsonObject.put("time", playbackService.getTime() / 1000.0);
            resultJsonObject.put("favorite", MediaListUtil.isInMediaList("favorite", playbackService.getCurrentMediaLocation()));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", resultJsonObject);
            jsonObject.put("status", 0);
            jsonObject.put("err_msg", "");

            response.getWriter().write(jsonObject.toString());
        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

}
