/*
 * Carries a target list id and URI strings; the media list fragment appends these to its items and
 * saves them under that id.
 */
package fm.whistle.event;

import java.util.ArrayList;

public final class MediaListAddEvent {
    public String id;
    public ArrayList<String> list;

    public MediaListAddEvent(String id, ArrayList<String> list) {
        this.id = id;
        this.list = list;
    }

}
