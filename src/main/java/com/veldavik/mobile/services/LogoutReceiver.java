/*
 * Turns any received broadcast into one expiry reminder notification that opens the app's launcher
 * intent. When the screen is locked, it also opens LockScreenAlert. It always posts under
 * notification id 1, so each new reminder replaces the previous one.
 */
package com.veldavik.mobile.services;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.Strings;

public class LogoutReceiver extends BroadcastReceiver {
	
    public LogoutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) { 
		// The broadcast's intent and extras are not read; entry id 1 is passed for every event.
		generateReminderNotification(context, 1);
    }
	
	private void generateReminderNotification(Context context, int entryid) {
		generateNotification(context, entryid, Strings.get(R.string.reminder_title), 
            Strings.get(R.string.notification_expires));
	}
	
	private void generateNotification(Context context, 
        int entryid, String title, String description) {
		Intent intent = MobileApp.getLauncherIntent();
  
        // CLEAR_TOP brings an existing launcher activity forward and closes the activities above
        // it, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         
	    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	     
	    NotificationCompat.Builder builder = NotificationUtils.buildNotification(context, title, description, description, null, 
	        alarmSound, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, true);

	    // The id of the notification. 
	    //  -- Cancels the similar notification when it is produced. 
	    //  -- We only want one notification.
	    int id = 1; 
	     
	    NotificationManager notificationManager = (NotificationManager)
	        context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(id, builder.build());
	    
	    KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	    // inKeyguardRestrictedInputMode is true while the keyguard is showing and restricting
	    // input.
	    boolean locked = kgMgr.inKeyguardRestrictedInputMode();
	    
	    if (locked) {
		    Intent lsa = new Intent(context, LockScreenAlert.class);
			// NEW_TASK is required because the activity is started from a receiver's Context, not
			// from an Activity. The extra carries the notification id, 1.
			lsa.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
	    		| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	lsa.putExtra("parkerentryid", id);
		    context.startActivity(lsa);
	    }
	}
}
