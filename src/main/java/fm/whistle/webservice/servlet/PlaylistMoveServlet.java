/*
 * Moves one queue entry on a POST, reading {"start": i, "end": j} and passing both indices
 * straight to PlaybackService.moveItem. optInt yields 0 for missing or non-numeric keys, so an
 * empty object asks to move item 0 to position 0.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.io.CharStreams;

import fm.whistle.PlaybackService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PlaylistMoveServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            JSONObject jsonObject = new JSONObject(body);

            PlaybackService playbackService = PlaybackService.getService();

            int start = jsonObject.optInt("start");
            int end = jsonObject.optInt("end");

            playbackService.moveItem(start, end);

            response.setStatus(HttpServletResponse.SC_OK);
            // The empty JSON object is the whole success reply, and no content type is set for it.
            response.getWriter().write("{}");

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
