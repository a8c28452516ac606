/*
 * Sets the playback mode from a POST body such as {"mode": "shuffle"}, mapping three mode names
 * onto the service's shuffle flag and repeat type. Playback is started before the body is parsed,
 * so a request with bad JSON or no mode still starts playing. A missing mode gives 400. Any other
 * mode gives 200, and a name that matches none of the three changes nothing.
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

public class ModeServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = CharStreams.toString(request.getReader());

            // Always play
            PlaybackService.getService().play();

            JSONObject object = new JSONObject(body);
            // The null default lets a missing "mode" key be told apart from an empty string.
            String mode = object.optString("mode", null);

            PlaybackService playbackService = PlaybackService.getService();

            if (mode == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            else {
                // shuffle() is guarded by isShuffling() in each branch and used as a toggle, so it
                // is called only when the current state is the opposite of the wanted one.
                if (mode.equals("repeat")) {
                    // turn off shuffle
                    if (playbackService.isShuffling())
                        playbackService.shuffle();

                    // repeat whole playlist
                    playbackService.setRepeatType(PlaybackService.REPEAT_ALL);
                }

                if (mode.equals("repeatone")) {
                    // turn off shuffle
                    if (playbackService.isShuffling())
                        playbackService.shuffle();

                    // repeat current item
                    playbackService.setRepeatType(PlaybackService.REPEAT_ONE);
                }

                // The repeat type is set to REPEAT_ALL before shuffle is turned on, so shuffle
                // mode here runs with whole-list repeat.
                if (mode.equals("shuffle")) {
                    // turn on repeat whole playlist
                    playbackService.setRepeatType(PlaybackService.REPEAT_ALL);

                    // turn on shuffle
                    if (!playbackService.isShuffling())
                        playbackService.shuffle();
                }

                response.setStatus(HttpServletResponse.SC_OK);
            }

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
