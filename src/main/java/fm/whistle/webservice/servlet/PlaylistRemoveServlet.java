/*
 * Removes one queue entry on a POST, reading {"position": n} and passing n to
 * PlaybackService.remove. Success replies 200 with the body "{}".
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

public class PlaylistRemoveServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            JSONObject jsonObject = new JSONObject(body);

            // getInt throws when "position" is absent or not a number, so such a request is logged
            // and answered with 500 and nothing is removed.
            int position = jsonObject.getInt("position");

            PlaybackService playbackService = PlaybackService.getService();
            playbackService.remove(position);

            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write("{}");

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
