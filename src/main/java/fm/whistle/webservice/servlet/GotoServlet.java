/*
 * Handles POST with a body such as {"position": 3}: it resumes playback and then jumps to that
 * index in the playback service.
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

public class GotoServlet extends HttpServlet
{

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            String body = CharStreams.toString(req.getReader());

            // play() runs before the body is parsed, so a bad body still starts playback before
            // the 500 reply.
            PlaybackService.getService().play();
            JSONObject request = new JSONObject(body);
            // getInt throws when position is missing or not numeric.
            int index = request.getInt("position");
            PlaybackService.getService().playIndex(index);
            resp.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e)
        {
            Log.e("Servlet", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
