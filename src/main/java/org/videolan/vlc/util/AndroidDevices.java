package org.videolan.vlc.util;

import android.content.pm.PackageManager;
import android.os.Environment;

import fm.whistle.WhistleApplication;

public class AndroidDevices {

    /**
     * True when external storage is mounted and readable.
     */
    public static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True on Android TV, which has the leanback feature.
     */
    public static boolean isAndroidTv() {
        PackageManager pm = WhistleApplication.getAppContext().getPackageManager();
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
