/*
 * Seeks within the current track on a POST with a body such as {"time": "50%"}, scaling the
 * percentage by the track length from PlaybackService. Playback is started before the body is
 * parsed, so a malformed request still starts playing before it fails with 500.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.PlaybackService;

import java.io.IOException;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SeekServlet extends HttpServlet {

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            String body = "";
            if ("POST".equalsIgnoreCase(request.getMethod())){
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token; an empty stream gives "".
                Scanner s = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A");
                body = s.hasNext() ? s.next() : "";
            }

            // Always play
            PlaybackService.getService().play();

            // "time" is a percentage with a trailing '%'
            JSONObject object = new JSONObject(body);
            String positionString = object.getString("time");
            // The last character is stripped as the '%' sign. For example, "50%" gives 50 / 100 =
            // 0.5, and with getLength() at 240000 the target is 120000, truncated to a long by
            // longValue().
            Double positionDouble = Double.valueOf(positionString.substring(0, positionString.length()-1)) / 100;
            Double position = positionDouble * PlaybackService.getService().getLength();

            PlaybackService.getService().setTime(position.longValue());

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
