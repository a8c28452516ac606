/*
 * Posts up to three ongoing, low-priority notifications, one for each favourite song the media
 * database resolves, titled with the song's title and artist. Every run first clears the app's
 * notifications and numbers the cards again from 0, so ids 0 to 2 are reused rather than piling
 * up. Favourites the database cannot resolve are skipped without using a slot.
 */
package org.videolan.vlc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import fm.whistle.util.MediaListUtil;

import java.util.ArrayList;

import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;

/**
 * Android TV home screen recommendations: the first favourite songs the library knows, each a
 * recommendation card that opens the app. BootupReceiver runs it on boot and then hourly.
 */
public class RecommendationsService extends IntentService {
    private static final String CHANNEL_ID = "recommendations";
    private static final int MAX_RECOMMENDATIONS = 3;

    public RecommendationsService() {
        super("RecommendationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating one that already exists is
        // allowed, so each run repeats the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Recommendations", NotificationManager.IMPORTANCE_LOW));
        // cancelAll removes every notification this app has posted, not just earlier
        // recommendations.
        manager.cancelAll();

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the cards are still posted but open nothing; FLAG_UPDATE_CURRENT
        // reuses the intent for request code 0 across runs.
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        ArrayList<String> favorites = MediaListUtil.getMediaList("favorite");
        int id = 0;
        for (String location : favorites) {
            // id counts only posted cards, so the limit is three shown cards, not three favourites
            // looked at; id++ below both names a card and counts it.
            if (id >= MAX_RECOMMENDATIONS)
                break;
            MediaWrapper media = MediaDatabase.getInstance().getMedia(Uri.parse(location));
            if (media == null)
                continue;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(media.getTitle())
                    .setContentText(media.getArtist())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            if (media.getArtworkURL() != null)
                builder.setLargeIcon(BitmapFactory.decodeFile(media.getArtworkURL()));
            if (open != null)
                builder.setContentIntent(open);
            manager.notify(id++, builder.build());
        }
    }
}
