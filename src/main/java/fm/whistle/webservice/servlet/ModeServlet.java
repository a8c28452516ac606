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

            String result = CharStreams.toString(request.getReader());

            // Always play
            PlaybackService.getService().play();

            JSONObject object = new JSONObject(result);
            String mode = object.optString("mode", null);

            PlaybackService playbackService = PlaybackService.getService();

            if (mode == null) {
                response.setStatus(400);
            }
            else {
                if (mode.equals("repeat")) {
                    // turn off shuffle
                    if (playbackService.isShuffling())
                        playbackService.shuffle();

                    // repeat whole playlist
                    playbackService.setRepeatType(2);
                }

                if (mode.equals("repeatone")) {
                    // turn off shuffle
                    if (playbackService.isShuffling())
                        playbackService.shuffle();

                    // repeat current item
                    playbackService.setRepeatType(1);
                }

                if (mode.equals("shuffle")) {
                    // turn on repeat whole playlist
                    playbackService.setRepeatType(2);

                    // turn on shuffle
                    if (!playbackService.isShuffling())
                        playbackService.shuffle();
                }

                response.setStatus(200);
            }

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(500);
        }
    }
}
