/*
 * Creates an empty media list from a POSTed JSON body and replies with its id as JSON. The body is
 * read whole, and its title is stored in a new row with a count of 0 under a random UUID. Any
 * failure, malformed JSON included, ends as a 500.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.io.CharStreams;

import fm.whistle.dao.WhistleDatabase;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MediaListNewServlet extends HttpServlet
{

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            // Type and encoding are set before getWriter is called, so the reply is written as
            // UTF-8 JSON.
            resp.setContentType("application/json");
            resp.setCharacterEncoding("utf-8");

            String body = CharStreams.toString(req.getReader());

            JSONObject request = new JSONObject(body);
            // A missing title does not fail, because optString gives an empty one and the row is
            // still created.
            String title = request.optString("title");
            // an empty list under a new id; the id is answered for the client to open it
            String id = UUID.randomUUID().toString();
            WhistleDatabase.getInstance();
            // Bound arguments keep the title out of the SQL text, so quotes in it are stored as
            // typed.
            WhistleDatabase.getDb().execSQL("INSERT INTO media_list (id, title, count) VALUES(?, ?, 0)", new String[] {id, title});

            JSONObject result = new JSONObject();
            result.put("id", id);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().write(result.toString());
        }
        catch (Exception e)
        {
            Log.e("Servlet", e.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
