/*
 * Checks how BootupReceiver handles boot. Without the leanback feature nothing is scheduled; with
 * it, an hourly alarm targets RecommendationsService. The service is then run directly with the
 * alarm's saved intent against a favourite list that holds one URI the media database knows and
 * one it does not. Only the known one yields a recommendation notification carrying its title and
 * artist.
 */
package org.videolan.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import fm.whistle.util.MediaListUtil;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;

@RunWith(RobolectricTestRunner.class)
public class BootupReceiverTest {

    @Test
    public void bootOnTvSchedulesRecommendationsOfFavourites() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric reports no leanback feature by default, so a boot on a non-TV device
        // schedules nothing.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // The alarm's PendingIntent keeps the intent it was built from, and that same intent is
        // used to run the service.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RecommendationsService.class.getName(), service.getComponent().getClassName());

        // one favourite the library knows, one it does not
        Uri known = Uri.parse("file:///sdcard/a.mp3");
        MediaDatabase.getInstance().addMedia(new MediaWrapper(known, 1000, "Alpha", "Ann", "First", "Pop", null, 1));
        MediaListUtil.save("favorite", new ArrayList<>(Arrays.asList("file:///sdcard/gone.mp3", known.toString())));
        // onHandleIntent is called directly, so the work runs synchronously on the test thread
        // before the notifications are read.
        Robolectric.buildIntentService(RecommendationsService.class, service).get().onHandleIntent(service);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification card = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Notification.CATEGORY_RECOMMENDATION, card.category);
        assertEquals("Alpha", shadowOf(card).getContentTitle().toString());
        assertEquals("Ann", shadowOf(card).getContentText().toString());
        // whistle.db is shared by the tests in this JVM, so the favourite list is emptied again.
        MediaListUtil.save("favorite", new ArrayList<String>());
    }
}
