/*
 * Bound service whose binder answers getLastSong with a JSON string describing the song whose path
 * is saved under "current_song" in the default shared preferences.
 */
package fm.whistle;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

public class WhistleAIDLService extends Service {
    private final WhistleAIDL.Stub mBinder = new WhistleAIDL.Stub() {

        public final String getLastSong() {

            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(WhistleApplication.getAppContext());
            String currentSong = sharedPreference.getString("current_song", "");

            MediaWrapper currentMedia = null;
            // Only paths ending in ".mp3" are looked up; any other path, or one the library does
            // not know, gives "{}".
            if (currentSong.endsWith(".mp3")) {
                currentMedia = MediaLibrary.getInstance().getMediaItem(currentSong);
            }

            JSONObject songJSON =  new JSONObject();

            if (currentMedia != null) {
                // Keys are added one by one, so a put that throws keeps the keys already added and
                // drops the rest; a null value leaves its key out.
                try {
                    songJSON.put("url", currentMedia.getLocation());
                    songJSON.put("title", currentMedia.getTitle());
                    songJSON.put("subTitle", currentMedia.getArtist());
                    songJSON.put("coverUrl", currentMedia.getArtworkURL());
                } catch (Exception e) {

                }
            }

            return songJSON.toString();
        }
    };

            @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives this same Stub instance.
        return mBinder;
    }
}
