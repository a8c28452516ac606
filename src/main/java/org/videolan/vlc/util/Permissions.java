package org.videolan.vlc.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions {
    public static final int PERMISSION_STORAGE_TAG = 255;

    /**
     * Asks for the storage read permission when it is missing. With exit, an activity whose user
     * has already refused it is finished instead of asked again.
     */
    public static void checkReadStoragePermission(Activity activity, boolean exit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canReadStorage(activity))
            return;
        if (exit && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            activity.finish();
            return;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_TAG);
    }

    private static boolean canReadStorage(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
