/*
 * Renames a media list from a POST body such as {"id": "x", "title": "New"} with one UPDATE and
 * answers {}.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.io.CharStreams;

import fm.whistle.dao.WhistleDatabase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MediaListRenameServlet extends HttpServlet
{

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            String body = CharStreams.toString(req.getReader());

            JSONObject request = new JSONObject(body);
            String id = request.optString("id");
            // optString turns a missing title into "", so the list's title is set empty.
            String title = request.optString("title");
            WhistleDatabase.getInstance();
            // Title and id are bound arguments; an id matching no row changes nothing and still
            // gives 200.
            WhistleDatabase.getDb().execSQL("UPDATE media_list SET title=? WHERE id=?", new String[] {title, id});

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().write("{}");
        }
        catch (Exception e)
        {
            Log.e("Servlet", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
