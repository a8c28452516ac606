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

            String result = "";
            if ("POST".equalsIgnoreCase(request.getMethod())){
                Scanner s = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A");
                result = s.hasNext() ? s.next() : "";
            }

            // Always play
            PlaybackService.getService().play();

            // "time" is a percentage with a trailing '%'
            JSONObject object = new JSONObject(result);
            String positionString = object.getString("time");
            Double positionDouble = Double.valueOf(positionString.substring(0, positionString.length()-1)) / (double)100;
            Double position = positionDouble * PlaybackService.getService().getLength();

            PlaybackService.getService().setTime(position.longValue());

            response.setStatus(200);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(500);
        }
    }

}
