/*
 * Schedules the recommendations service once the device has booted, and only on Android TV. For a
 * matching broadcast it sets an inexact, repeating, device-waking alarm that starts
 * RecommendationsService through a PendingIntent.
 */
package org.videolan.vlc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fm.whistle.WhistleApplication;

import org.videolan.vlc.util.AndroidDevices;

public class BootupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Schedule the recommendations service on boot (Android TV only)
        if (AndroidDevices.isAndroidTv() &&
                intent.getAction().endsWith(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("BootupReceiver","ACTION_BOOT_COMPLETED ");
            AlarmManager alarmManager = (AlarmManager) WhistleApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // The 5000 is in milliseconds on the time-since-boot clock, so the first run is about
            // five seconds after boot; after that it repeats roughly hourly, and the system may
            // batch the timing.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    5000,
                    AlarmManager.INTERVAL_HOUR,
                    PendingIntent.getService(
                            context,
                            0,
                            new Intent(context, RecommendationsService.class),
                            0));
        }

    }
}
