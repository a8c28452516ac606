/*
 * Empties the play queue on a GET by calling clear() on the list that PlaybackService.getMedias()
 * returns. It answers 200 with no body, or logs and answers 500 on an exception.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.PlaybackService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlaylistClearServlet extends HttpServlet {

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {

            // Only the list is touched; no stop or reload is requested from the service here.
            PlaybackService.getService().getMedias().clear();

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
