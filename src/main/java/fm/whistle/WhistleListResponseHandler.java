/*
 * Parses a JSON object reply that lists media into MediaWrapper objects and hands the list to
 * onListSuccess. onSuccess and onFailure are final, so subclasses customize only that hook.
 * Failures are only logged.
 */
package fm.whistle;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Subclass of JsonHttpResponseHandler made for convenience
 * Parses a list response from the server
 */

public class WhistleListResponseHandler extends JsonHttpResponseHandler {

    /**
     * Called at most once per response, after the whole contents array has been walked. The
     * default does nothing.
     */
    public void onListSuccess(List<MediaWrapper> mediaList) {
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        super.onSuccess(statusCode, headers, response);

        Log.w("", response.toString());

        List<MediaWrapper> mediaList = new ArrayList<>();

        try {

            // A reply without a "contents" array jumps to the outer catch, which logs and never
            // calls onListSuccess.
            JSONArray contentsArray = response.getJSONArray("contents");

            int i = 0;
            while (i < contentsArray.length()) {
                try {
                    JSONObject mediaItemJSON = contentsArray.getJSONObject(i);
                    MediaWrapper mediaWrapper = new MediaWrapper(Uri.parse(mediaItemJSON.optString("path", null)));
                    // Metadata is read from the nested audio_info object, and length falls back to
                    // 0.
                    mediaWrapper.setArtist(mediaItemJSON.getJSONObject("audio_info").optString("artist", null));
                    mediaWrapper.setArtworkURL(mediaItemJSON.getJSONObject("audio_info").optString("album_art_url", null));
                    mediaWrapper.setAlbum(mediaItemJSON.getJSONObject("audio_info").optString("album", null));
                    mediaWrapper.setDisplayTitle(mediaItemJSON.getJSONObject("audio_info").optString("title", null));
                    mediaWrapper.setLength(mediaItemJSON.getJSONObject("audio_info").optLong("length", 0));
                    mediaList.add(mediaWrapper);
                } catch (Exception e) {
                    // A failing item is logged by index and skipped while the rest continue. For
                    // three items where the second lacks audio_info, the list gets items 0 and 2
                    // and the log names index 1.
                    Log.e("ListResponseHandler", "Error handling itemlist json at index:" + i);
                }
                i += 1;
            }

            this.onListSuccess(mediaList);

        } catch (Exception e) {
            // Also catches any exception thrown by a subclass's onListSuccess.
            Log.e("ListResponseHandler", "media wrapper error: " + e.toString());
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        Log.e("ListResponseHandler", "error fetch list: " + responseString);
    }
}
