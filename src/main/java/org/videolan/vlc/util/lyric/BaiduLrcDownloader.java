/*
 * Fetches lyrics for a title and artist from Baidu's ting API on a background thread and saves
 * them under /whistle/lyrics, unless LrcLoader already finds a local file. The thread searches,
 * picks one lyric link with parseLrcLink, downloads it, and writes it into a file created by
 * Utility.createFileIfAbsence. Results go to the Handler given to setHandler as a Message whose
 * what is 0 on success and 1 on failure, with data holding index, title and artist. Here index is
 * 0, while QQLrcDownloader sends 1, so one handler can tell which source answered.
 */
package org.videolan.vlc.util.lyric;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.Utility;

public final class BaiduLrcDownloader implements LrcDownloader
{
    /**
     * Read on the worker thread at the moment a result is reported. If it is null, the download
     * still runs but no message is sent.
     */
    private Handler mHandler;
    /**
     * Fixed at 0 and sent as "index" in every result message.
     */
    private int mIndex;
    
    public BaiduLrcDownloader() {
        this.mIndex = 0;
    }
    
    @Override
    public final void downloadByMusicInfo(final String title, final String artist) {
        // When the lyric file already exists, no thread starts and no message is sent.
        if (LrcLoader.getLrcFile(title, artist) != null) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    // Both parts are URL-encoded and joined by "$$" in the query. For example,
                    // title "A B" and artist "C" give query=A+B$$C.
                    String title_enc = URLEncoder.encode(title, "UTF-8");
                    String artist_enc = URLEncoder.encode(artist, "UTF-8");
                    
                    byte[] searchResponse = Utility.httpGet(String.format("http://%s%s", "tingapi.ting.baidu.com", 
                            String.format("/v1/restserver/ting?method=baidu.ting.search.lrcys&format=json&query=%s$$%s", title_enc, artist_enc)));
                    
                    // A null search response ends the thread without any message, so the handler
                    // hears nothing for that request.
                    if (searchResponse != null) {
                        Log.v("BaiduLrcDownloader", "json content:" + new String(searchResponse, "UTF-8"));
                        String lrc_link = BaiduLrcDownloader.parseLrcLink(new String(searchResponse, "UTF-8"), title);
                        if (lrc_link == null) {
                            Log.w("BaiduLrcDownloader", "Failed to get lrcid");
                            if (mHandler != null) {
                                Message msg = new Message();
                                Bundle extra = new Bundle();
                                extra.putInt("index", mIndex);
                                extra.putString("title", title);
                                extra.putString("artist", artist);
                                msg.what = 1;
                                msg.setData(extra);
                                mHandler.sendMessage(msg);
                                Log.v("BaiduLrcDownloader", "sending message:" + msg.what);
                            }
                        } else {
                            // A second GET fetches the lyric file itself from the link the search
                            // returned.
                            byte[] lrcTxt = Utility.httpGet(lrc_link);
                            if (lrcTxt == null) {
                                if (mHandler != null) {
                                    Message msg = new Message();
                                    Bundle extra = new Bundle();
                                    extra.putInt("index", mIndex);
                                    extra.putString("title", title);
                                    extra.putString("artist", artist);
                                    msg.what = 1;
                                    msg.setData(extra);
                                    mHandler.sendMessage(msg);
                                    Log.v("BaiduLrcDownloader", "sending message:" + msg.what);
                                }
                            } else {
                                // Create the lyric file under /whistle/lyrics
                                String lrc_name = Utility.getLrcNameByInfo(title, artist);
                                // A null file means it could not be created; that is reported as a
                                // failure with what 1.
                                File file = Utility.createFileIfAbsence("/whistle/lyrics", lrc_name);
                                if (file == null) {
                                    Log.e("BaiduLrcDownloader", "CreateFileError! /whistle/lyrics"
                                            + lrc_name);
                                    if (mHandler != null) {
                                        Message msg = new Message();
                                        Bundle extra = new Bundle();
                                        extra.putInt("index", mIndex);
                                        extra.putString("title", title);
                                        extra.putString("artist", artist);
                                        msg.what = 1;
                                        msg.setData(extra);
                                        mHandler.sendMessage(msg);
                                        Log.v("BaiduLrcDownloader", "sending message:" + msg.what);
                                    }
                                } else { // write /whistle/lyrics
                                    
                                    try (FileOutputStream fOut = new FileOutputStream(file)) {
                                        // The downloaded bytes are decoded and re-encoded with the
                                        // platform default charset before they are written.
                                        fOut.write(new String(lrcTxt).getBytes());
                                    }
                                    
                                    // The success message is sent only after try-with-resources
                                    // has closed the stream.
                                    if (mHandler != null) {
                                        Message msg = new Message();
                                        Bundle extra = new Bundle();
                                        extra.putInt("index", mIndex);
                                        extra.putString("title", title);
                                        extra.putString("artist", artist);
                                        msg.what = 0;
                                        msg.setData(extra);
                                        mHandler.sendMessage(msg);
                                        Log.v("BaiduLrcDownloader", "sending message:" + msg.what);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every exception in the thread ends here, whether from encoding, network or
                    // writing, and produces a what-1 message. The log text names FileOutputStream
                    // whatever the cause was.
                    Log.e("BaiduLrcDownloader", "FileOutputStream error, exception = " + e.toString());
                    if (mHandler != null) {
                        Message msg = new Message();
                        Bundle extra = new Bundle();
                        extra.putInt("index", mIndex);
                        extra.putString("title", title);
                        extra.putString("artist", artist);
                        msg.what = 1;
                        msg.setData(extra);
                        mHandler.sendMessage(msg);
                        Log.v("BaiduLrcDownloader", "sending message:" + msg.what);
                    }
                }
            }
        };
        Log.d("BaiduLrcDownloader", "Baidu download by music info:" + title);
        thread.start();
    }
    
    // Returns the last lrclink whose decoded file name matches the title, ignoring case
    private static String parseLrcLink(String jsonContent, final String title) {
        try {
            // The last path segment of each link is matched against the title. For example,
            // ".../My%20Song.lrc" loses ".lrc", decodes to "My Song", and matches the title "my
            // song". Every ".lrc" is removed, not only a trailing one.
            final JSONArray jsonArray = new JSONObject(jsonContent).getJSONArray("lrcys_list");
            // getJSONArray throws rather than returning null when "lrcys_list" is missing, so that
            // case, like malformed JSON, ends in the catch and returns null.
            if (jsonArray != null) {
                for (int n = jsonArray.length() - 1; n >= 0; n--) {
                    String link = jsonArray.getJSONObject(n).getString("lrclink");
                    int lastIndex = link.lastIndexOf("/");
                    if (lastIndex != -1 && URLDecoder.decode(link.substring(lastIndex + 1).replace(".lrc", ""), "UTF-8")
                            .toLowerCase().equals(title.toLowerCase())) {
                        return link;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    @Override
    public final void setHandler(final Handler handler) {
        // Takes effect for results reported after this call, including those from downloads
        // already started.
        this.mHandler = handler;
    }
}
