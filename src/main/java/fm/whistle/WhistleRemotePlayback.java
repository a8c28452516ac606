/*
 * Sends playback, playlist and media-list commands to a remote player through WhistleHttpClient.
 * Transport commands such as play, goto, seek, volume and mode are fire-and-forget: their
 * responses are discarded. The media-list and playlist instance methods each pass a fresh inner
 * handler, which turns the reply into an event on the default EventBus. That event carries a
 * result code and the HTTP status, so callers subscribe to the event types instead of waiting on a
 * return value. getStatus, getMedias and uploadFile instead hand the reply to a handler the caller
 * supplies.
 */
package fm.whistle;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import fm.whistle.event.HttpResponseMediaListDeleteEvent;
import fm.whistle.event.HttpResponseMediaListEvent;
import fm.whistle.event.HttpResponseMediaListNewEvent;
import fm.whistle.event.HttpResponseMediaListRenameEvent;
import fm.whistle.event.HttpResponseMediaListSaveEvent;
import fm.whistle.event.HttpResponseMediaListsEvent;
import fm.whistle.event.HttpResponsePlayListEvent;
import fm.whistle.event.HttpResponsePlayListMoveItemEvent;
import fm.whistle.event.HttpResponsePlayListRemoveItemEvent;
import fm.whistle.util.MediaListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Remote playback operations
 */
public final class WhistleRemotePlayback implements WhistlePlayback {

    private static String TAG = "WhistleRemotePlayback";
    private static WhistleRemotePlayback whistleRemotePlayback = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards. The inner
     * handler classes are non-static, so they can only be created from the instance methods.
     */
    public static WhistleRemotePlayback getInstance() {
        if (whistleRemotePlayback == null) {
            whistleRemotePlayback = new WhistleRemotePlayback();
        }
        return whistleRemotePlayback;
    }

    /**
     * Writes the static base URL inside WhistleHttpClient, so it changes the target of every
     * request sent through that client, not only this class's.
     */
    public static void setBaseUrl(String url) {
        WhistleHttpClient.setBaseUrl(url);
    }

    @Override
    public final void play() {
        // Like pause, next and previous, this sends a bodyless GET with the discarding handler, so
        // the caller never learns whether the player acted.
        WhistleHttpClient.get("/play");
    }

    @Override
    public final void pause() {
        WhistleHttpClient.get("/pause");
    }

    @Override
    public final void next() {
        WhistleHttpClient.get("/next");
    }

    @Override
    public final void previous() {
        WhistleHttpClient.get("/previous");
    }

    public static void playPosition(int position) {
        // Position 3 is sent as {"position":3} to /goto. The result is discarded.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("position", position);
            WhistleHttpClient.post("/goto", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void setProgress(String progessFloatFormatted) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The time is put as a JSON string, not a number, so "12.5" is sent as {"time":"12.5"}
            // exactly as formatted by the caller.
            jsonObject.put("time", progessFloatFormatted);
            WhistleHttpClient.post("/seek", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void setVolume(int volume) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The value goes out unchanged, with no range check on this side.
            jsonObject.put("volume", volume);
            WhistleHttpClient.post("/volume", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void setMode(int mode) {
        String modeString = null;
        JSONObject jsonObject = new JSONObject();
        // Maps 0 to repeat, 1 to repeatone and 2 to shuffle. Any other int leaves modeString null,
        // and JSONObject.put with a null value removes the key, so the body sent is {}.
        switch (mode) {
            case 0:
                modeString = "repeat";
                break;
            case 1:
                modeString = "repeatone";
                break;
            case 2:
                modeString = "shuffle";
                break;
        }
        try {
            jsonObject.put("mode", modeString);
            WhistleHttpClient.post("/mode", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void addToPlaylistWithIndex(List<MediaWrapper> mediaArray, int index) {
        JSONObject jsonObject = new JSONObject();
        JSONArray mediasJSONArray = new JSONArray();
        // Each media item becomes one object whose url and path both hold the URI string, plus
        // album, title and artist. A null field is dropped from that object by put.
        for (MediaWrapper mediaItem : mediaArray) {
            JSONObject mediaJSONObject = new JSONObject();
            try {
                mediaJSONObject.put("url", mediaItem.getUri().toString());
                mediaJSONObject.put("album", mediaItem.getAlbum());
                mediaJSONObject.put("title", mediaItem.getTitle());
                mediaJSONObject.put("artist", mediaItem.getArtist());
                mediaJSONObject.put("path", mediaItem.getUri().toString());
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            mediasJSONArray.put(mediaJSONObject);
        }

        try {
            // The whole list goes out in one request together with the insert index. An empty
            // mediaArray sends an empty "list" array.
            jsonObject.put("index", index);
            jsonObject.put("list", mediasJSONArray);
            WhistleHttpClient.post("/playlist/new", jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void getStatus(JsonHttpResponseHandler responseHandler) {
        // The caller's handler gets the raw reply and no event is posted. If remoteBaseURL is null
        // the handler is never called.
        WhistleHttpClient.get("/status", null, responseHandler);
    }

    // event result codes: 0 success, 1 request failure, 2 response parsing error
    private final class PlayListRemoveItemHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Success is reported with code 0 whenever a JSON object reply arrives; its content is
            // not examined.
            super.onSuccess(statusCode, headers, response);
            EventBus.getDefault().post(new HttpResponsePlayListRemoveItemEvent(0, statusCode));
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // Transport or HTTP failures, and replies that are not valid JSON, arrive here as code
            // 1 with whatever status the library reports.
            EventBus.getDefault().post(new HttpResponsePlayListRemoveItemEvent(1, statusCode));
        }
    }

    private final class PlayListMoveItemHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // Same pattern as the remove handler, but for /playlist/move replies.
            EventBus.getDefault().post(new HttpResponsePlayListMoveItemEvent(0, statusCode));
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponsePlayListMoveItemEvent(1, statusCode));
        }
    }

    private final class GetPlayListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
                // A reply without a "playlist" array falls to the outer catch and is reported as
                // code 2.
                JSONArray mediaArray = response.getJSONArray("playlist");
                ArrayList<MediaWrapper> mediaList = new ArrayList<>();

                int i = 0;
                while (i < mediaArray.length()) {
                    try {
                        JSONObject mediaItemJSON = mediaArray.getJSONObject(i);
                        // Items carry url, artist, album, title and length, which defaults to 0.
                        // No artwork is read here.
                        MediaWrapper mediaWrapper = new MediaWrapper(Uri.parse(mediaItemJSON.optString("url", null)));
                        mediaWrapper.setArtist(mediaItemJSON.optString("artist", null));
                        mediaWrapper.setAlbum(mediaItemJSON.optString("album", null));
                        mediaWrapper.setDisplayTitle(mediaItemJSON.optString("title", null));
                        mediaWrapper.setLength(mediaItemJSON.optLong("length", 0));
                        mediaList.add(mediaWrapper);
                    } catch (Exception e) {
                        // Rethrowing means one bad item aborts the whole playlist: the outer catch
                        // posts code 2 with a null list and position -1.
                        // WhistleListResponseHandler skips bad items instead.
                        throw e;
                    }
                    i += 1;
                }
                // A missing current_position becomes -1. Two items with current_position 1 produce
                // an event with code 0, the status, both wrappers and position 1.
                int currentPosition = response.optInt("current_position", -1);
                EventBus.getDefault().post(new HttpResponsePlayListEvent(0, statusCode, mediaList, currentPosition));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponsePlayListEvent(2, statusCode, null, -1));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponsePlayListEvent(1, statusCode, null, -1));
        }
    }

    public static void getMedias(WhistleListResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        // Sent as form fields, not a JSON body. The reply goes to the supplied
        // WhistleListResponseHandler, which parses its "contents" array.
        requestParams.put("by", "songs");
        requestParams.put("respath", "/");
        WhistleHttpClient.post("/audio/browse/list", requestParams, handler);
    }

    /**
     * Shared by the save, add and remove requests. All three post HttpResponseMediaListSaveEvent,
     * so the event type alone does not say which operation finished.
     */
    private final class MediaListSaveHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            EventBus.getDefault().post(new HttpResponseMediaListSaveEvent(0, statusCode));

        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListSaveEvent(1, statusCode));
        }
    }

    private final class GetMediasFromListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
                // Reads the "list" array. Unlike the playlist parser it takes path for the URI and
                // art_url for artwork.
                JSONArray mediaArray = response.getJSONArray("list");
                ArrayList<MediaWrapper> mediaList = new ArrayList<>();

                int i = 0;
                while (i < mediaArray.length()) {
                    try {
                        JSONObject mediaItemJSON = mediaArray.getJSONObject(i);
                        MediaWrapper mediaWrapper = new MediaWrapper(Uri.parse(mediaItemJSON.optString("path", null)));
                        mediaWrapper.setArtist(mediaItemJSON.optString("artist", null));
                        mediaWrapper.setArtworkURL(mediaItemJSON.optString("art_url", null));
                        mediaWrapper.setAlbum(mediaItemJSON.optString("album", null));
                        mediaWrapper.setDisplayTitle(mediaItemJSON.optString("title", null));
                        mediaWrapper.setLength(mediaItemJSON.optLong("length", 0));
                        mediaList.add(mediaWrapper);
                    } catch (Exception e) {
                        // As in the playlist handler, one unreadable item turns the whole reply
                        // into code 2 with a null list.
                        throw e;
                    }
                    i += 1;
                }
                EventBus.getDefault().post(new HttpResponseMediaListEvent(0, statusCode, mediaList));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponseMediaListEvent(2, statusCode, null));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListEvent(1, statusCode, null));
        }
    }

    private final class DeleteMediaListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The reply body is ignored. Code 2 is posted only if posting the success event itself
            // throws.
            super.onSuccess(statusCode, headers, response);

            try {
                EventBus.getDefault().post(new HttpResponseMediaListDeleteEvent(0, statusCode));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponseMediaListDeleteEvent(2, statusCode));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListDeleteEvent(1, statusCode));
        }
    }

    private final class RenameMediaListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // Same shape as the delete handler, for rename replies.
            super.onSuccess(statusCode, headers, response);

            try {
                EventBus.getDefault().post(new HttpResponseMediaListRenameEvent(0, statusCode));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponseMediaListRenameEvent(2, statusCode));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListRenameEvent(1, statusCode));
        }
    }

    public final void newMediaList(String title) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The reply is expected to carry the new list's "id", which NewMediaListHandler
            // forwards in its event.
            jsonObject.put("title", title);
            WhistleHttpClient.post("/medialist/new", jsonObject.toString(), new NewMediaListHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private final class NewMediaListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
                // A reply without "id" is reported as code 2 with a null id instead of code 0.
                String newMediaListId = response.getString("id");
                EventBus.getDefault().post(new HttpResponseMediaListNewEvent(0, statusCode, newMediaListId));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponseMediaListNewEvent(2, statusCode, null));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListNewEvent(1, statusCode, null));
        }
    }

    private final class GetMediaListHandler extends JsonHttpResponseHandler {

        @Override
        public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
                JSONArray medialists = response.getJSONArray("medialists");
                // MediaListUtil converts the array. Any exception there, like a missing
                // "medialists" key, is reported as code 2.
                EventBus.getDefault().post(new HttpResponseMediaListsEvent(0, statusCode, MediaListUtil.jsonArrayToList(medialists)));

            } catch (Exception e) {
                EventBus.getDefault().post(new HttpResponseMediaListsEvent(2, statusCode, null));
            }
        }

        @Override
        public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            EventBus.getDefault().post(new HttpResponseMediaListsEvent(1, statusCode, null));
        }
    }

    public final void getMediaLists() {
        RequestParams requestParams = new RequestParams();
        // Sends a GET with an empty parameter set, so the URL has no query string. The reply is
        // handled by GetMediaListHandler.
        WhistleHttpClient.get("/medialists", requestParams, new GetMediaListHandler());
    }

    public final void renameMediaList(String id, String title) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("title", title);
            // Both fields are sent in one JSON body. The outcome arrives as
            // HttpResponseMediaListRenameEvent.
            WhistleHttpClient.post("/medialist/rename", jsonObject.toString(), new RenameMediaListHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void deleteMediaList(String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            WhistleHttpClient.post("/medialist/delete", jsonObject.toString(), new DeleteMediaListHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void getMediasFromList(String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            // Uses POST with the id in a JSON body, even though it only reads a list. The items
            // arrive as HttpResponseMediaListEvent.
            WhistleHttpClient.post("/medialist", jsonObject.toString(), new GetMediasFromListHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void saveMediasToList(String id, ArrayList<String> uriStringList) {

        JSONArray mediasJSONArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            // saveMediasToList, addMediasToList and removeMediasFromList build the same body and
            // differ only in the path. For id "7" and ["a","b"] it is {"id":"7","list":["a","b"]}.
            for (int i = 0; i < uriStringList.size(); i++) {
                mediasJSONArray.put(uriStringList.get(i));
            }
            jsonObject.put("id", id);
            jsonObject.put("list", mediasJSONArray);
            WhistleHttpClient.post("/medialist/save", jsonObject.toString(), new MediaListSaveHandler());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void addMediasToList(String id, ArrayList<String> uriStringList) {

        JSONArray mediasJSONArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            for (int i = 0; i < uriStringList.size(); i++) {
                mediasJSONArray.put(uriStringList.get(i));
            }
            jsonObject.put("id", id);
            jsonObject.put("list", mediasJSONArray);
            // Reuses MediaListSaveHandler, so success is reported as a save event.
            WhistleHttpClient.post("/medialist/add", jsonObject.toString(), new MediaListSaveHandler());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void removeMediasFromList(String id, ArrayList<String> uriStringList) {

        JSONArray mediasJSONArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            for (int i = 0; i < uriStringList.size(); i++) {
                mediasJSONArray.put(uriStringList.get(i));
            }
            jsonObject.put("id", id);
            jsonObject.put("list", mediasJSONArray);
            // Also reported through MediaListSaveHandler as a save event.
            WhistleHttpClient.post("/medialist/remove", jsonObject.toString(), new MediaListSaveHandler());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void getPlayList() {
        RequestParams requestParams = new RequestParams();
        try {
            // The reply becomes an HttpResponsePlayListEvent carrying the items and the current
            // position.
            WhistleHttpClient.get("/playlist", requestParams, new GetPlayListHandler());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void playListMoveItem(int indexFrom, int indexTo) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Moving from 2 to 0 sends {"start":2,"end":0}. The result arrives as
            // HttpResponsePlayListMoveItemEvent.
            jsonObject.put("start", indexFrom);
            jsonObject.put("end", indexTo);
            WhistleHttpClient.post("/playlist/move", jsonObject.toString(), new PlayListMoveItemHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public final void playListRemoveItem(int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The index is sent under the key "position", the same key playPosition uses for
            // /goto.
            jsonObject.put("position", index);
            WhistleHttpClient.post("/playlist/remove", jsonObject.toString(), new PlayListRemoveItemHandler());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void uploadFile(File file, AsyncHttpResponseHandler responseHandler) {

        try {
            RequestParams requestParams = new RequestParams();
            // RequestParams.put with a File throws FileNotFoundException when the file does not
            // exist. The catch then only logs, so nothing is sent and responseHandler is never
            // called.
            requestParams.put("file", file);
            WhistleHttpClient.post("/audio_upload", requestParams, responseHandler);
            // Logged after the request is issued. On a thread without a Looper the sync client has
            // already finished the upload by this point.
            Log.i(TAG, "uploading file:" + file.getPath());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
