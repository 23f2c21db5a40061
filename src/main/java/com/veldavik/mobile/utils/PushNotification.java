/*
 * Turns a push payload bundle into a user-facing message. If the app is paused or has no activity
 * context, it posts a system notification that opens the intent from createNotificationIntent;
 * otherwise it shows an alert dialog over the current activity. Subclasses can override
 * createNotificationIntent and getClickListener to change where the notification leads and what
 * the OK button does.
 */
package com.veldavik.mobile.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;

public class PushNotification {
    private final String title;
    private final String message;

    /**
     * Because the id is fixed, each new notification from this class replaces the one shown
     * before.
     */
    private static final int NOTIFICATION_ID = 1;
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A bundle missing either key is rejected with IllegalArgumentException, so callers can tell
     * these payloads from others.
     */
    public PushNotification(Bundle bundle) throws IllegalArgumentException {
        this.title = bundle.getString("ppnotification_title");
        this.message = bundle.getString("ppnotification");

        if (this.title == null || this.message == null) {
            throw new IllegalArgumentException();
        }
    }

    private void presentNotification() {
        // The dialog is built on the main looper, so it runs on the UI thread whichever thread
        // called sendNotification.
        mainHandler.post(() -> {
            final Context notificationContext = MobileApp.getActivityContext();
            new AlertDialog.Builder(notificationContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(Strings.get(R.string.ok), getClickListener())
                    .show();
        });
    }

    protected Intent createNotificationIntent(Context context) {
        final Intent notificationIntent = new Intent();
        notificationIntent.setClass(context, SessionActivity.class);

        return notificationIntent;
    }

    protected DialogInterface.OnClickListener getClickListener() {
        // A null listener lets the OK button simply dismiss the dialog.
        return null;
    }

    public void sendNotification() {
        if (MobileApp.isApplicationPaused() || MobileApp.getActivityContext() == null) {
            // When there is no activity, the application context is used to build the
            // notification.
            final Context notificationContext = (MobileApp.getActivityContext() != null ? MobileApp.getActivityContext() : MobileApp.getCustomAppContext());

            final Intent notificationIntent = this.createNotificationIntent(notificationContext);
            // If an override returns null, the launcher intent is used instead.
            final Intent finalNotificationIntent = (notificationIntent == null ? MobileApp.getLauncherIntent() : notificationIntent);
            // With CLEAR_TOP, opening the target activity closes any activities above an existing
            // instance of it.
            finalNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final NotificationManager notificationManager = (NotificationManager) notificationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(this.message);
            final NotificationCompat.Builder builder =
                    NotificationUtils.buildNotification(
                            notificationContext, // Context
                            title, // Title
                            message, // Message
                            "",
                            bigTextStyle,
                            null,
                            0,
                            finalNotificationIntent, // Pending intent
                            PendingIntent.FLAG_UPDATE_CURRENT, // Pending intent flags
                            true);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            this.presentNotification();
        }
    }

    public String getTitle() {
        return this.title;
    }
    public String getMessage() {
        return this.message;
    }
}
