/*
 * Builds a notification from the caller's title, text, style, sound and tap Intent, posts it
 * immediately, and returns the builder. On Android O and later it first registers a
 * high-importance channel whose ID must match the one given to the builder; older versions rely on
 * the builder's priority and vibration. Any exception is logged and the builder is still returned,
 * possibly only partly configured and not posted.
 */
package com.veldavik.mobile.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.R;

public class NotificationUtils {
    public static NotificationCompat.Builder buildNotification(Context context, String title, String text, String ticker, NotificationCompat.Style style, Uri sound, int pendingIntentRequestCode,
                                                        Intent pendingIntentIntent, int pendingIntentFlags, boolean autoCancel) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notification_channel_01");
        try {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "notification_channel_01";
                String description = "Alert & Alarm Notification Channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(channelId, "notification_channel", importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                // The pattern alternates off and on durations: no initial delay, then four 300 ms
                // buzzes, each followed by a 1000 ms pause.
                notificationChannel.setVibrationPattern(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder.setContentTitle(title);
            builder.setContentText(text);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }

            // Only the exact empty string skips the ticker; a null ticker is still passed to
            // setTicker.
            if (!"".equals(ticker))
                builder.setTicker(ticker);

            if (style != null)
                builder.setStyle(style);

            builder.setVibrate(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            // Sound plays only if a Uri is given and the user's REMINDER_SOUND setting is on.
            if (sound != null && AppData.getBoolean("REMINDER_SOUND")) {
                builder.setSound(sound);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentRequestCode, pendingIntentIntent, pendingIntentFlags);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(autoCancel);

            // The ID is always 1, so each call replaces the notification posted by the previous
            // call.
            notificationManager.notify(1, builder.build());
        } catch (Exception ex) {
            PLog.e("NotificationUtils", "Exception in generating builder");
        }
        return builder;
    }
}
