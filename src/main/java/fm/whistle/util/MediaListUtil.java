/*
 * Stores named media lists in the media_list table, each row holding its URLs as a JSON object
 * {"list":[...]} in list_json plus a count. Reads go through getMediaList, which parses that JSON.
 * add, remove and save build a new list and write it back with saveMediaList, which also sets
 * count to the list's size. updateListCount later recomputes count as the number of entries whose
 * files exist. Helpers convert between file paths and the "/audio/file?url=" URI form, and between
 * JSON arrays and lists.
 */
package fm.whistle.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fm.whistle.dao.WhistleDatabase;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.media.MediaWrapper;

public final class MediaListUtil {
    public static ArrayList<String> getMediaList(String id) {
        ArrayList<String> mediaList = new ArrayList<String>();
        // Any failure, including no matching row (null JSON) or malformed JSON, lands in the empty
        // catch, so the caller gets the entries parsed so far, usually an empty list.
        try (Cursor cursor = WhistleDatabase.getInstance().getDb().rawQuery("SELECT * FROM media_list where id=?",  new String[]{id})) {
            String jsonString = null;
            cursor.moveToFirst();
            if(cursor.getCount()>0)
                jsonString = cursor.getString(cursor.getColumnIndex("list_json"));
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray list = jsonObject.getJSONArray("list");
            for(int i=0;i<list.length();i++){
                String urlString = list.optString(i);
                mediaList.add(urlString);
            }
        }
        catch (Exception e){
        }
        return mediaList;
    }

    /**
     * Rewrites list_json and count only for an existing row, since UPDATE creates nothing when the
     * id is absent; errors are swallowed and the result is true either way.
     */
    private static boolean saveMediaList(String id,ArrayList<String> mediaList) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Iterator<String> iter = mediaList.iterator();
        while(iter.hasNext()){
            String url = iter.next();
            jsonArray.put(url);
        }
        try {
            jsonObject.put("list", jsonArray);
            String jsonString=jsonObject.toString();
            WhistleDatabase.getInstance().getDb().execSQL("UPDATE media_list SET list_json = ?, count=? where id=?", new String[]{jsonString, String.valueOf(mediaList.size()), id});
        }
        catch (Exception e){
        }
        return true;
    }

    /**
     * Appends each new URL after the stored ones, skipping exact string matches. Because it checks
     * against the growing list, duplicates inside the input are added once; for example, stored
     * [a,b] with input [b,c,c] gives [a,b,c].
     */
    public static boolean add(String id,ArrayList<String> urlStringList) {
        ArrayList<String> mediaList = getMediaList(id);
        for (int i = 0; i < urlStringList.size(); i++){
            boolean found = false;
            for(int j=0;j<mediaList.size();j++){
                if(mediaList.get(j).equals(urlStringList.get(i))){
                    found = true;
                }
            }
            if(!found)
                mediaList.add(urlStringList.get(i));
        }
        saveMediaList(id, mediaList);
        return true;
    }

    /**
     * Keeps the stored order and drops every entry equal to any input URL, so repeated stored
     * copies all go; for example, stored [a,b,a,c] with input [a] gives [b,c].
     */
    public static boolean remove(String id,ArrayList<String> urlStringList) {
        ArrayList<String> mediaList = getMediaList(id);
        ArrayList<String> newMediaList = new ArrayList<String>();
        for(int i=0;i<mediaList.size();i++){
            boolean found = false;
            for(int j=0;j<urlStringList.size();j++){
                if(urlStringList.get(j).equals(mediaList.get(i))){
                    found=true;
                    break;
                }
            }
            if(!found){
                newMediaList.add(mediaList.get(i));
            }
        }
        saveMediaList(id, newMediaList);
        return true;
    }

    public static boolean save(String id,ArrayList<String> urlStringList) {
        saveMediaList(id, urlStringList);
        return true;
    }

    /**
     * Returns one {id,title,count} object per row, where count is the stored column rather than a
     * fresh tally. An error is logged, and the rows gathered before it are returned.
     */
    public static JSONArray getAllMediaLists() {
        JSONArray lists = new JSONArray();
        try (Cursor c = WhistleDatabase.getInstance().getDb().rawQuery("SELECT * FROM media_list",null)) {
            c.moveToFirst();
            for(int i=0;i<c.getCount();i++){
                JSONObject list = new JSONObject();
                list.put("id", c.getString(c.getColumnIndex("id")))
                        .put("title", c.getString(c.getColumnIndex("title")))
                        .put("count", c.getInt(c.getColumnIndex("count")))
                ;
                lists.put(list);
                c.moveToNext();
            }
        }
        catch(Exception e){
            Log.e("MediaListUtil", "error:" + e.toString());
        }
        return lists;
    }

    public static String mediaUriStringToPath(String uriString) {
        // Only the prefix's length is cut from the front before decoding; for example,
        // "/audio/file?url=%2Fsdcard%2Fa.mp3" becomes "/sdcard/a.mp3". Strings without the prefix
        // come back unchanged.
        String prefex = "/audio/file?url=", path = uriString;
        if(uriString.contains(prefex)){
            try {
                path = URLDecoder.decode(uriString.substring(prefex.length(),uriString.length()),"utf8");
            }catch (java.io.UnsupportedEncodingException ueE){
                ueE.printStackTrace();
            }
        }
        return path;
    }

    public static String mediaPathToUriString(String path) {
        String prefex = "/audio/file?url=", uriString = path;
        try {
            // Inverse of mediaUriStringToPath; for example, "/sdcard/a b.mp3" becomes
            // "/audio/file?url=%2Fsdcard%2Fa+b.mp3".
            uriString = prefex + URLEncoder.encode(path, "utf8");
        }catch (java.io.UnsupportedEncodingException ueE){
            ueE.printStackTrace();
        }
        return uriString;
    }

    /**
     * Elements that are not JSON objects are printed and skipped, so the result may be shorter
     * than the array.
     */
    public static ArrayList<JSONObject> jsonArrayToList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for(int i=0;i<array.length();i++) {
            try {
                list.add(array.getJSONObject(i));
            }
            catch (org.json.JSONException jsonE) {
                jsonE.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Uses an exact, case-sensitive string match against the stored entries.
     */
    public static boolean isInMediaList(String id,String urlString) {
        ArrayList<String> mediaList = getMediaList(id);
        return mediaList.contains(urlString);
    }

    public static ArrayList<String> getUriStringList(ArrayList<MediaWrapper> mediaList) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mediaList.size(); i++){
            list.add(mediaList.get(i).getLocation());
        }
        return list;
    }


    /**
     * Each stored entry is parsed as a URI and turned into a File, so entries must be absolute
     * file: URIs. An entry that is not throws, and the catch ends the pass for all remaining rows.
     */
    public static void updateListCount() {
        try (Cursor c = WhistleDatabase.getInstance().getDb().rawQuery("SELECT * FROM media_list",null)) {
            SQLiteDatabase db = WhistleDatabase.getInstance().getDb();
            c.moveToFirst();
            for(int i=0;i<c.getCount();i++){
                ArrayList<String> list = MediaListUtil.getMediaList(c.getString(c.getColumnIndex("id")));
                int count = 0;
                Iterator<String> iter = list.iterator();
                while(iter.hasNext()){
                    String path = iter.next();
                    File file = new File(new URI(path));
                    if(file.exists()) count++;
                }
                db.execSQL("UPDATE media_list SET count=? WHERE id=?",new String[]{String.valueOf(count), c.getString(c.getColumnIndex("id"))});
                c.moveToNext();
            }
        }
        catch(Exception e){
            Log.e("MediaListUtil", "updateListCount error:" + e.toString());
        }
    }
}
