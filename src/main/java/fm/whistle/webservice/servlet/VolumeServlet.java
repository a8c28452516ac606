/*
 * Sets the playback volume from a POSTed JSON body and answers 200 with no body. A body that is
 * not JSON, or whose volume getInt cannot read as a number, throws; like any failure in setVolume,
 * that ends as a 500.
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

public class VolumeServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            // "volume" is a percentage of the music stream's range
            JSONObject object = new JSONObject(body);
            int volume = object.getInt("volume");

            PlaybackService.getService().setVolume(volume);

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
