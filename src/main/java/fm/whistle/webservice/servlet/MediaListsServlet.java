/*
 * Answers a GET with {"medialists": [...]}, copying one by one each entry of the array that
 * MediaListUtil.getAllMediaLists() returns, whatever shape those entries have. The output is UTF-8
 * JSON with escaped slashes turned back into "/". An exception is logged and gives status 500 with
 * no body.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import fm.whistle.util.MediaListUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaListsServlet  extends HttpServlet {

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("utf-8");

            JSONObject jsonObject = new JSONObject();

            // medialist
            JSONArray jsonArray = new JSONArray();
            JSONArray userMediaLists = MediaListUtil.getAllMediaLists();

            // Entries are copied into a fresh array instead of the returned array being put in
            // directly; an empty result gives "medialists": [].
            for (int i = 0; i < userMediaLists.length(); i++) {
                jsonArray.put(userMediaLists.get(i));
            }

            jsonObject.put("medialists", jsonArray);

            String result = jsonObject.toString().replace("\\/", "/");
            response.getWriter().write(result);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

}
