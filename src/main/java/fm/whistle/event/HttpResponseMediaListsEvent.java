/*
 * Response carrying media lists as raw JSONObject entries, plus the inherited status and
 * statusCode fields for callers to check.
 */
package fm.whistle.event;

import java.util.ArrayList;

import org.json.JSONObject;

public final class HttpResponseMediaListsEvent extends HttpResponseEvent {
    public ArrayList<JSONObject> mediaLists;

    public HttpResponseMediaListsEvent(int status, int statusCode, ArrayList<JSONObject> mediaLists) {
        init(status, statusCode);
        this.mediaLists = mediaLists;
    }
}
