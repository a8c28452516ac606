/*
 * Static helpers for dp-to-pixel and angle conversion, a pinyin sort key, a blocking HTTP
 * download, and files under external storage. getLocalFile caches the storage root path and mount
 * state on its first call. createFileIfAbsence calls getLocalFile first, which fills that cache
 * before it builds paths from rootStoragePath.
 */
package org.videolan.vlc;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class Utility
{
    /**
     * An empty string means the cache is not filled yet; both values are read together once and
     * then reused.
     */
    private static String rootStoragePath = "";
    private static String rootStorageState = "";

    /**
     * Adding 0.5 before the int cast rounds to nearest: 10 dp at density 1.5 gives 15.5 then 15,
     * and 11 dp gives 17.0 then 17. With no context the dp value is returned unscaled.
     */
    public static int dp2px(Context context, float dpValue) {
        if (context == null)
            return (int)dpValue;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Gives the first reading of the first character, uppercased, when pinyin4j knows that
     * character. Otherwise it gives the whole text uppercased, with '#' in front when the first
     * character is not A–Z: "abc" gives "ABC", "3d" gives "#3D". Empty input returns an empty
     * string, and null throws.
     */
    public static String convertChineseToPinYin(String text)
    {
        String result = "";
        String firstPinyin = null;

        if(text.isEmpty())
            return "";
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(text.charAt(0));
        if(pinyin == null) {
            text = text.toUpperCase();
            char firstChar = text.charAt(0);
            if(firstChar < 'A' || firstChar > 'Z')
            {
                text = "#" + text;
            }
            result = text;
        }
        else
        {
            firstPinyin = pinyin[0];
            result = firstPinyin.toUpperCase();
        }
        return result;
    }
    /**
     * 180 degrees gives PI, and Rad2Deg reverses it.
     */
    public static double Deg2Rad(float value)
    {
        return value * Math.PI / 180.0;
    }
    public static double Rad2Deg(double value)
    {
        return value / Math.PI * 180.0;
    }
    /**
     * Blocking GET that reads the whole body into memory through a 2 KB buffer. It returns null on
     * a non-200 status or on any exception, and finally disconnects in every case. On Android it
     * cannot run on the main thread.
     */
    public static byte[] httpGet(String link)
    {
        ByteArrayOutputStream baos;

        byte[] cover_buffer = new byte[2048];
        int res = 0;
        HttpURLConnection conn = null;

        try
        {
            baos = null;


            Log.d("Utility", "download: " + link);
            conn = (HttpURLConnection)new URL(link).openConnection();
            // Only connecting is limited to 5 seconds; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.d("Utility", "HTTP Code:" + conn.getResponseCode());
                return null;
            }

            InputStream is = conn.getInputStream();
            baos = new ByteArrayOutputStream();

            // read returns -1 at end of stream, which ends the loop.
            while ((res = is.read(cover_buffer)) >= 0){
                baos.write(cover_buffer, 0, res);
            }

            is.close();
            baos.close();

            return baos.toByteArray();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }finally {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return null;
    }
    /**
     * localPath is appended straight onto the storage root, so it needs a leading separator, for
     * example "/lyrics/a.lrc". Returns null when storage was not mounted on the first call or the
     * file does not exist.
     */
    public static File getLocalFile(String localPath)
    {
        File file;
        String loadFileUri;
        if(rootStoragePath.isEmpty()) {
            rootStoragePath = Environment.getExternalStorageDirectory().getPath();
            rootStorageState = Environment.getExternalStorageState();
        }
        if(!Environment.MEDIA_MOUNTED.equals(rootStorageState))
            return null;

        loadFileUri = rootStoragePath + localPath;
        Log.d("Utility", "load file:" + loadFileUri);
        file = new File(loadFileUri);
        if(file.exists())
        {
            Log.d("Utility", "load file exists");
            return file;
        }
        else
        {
            Log.d("Utility", "load file does not exist");
            return null;
        }
    }
    /**
     * An empty or unknown artist with title "Song" gives "Song.lrc"; artist "Band" gives
     * "Song$$Band$$$$.lrc". Only % is special to format, so the $ signs stay literal.
     */
    public static String getLrcNameByInfo(String title, String artist)
    {
        return (artist.isEmpty() || artist.equals(MediaStore.UNKNOWN_STRING)) ?
                String.format("%s.lrc", title) :
                String.format("%s$$%s$$$$.lrc", title, artist);
    }
    /**
     * Returns the existing file. If getLocalFile gives null, it makes rootDir under the storage
     * root and creates an empty fileName there. Returns null when createNewFile reports false or
     * throws.
     */
    public static File createFileIfAbsence(String rootDir, String fileName)
    {
        File newFile = getLocalFile(rootDir + "/" + fileName);
        Log.d("Utility", "createFileIfAbsence: " + rootDir + "/" + fileName);
        if(newFile == null)
        {
            File dirFile = new File(rootStoragePath + rootDir);
            // mkdirs does nothing when the directory already exists.
            dirFile.mkdirs();

            try {
                newFile = new File(rootStoragePath + rootDir, fileName);
                if (!newFile.createNewFile())
                    newFile = null;
            }catch(IOException e)
            {
                Log.d("createFileIfAbsence", e.toString());
                newFile = null;
            }
        }
        return newFile;
    }
}
