/*
 * Returns the media library as JSON for a POST. On a cache hit it sends the cache file's text and
 * posts a MediaLibraryEvent. Otherwise it builds the JSON through MediaUtil, saves the cache and
 * sends that JSON.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import fm.whistle.cache.MediasWebServerCache;
import fm.whistle.event.MediaLibraryEvent;
import fm.whistle.util.MediaUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.greenrobot.eventbus.EventBus;

public class LibraryListServlet extends HttpServlet {
  @Override
  public final void doPost(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    try {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("utf-8");
        // Headers and status 200 are set first; any exception changes the status to 500.
        resp.setStatus(HttpServletResponse.SC_OK);

        String result;
        // A fresh cache object is made for each request, and its existed() check picks the branch.
        MediasWebServerCache mediasWebServerCache = new MediasWebServerCache();
        // if cache file is existed, return from cache data or generate and save data into cache file
        if (mediasWebServerCache.existed()) {
            // if cache file is existed, vend from cache file, and post MediaLibraryEvent
            EventBus.getDefault().post(new MediaLibraryEvent());
            result = Files.toString(mediasWebServerCache.getCacheFile(), Charsets.UTF_8);
        } else {
            result = MediaUtil.getJsonOfMedias("songs", "/");
            // The JSON just built is still what this request returns.
            mediasWebServerCache.save();
        }
        resp.getWriter().write(result);
    } catch (Exception e) {
      Log.e("Servlet", e.getMessage());
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

  }

}
