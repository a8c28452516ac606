/*
 * Stores an uploaded audio file. It reads the multipart part named file and takes the file name
 * from its Content-Disposition header. It copies the bytes into a whistle folder on external
 * storage, then asks the media library to rescan unless a scan is already running.
 */
package fm.whistle.webservice.servlet;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.videolan.vlc.media.MediaLibrary;

public class AudioUploadServlet extends HttpServlet {
    /**
     * Multipart parts are spooled under the JVM temp directory.
     */
    private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            if (req.getContentType() != null &&  req.getContentType().startsWith("multipart/form-data")) {
                // Jetty reads the multipart settings from this request attribute; for other
                // content types getPart fails and the request ends with status 500.
                req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
            }
            Part filePart = req.getPart("file");
            String header =  filePart.getHeader("Content-Disposition");
            // The offset 10 is the length of filename=" so for filename="song.mp3" the substring
            // runs from just after the opening quote to the last quote, giving song.mp3.
            String uploadFileName = header.substring(header.indexOf("filename=\"") + 10, header.lastIndexOf("\""));
            // keep only the last path segment so the file stays inside the upload directory
            uploadFileName = new File(uploadFileName).getName();

            //store file
            File uploadBaseFilePath = new File(Environment.getExternalStorageDirectory().getPath(),"whistle");
            if (!uploadBaseFilePath.exists()) {
              // mkdir creates only the whistle folder itself, not any missing parent.
              uploadBaseFilePath.mkdir();
            }

            // A file of the same name is overwritten, since FileOutputStream truncates it.
            String savePath =  uploadBaseFilePath.getPath()+"/"+uploadFileName;

            // Both streams close even if the copy fails; data moves in 1 KB chunks until read
            // returns -1.
            try (InputStream inputStream = filePart.getInputStream();
                 OutputStream outputStream = new FileOutputStream(savePath)) {
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
            }

            // A scan already in progress is left to run, and no second one is started.
            if (!MediaLibrary.getInstance().isWorking()) {
                MediaLibrary.getInstance().scanMediaItems(true);
            }
            resp.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            Log.e("Servlet", e.getMessage());
            // no file part, or the file could not be stored
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
