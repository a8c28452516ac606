/*
 * Builds cover and album-art references for media items, and the JSON listing of the device's
 * audio library. Local covers come from the library's artwork path as file: URIs, or from one of
 * ten bundled default images chosen by a hash of the title. Art URLs point to /audio/album_art
 * with either a url= or a default= parameter. getJsonOfMedias lists all songs, or groups them by
 * artist or album, reusing getArtUrl for each group and item.
 */
package fm.whistle.util;

import android.net.Uri;
import android.util.Log;

import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.MurmurHash;

public final class MediaUtil {

    /**
     * In remote mode the artwork URL is appended to remoteBaseURL; locally the cover comes from
     * getCoverPath, and there is none (null) without external storage.
     */
    public static Uri getCoverUri(MediaWrapper media) {
        Uri coverUri;
        if (WhistleApplication.remoteMode) {
            String coverUrl = WhistleApplication.remoteBaseURL + media.getArtworkURL();
            coverUri = Uri.parse(coverUrl);
        } else {
            String coverPath = MediaUtil.getCoverPath(media);
            coverUri = coverPath == null ? null : Uri.parse(coverPath);
        }
        return coverUri;
    }

    /**
     * Synchronized on the class. Without external storage it returns null; on any exception it
     * returns whatever was set before, possibly null.
     */
    private static synchronized String getCoverPath(MediaWrapper media){
        String cover = null;
        if (!AndroidDevices.hasExternalStorage()) {
            return null;
        }
        try {
            // items of the server's lists carry its art URL as artwork: the library's item has the file
            MediaWrapper item = MediaLibrary.getInstance().getMediaItem(media.getLocation());
            if (item != null) media = item;
            cover = media.getArtworkURL();
            if(cover == null){
                // The last decimal digit of the hash's absolute value picks one of ten default
                // covers; for example, a value of 1234567 yields ListItem_Default_Cover_7.jpg.
                int num = Math.abs(MurmurHash.hash32(media.getTitle()));
                String rand = String.valueOf(num);
                cover = "asset:///images/ListItem_Default_Cover_" + rand.charAt(rand.length()-1) + ".jpg";
            }else{
                cover = "file://" + cover;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return cover;
    }

    public static String getTranscodedString(String source){
        if(source == null) return null;
        String encode = "ISO-8859-1";
        try {
            // The round trip is equal only when every character lies within ISO-8859-1, so the
            // string's bytes are exactly its one-byte values.
            if (source.equals(new String(source.getBytes(encode), encode))){
               String transcoded = new String(source.getBytes(encode), "gb18030");
                // Re-decoding as GB18030 is kept only when it changes the length. Two Latin-1
                // characters that form one double-byte character shorten the string by one, while
                // pure ASCII keeps its length and is returned as is.
                if (transcoded.length() != source.length()) source = transcoded;
            }
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Both forms are relative URLs, encoded with URLEncoder. If the artwork is null and encoding
     * the title fails, for example on a null title, the error is logged and null comes back.
     */
    public static String getArtUrl(MediaWrapper media) {
        String artUrl = media.getArtworkURL();
        try {
            if (artUrl == null) {
                String title = media.getTitle();
                artUrl = "/audio/album_art?default=" + URLEncoder.encode(title, "utf-8");
            } else {
                artUrl = "/audio/album_art?url=" + URLEncoder.encode(artUrl, "utf-8");
            }
        } catch (Exception e) {
            Log.e("MediaUtil", "get art url error:" + e.toString());
        }
        return artUrl;
    }

    public static String getArtUrl(PlaybackService playbackService) {
        String artUrl = null;
        try {
            String coverPath = playbackService.getCoverPath();
            if (coverPath.contains("asset://")) {
                String title = playbackService.getTitle();
                artUrl = "/audio/album_art?default=" + URLEncoder.encode(title, "utf-8");
            } else {
                artUrl = "/audio/album_art?url=" + URLEncoder.encode(coverPath, "utf-8");
            }
        } catch (Exception e) {
            Log.e("MediaUtil", "get art url error:" + e.toString());
        }
        return artUrl;
    }

    /**
     * A by value of "song" returns every audio item with no subdirs. "artist" or "album" groups
     * the items and lists one subdir per group, and any other value puts every item in the "."
     * group. After its first character is cut, respath filters to one group; an empty respath
     * keeps all.
     */
    public static String getJsonOfMedias(String by, String respath) {
        ArrayList<MediaWrapper> audioList = MediaLibrary.getInstance().getAudioItems();
        String result = null;
        JSONArray subdirJSONArray = new JSONArray();
        ArrayList<MediaWrapper> mediaList = new ArrayList<MediaWrapper>();
        try {
            if (by.equals("song")) {
                mediaList = audioList;
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                // Drops the leading character, so "/Abba" becomes "Abba".
                respath = respath.length() > 0 ? respath.substring(1, respath.length()) : respath;
                for (MediaWrapper media : audioList) {
                    String group = "";
                    if (by.equals("artist")) {
                        group = media.getArtist();
                    } else if (by.equals("album")) {
                        group = media.getAlbum();
                    }
                    // Items without the field fall under ".", so a respath of "/." selects them.
                    group = group == null || group.isEmpty() ? "." : group;
                    if (!group.equals(respath) && !respath.equals("")) {
                        continue;
                    }

                    // Each group keeps the art URL of its last item, because later puts overwrite
                    // earlier ones; HashMap gives the subdirs no set order.
                    map.put(group, getArtUrl(media));
                    mediaList.add(media);
                }

                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                    JSONObject subdirJSON = new JSONObject();
                    subdirJSON.put("dir", entry.getKey());
                    String art_url = entry.getValue();
                    subdirJSON.put("has_art", false);
                    if (art_url != null) {
                        subdirJSON.put("art_url", art_url);
                        // has_art stays false for default= URLs, which stand for the title-based
                        // cover.
                        if (!art_url.contains("?default="))
                            subdirJSON.put("has_art", true);
                    }

                    subdirJSONArray.put(subdirJSON);
                }
            }

            JSONObject jsonObject = new JSONObject();
            JSONArray mediaJsonArray = new JSONArray();

            for (int i = 0; i < mediaList.size(); i++) {
                JSONObject mediaJSON = new JSONObject();
                JSONObject audioInfoJSON = new JSONObject();
                MediaWrapper media = mediaList.get(i);
                audioInfoJSON.put("artist", media.getArtist());
                audioInfoJSON.put("album", media.getAlbum());
                audioInfoJSON.put("title", media.getTitle());
                audioInfoJSON.put("genre", media.getGenre());
                audioInfoJSON.put("length", media.getLength());
                String artUrl = getArtUrl(media);
                if (artUrl != null)
                    audioInfoJSON.put("album_art_url", artUrl);
                mediaJSON.put("audio_info", audioInfoJSON);
                mediaJSON.put("path", media.getUri().toString());
                // The url field joins the prefix and the URI string as is, with no URL-encoding.
                mediaJSON.put("url", "/audio/file?url=" + media.getUri().toString());

                mediaJsonArray.put(mediaJSON);
            }

            jsonObject.put("count", mediaJsonArray.length());
            // org.json removes a key that is put with a null value, so the output has no image
            // field.
            jsonObject.put("image", null);
            jsonObject.put("subdirs", subdirJSONArray);
            jsonObject.put("contents", mediaJsonArray);

            // JSONObject escapes slashes as \/, and undoing this keeps paths and URLs readable. On
            // any exception the result stays null.
            result = jsonObject.toString().replace("\\/", "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
