/*
 * Shows one ongoing media-control notification for the current video and removes it again.
 * showNotification loads the video's thumbnail on a new thread and falls back to the launcher icon
 * if that load fails. From Jelly Bean on it builds a custom RemoteViews layout; on older versions
 * it builds a standard notification with action buttons. Both paths send the same four broadcasts
 * (previous, next, play/pause, close) and open LannoTraActivity when the body is tapped. Every
 * post uses the shared static id, so each one replaces the last, and cancelNotification removes
 * it.
 */
package com.lannotra.sisoft.utils.ytube;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.lannotra.sisoft.LannoTraActivity;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.image.ThumbnailLoader;

/**
 * Lint's API-level check is turned off for the whole class; the Jelly Bean-only field it uses is
 * written only behind SDK_INT checks.
 */
@SuppressLint("NewApi")
public class PlaybackNotifier {

    /**
     * Static and shared by every instance and both builders, so a new post overwrites the single
     * existing notification instead of adding a second one.
     */
    private static int notificationId = 1;
    /**
     * Becomes true as soon as showNotification is called, which is before the background thread
     * has actually posted anything.
     */
    public static boolean notificationActive = false;

    private Context context;
    private NotificationManager notificationManager;
    private Bitmap thumbnail;

    public PlaybackNotifier(Context context) {
        // The application context is kept because the notifier holds it for as long as it lives.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launcher icon is the default thumbnail, shown when a notification's own fails to load.
        thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }

    /**
     * Returns at once, and the notification appears only when the thumbnail load finishes.
     * Overlapping calls post in the order their loads finish, and the last to finish wins the
     * shared id.
     */
    public void showNotification(final VideoObject video, final boolean playWhenReady) {
        notificationActive = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each call keeps its own bitmap, so overlapping calls cannot swap thumbnails.
                Bitmap thumbnail = ThumbnailLoader.loadBitmap(video.getThumbnailUrl());
                if (thumbnail == null) {
                    thumbnail = PlaybackNotifier.this.thumbnail;
                }
                // The custom layout needs bigContentView to show expanded, so only Jelly Bean and
                // later use it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    showExpandedNotification(video, thumbnail, playWhenReady);
                } else {
                    showCompatNotification(video, thumbnail, playWhenReady);
                }
            }
        }).start();
    }

    public void showExpandedNotification(VideoObject video, Bitmap thumbnail, boolean playWhenReady) {
        final Intent notifyIntent = new Intent(context, LannoTraActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 100 with FLAG_UPDATE_CURRENT means repeated posts reuse the same
        // PendingIntent rather than creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
        // The button shows the action a tap would take: pause while playing (playWhenReady true),
        // play otherwise.
        remoteViews.setImageViewResource(R.id.btnPlay, playWhenReady ? R.drawable.selector_controller_pause : R.drawable.selector_controller_play);
        remoteViews.setImageViewBitmap(R.id.imageView1, thumbnail);
        // Html.fromHtml turns markup or entities in the title into styled text for the TextView.
        remoteViews.setTextViewText(R.id.tvTitle, Html.fromHtml(video.getTitle()));

        //Registry Action button intent
        PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 1, new Intent("action.fixbug.play.back.video"), PendingIntent.FLAG_UPDATE_CURRENT);
        // Each button gets its own request code and action, so the four PendingIntents stay
        // separate. FLAG_UPDATE_CURRENT reuses an existing one for the same code and action.
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 2, new Intent("action.fixbug.play.next.video"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, 3, new Intent("action.fixbug.notification.play.pause"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 4, new Intent("action.fixbug.notification.close"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPrevious, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.btnNext, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.btnPlay, pendingIntentPlay);
        remoteViews.setOnClickPendingIntent(R.id.btnClose, pendingIntentClose);
        //End action

        nBuilder.setContent(remoteViews);

        Notification notification = nBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The same RemoteViews serve as both the collapsed and the expanded view. This guard
            // repeats the caller's check because this method is public and can be called directly.
            notification.bigContentView = remoteViews;
        }
        // An ongoing notification cannot be swiped away, and setAutoCancel(false) keeps it after a
        // tap, so only cancelNotification removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

    public void showCompatNotification(VideoObject video, Bitmap thumbnail, boolean playWhenReady) {
        // This path sets the title as plain text, without the Html.fromHtml step used in the
        // custom layout.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(video.getTitle())
                .setLargeIcon(thumbnail)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        final Intent notifyIntent = new Intent(context, LannoTraActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The same rule as the custom layout: pause while playing, play otherwise.
        int pauseIcon = playWhenReady ? R.drawable.selector_controller_pause : R.drawable.selector_controller_play;
        PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 1, new Intent("action.fixbug.play.back.video"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 2, new Intent("action.fixbug.play.next.video"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, 3, new Intent("action.fixbug.notification.play.pause"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 4, new Intent("action.fixbug.notification.close"), PendingIntent.FLAG_UPDATE_CURRENT);

        // Buttons appear in the order they are added: previous, play/pause, next, close. Their
        // empty labels leave only the icons.
        nBuilder.addAction(R.drawable.selector_controller_previous_chapter, "", pendingIntentPrevious);
        nBuilder.addAction(pauseIcon, "", pendingIntentPlay);
        nBuilder.addAction(R.drawable.selector_controller_next_chapter, "", pendingIntentNext);
        nBuilder.addAction(R.drawable.abc_ic_clear_mtrl_alpha, "", pendingIntentClose);
        nBuilder.setContentIntent(pendingIntent);
        
        Notification notification = nBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Removes whichever notification was last posted, since every post uses the same id.
     */
    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }
}
