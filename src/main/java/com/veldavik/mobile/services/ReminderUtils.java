/*
 * Schedules and cancels exact wake-up alarms that fire ReminderReceiver shortly before each parked
 * session's exit time. All three methods read the parked sessions from Session and build the same
 * broadcast PendingIntent, with the entry id as its request code, so a cancel matches the alarm a
 * create made. Creating alarms and cancelling one entry run only while the
 * APPLICATION_REMINDERS_ENABLED flag is on; cancelling all runs only while it is off.
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.Stream;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderUtils {
	private static final String TAG = "Reminder Service";
	
	public static void createReminder(Activity act){
		
		PLog.i(TAG, "in reminder service");
		
		if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
			return;
		
 		PLog.i(TAG, "parker has enabled reminder service");
		
		ArrayList<PSession> psessions = Session.getParkedSessions();
		if(psessions == null || psessions.size() <= 0)
			return;
		
 		PLog.i(TAG, "parker has sessions");
		
		for (PSession session : psessions) {
			// Sessions whose reminders are not enabled ("1"), and fastpass sessions, get no alarm.
			if(!session.getEnableReminders().equals("1"))
				continue;
			
			if(session.getEntryExitType().equals("fastpass"))
				continue;
			
			PLog.i(TAG, "enabling reminder for entry id = " + session.getEntryId());
			
			Intent i = new Intent(act, ReminderReceiver.class);
			i.putExtra("entryid", session.getEntryId());
			
			Context ctx = act.getApplicationContext();
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			// Using the entry id as request code gives each session its own PendingIntent.
			// FLAG_UPDATE_CURRENT reuses it with new extras, so rescheduling a session replaces
			// its alarm rather than adding another.
			PendingIntent pi = PendingIntent.getBroadcast(act, session.getEntryId(), i,
	                PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // A failure for one session is caught inside the loop, so the remaining sessions are
	        // still scheduled.
	        try {
	        	Calendar localExittime =
                    ViewUtils.getLocalCalendarFromMysqlDateTime(session.getExittimeInUTC());
		    	
		    	Calendar currentTime = Calendar.getInstance();
		    	
		    	PLog.i(TAG, "current time = " + currentTime.getTime());
		    	PLog.i(TAG, "exittime = " + localExittime.getTime());
		    	
		    	// Operator settings override the default lead time; for example, 10 minutes gives
		    	// 10*60*1000 = 600000 ms. If reading them fails, the default is kept.
		    	int offsetTimeDueToSwitchInMilli = PRestService.Constants.REMINDER_TIME_IN_MILLISECONDS;
                try {
                    POperatorSettings os = session.getOperatorSettings();
                    if (os != null)
                    	offsetTimeDueToSwitchInMilli = os.getReminderTimeInMinutes()*60*1000;
                } catch (Exception ex) {
                    PLog.i(TAG, ex.getMessage());
		    	}

                // The alarm time is the exit time minus the lead time. An exit at 14:00 with a 10
                // minute lead fires at 13:50; if that moment has already passed, no alarm is set.
                long eatLong = localExittime.getTimeInMillis() - offsetTimeDueToSwitchInMilli;
                PLog.i(TAG, "diff = " + eatLong);

                if (eatLong > currentTime.getTimeInMillis()) {
		        	PLog.i(TAG, "creating an alarm for " + eatLong + " ms");
		        	// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		        	am.setExact(AlarmManager.RTC_WAKEUP, eatLong,  pi);
		        }
			} catch (Exception e){ e.printStackTrace(); }
		}
	}
	
	public static void cancelAllReminder(Activity act) {
		
		PLog.i(TAG, "in cancelall reminder service");
		
		// Returns while reminders are enabled, so this cancels alarms only after the flag has been
		// turned off.
		if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
			return;
		
		PLog.i(TAG, "parker has disabled reminder service");
		
		ArrayList<PSession> psessions = Session.getParkedSessions();
		if(psessions == null || psessions.size() <= 0)
			return;
		
		PLog.i(TAG, "parker has sessions");
		
		Stream.of(psessions)
            .filter(ps -> ps.getEnableReminders().equals("1"))
            .forEach(ps -> {
                PLog.i(TAG, "canceling reminder for entry id = " + ps.getEntryId());

                Intent i = new Intent(act, ReminderReceiver.class);
                i.putExtra("entryid", ps.getEntryId());

                Context ctx = act.getApplicationContext();

                AlarmManager am =
                    (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // Uses the same component and request code as createReminder, so it matches that
                // alarm; extras take no part in the match. FLAG_CANCEL_CURRENT also cancels the
                // PendingIntent itself.
                PendingIntent pi = PendingIntent.getBroadcast(act, ps.getEntryId(), i,
                    PendingIntent.FLAG_CANCEL_CURRENT);

                am.cancel(pi);

                PLog.i(TAG, "reminder cancelled for entry id = " + ps.getEntryId());
            });
    }
	
	public static void cancelReminder(Activity act, int entryid) {
		
		PLog.i(TAG, "in reminder service");
		
		if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
			return;
		
		PLog.i(TAG, "parker has enabled reminder service");
		
		ArrayList<PSession> psessions = Session.getParkedSessions();
		if(psessions == null || psessions.size() <= 0)
			return;
		
		PLog.i(TAG, "parker has sessions");
		
		Stream.of(psessions)
            .filter(ps -> ps.getEnableReminders().equals("1") && ps.getEntryId() == entryid)
            .forEach(ps-> {
                PLog.i(TAG, "canceling reminder for entry id = " + ps.getEntryId());

                Intent i = new Intent(act, ReminderReceiver.class);
                i.putExtra("entryid", ps.getEntryId());

                Context ctx = act.getApplicationContext();

                AlarmManager am =
                    (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = PendingIntent.getBroadcast(act, ps.getEntryId(), i,
                    PendingIntent.FLAG_CANCEL_CURRENT);

                am.cancel(pi);

                PLog.i(TAG, "reminder cancelled for entry id = " + ps.getEntryId());
            });
    }	
}
