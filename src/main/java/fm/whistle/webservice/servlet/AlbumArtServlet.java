/*
 * Serves cover images over HTTP. doGet picks the source, falling back to a bundled default cover
 * when only a title is given, then hands it to sendCover, which ArtServlet shares. sendCover opens
 * an asset or a file, answers 404 when neither opens, and otherwise streams the bytes with a
 * content type guessed from the name. Any thrown error ends as a 500.
 */
package fm.whistle.webservice.servlet;

import android.util.Log;

import com.google.common.io.ByteStreams;

import fm.whistle.WhistleApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.videolan.vlc.util.MurmurHash;

/**
 * "?url=" names a cover file (a path or a file:// URI), "?default=" a title whose default cover
 * is picked as MediaUtil picks it: the last digit of the title's hash.
 */
public class AlbumArtServlet extends HttpServlet {

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String cover = request.getParameter("url");
            String title = request.getParameter("default");
            // A url parameter wins over default; with neither, cover stays null and sendCover
            // answers 404.
            if (cover == null && title != null) {
                String hash = String.valueOf(Math.abs(MurmurHash.hash32(title)));
                // The last character of a decimal int string is always a digit, so the name ends
                // in _0 to _9; a hash of 40213 gives ListItem_Default_Cover_3.jpg.
                cover = "asset:///images/ListItem_Default_Cover_" + hash.charAt(hash.length() - 1) + ".jpg";
            }
            sendCover(cover, response);
        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /** Writes the image at a cover path, file:// or asset:/// URI; 404 when there is none. */
    static void sendCover(String cover, HttpServletResponse response) throws IOException {
        InputStream in = null;
        String name = cover;
        if (cover != null && cover.startsWith("asset:///")) {
            // name keeps the path inside the assets, and the content type is guessed from it.
            name = cover.substring("asset:///".length());
            in = WhistleApplication.getAppContext().getAssets().open(name);
        } else if (cover != null) {
            File file = new File(cover.startsWith("file://") ? cover.substring("file://".length()) : cover);
            if (file.isFile()) in = new FileInputStream(file);
        }
        if (in == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            // The guess works from the extension alone; an unknown extension falls back to
            // image/jpeg.
            String type = URLConnection.guessContentTypeFromName(name);
            response.setContentType(type != null ? type : "image/jpeg");
            response.setStatus(HttpServletResponse.SC_OK);
            ByteStreams.copy(in, response.getOutputStream());
        } finally {
            // The stream is closed even when the copy to the client throws.
            in.close();
        }
    }
}
