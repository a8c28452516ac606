/*
 * Removes entries from a media list using a POST body such as {"id": "x", "list": ["a", "b"]}. The
 * array is copied into a list of strings and passed with the id to MediaListUtil.remove, and {} is
 * returned on success.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.util.MediaListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaListRemoveServlet extends HttpServlet
{

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            String body = "";
            if ("POST".equalsIgnoreCase(req.getMethod())) {
              // The \A delimiter makes next() return the whole body; an empty body gives "", which
              // JSONObject rejects with status 500.
              Scanner s = new Scanner(req.getInputStream(), "UTF-8").useDelimiter("\\A");
              body = s.hasNext() ? s.next() : "";
            }
            JSONObject request = new JSONObject(body);
            // A missing id becomes "", while a missing list makes getJSONArray throw.
            String id = request.optString("id");
            JSONArray jsonArray = request.getJSONArray("list");

            ArrayList<String> urlStringArrayList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); ++i) {
              // Each element is taken in its string form, so 7 becomes "7".
              String urlString = jsonArray.optString(i);
              urlStringArrayList.add(urlString);
            }
            MediaListUtil.remove(id, urlStringArrayList);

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
