/*
 * Handles the alarm set for each parking session: it reads the session's entry id and builds an
 * expiry reminder that opens the app. The reminder uses the operator's own sound if one is
 * configured. It then opens LockScreenAlert for that entry.
 */
package com.veldavik.mobile.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

public class ReminderReceiver extends BroadcastReceiver {

    public ReminderReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) { 
	    PLog.i("ReminderReceiver", "broadcast received!!");
        // Missing extras fall back to an empty bundle, so entryid becomes 0 instead of causing a
        // NullPointerException.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();	
	    int entryid = extras.getInt("entryid", 0);
	    generateReminderNotification(context, entryid);
    }
	
	private void generateReminderNotification(Context context, int entryid) {
		generateNotification(context, entryid, Strings.get(R.string.reminder_title), 
            Strings.get(R.string.notification_expires));
	}
	
	private void generateNotification(Context context, 
            int entryid, String title, String description){
		Intent intent = MobileApp.getLauncherIntent();
  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("parkerentryid", entryid);
		 
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri alarmSound = Whitelabel.getSessionExpiringSoundResource() != 0 ?
            Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() +
                "/" + Whitelabel.getSessionExpiringSoundResource()) : defaultSound;

		NotificationUtils.buildNotification(context, title, description, description, null, 
		    alarmSound, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, true);
		// Unlike LogoutReceiver, this opens the activity whether or not the screen is locked, and
		// passes the real entry id.
		Intent lsa = new Intent(context, LockScreenAlert.class);
        lsa.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		lsa.putExtra("parkerentryid", entryid);
		context.startActivity(lsa);
	}

}
