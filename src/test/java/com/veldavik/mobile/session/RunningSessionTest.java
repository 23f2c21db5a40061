/*
 * Covers what happens once a session is running: extending, stopping, renewing, reminders, and
 * starts that are refused. Most tests park for an hour through SessionFlow and then compare the
 * screen, the backend sessions and the alarm and notification shadows. Time is moved by rewriting
 * a session's stored times rather than by advancing a clock; shift moves a stored time two hours
 * back in the zone in which it is written. alarms and notifications read the Robolectric shadows
 * of the system services.
 */
package com.veldavik.mobile.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.services.LockScreenAlert;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The running session: extend, stop, renew, reminders and a refused start. */
@RunWith(RobolectricTestRunner.class)
public class RunningSessionTest {
    @Rule
    public final Host host = new Host();
    private final SessionFlow flow = new SessionFlow(host);

    @Test
    public void extendingQuotesTheAddedTimeAndMovesTheExitLater() throws Exception {
        flow.parkOneHour();
        // Kept to compare after the extension; the times use the fixed-width "yyyy-MM-dd HH:mm:ss"
        // form, so comparing the strings orders them in time.
        String exit = flow.sessions().getJSONObject(0).getString("exittime");
        assertEquals(DurationShortcutActivity.class, flow.tap("Extend").getClass());
        flow.tap("1 hour");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Added time 1 hour"));
        assertTrue(flow.dialogTexts().contains("Total $3.00"));

        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());
        JSONObject session = flow.sessions().getJSONObject(0);
        // One hour plus the one-hour extension gives 3600 + 3600 = 7200 seconds.
        assertEquals(7200, session.getInt("parkingdurationinsecs"));
        assertTrue(session.getString("exittime").compareTo(exit) > 0);
        // Fees add up the same way: 300 + 300 cents is 600, shown as $6.00.
        assertEquals("600", session.getString("currentfeeincents"));
        assertTrue(flow.texts().contains("$6.00"));
        assertTrue(flow.minutesLeft() >= 115 && flow.minutesLeft() <= 120);
    }

    @Test
    public void stoppingEndsTheSessionWithItsReceiptAndCancelsTheReminder() throws Exception {
        flow.parkOneHour();
        // Starting the session schedules exactly one reminder alarm.
        assertEquals(1, alarms().size());
        flow.tap("Stop");
        // The first Ok dismisses the stop prompt; the receipt dialog follows.
        flow.answer("Ok");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Total charged $3.00"));

        assertEquals(ZoneActivity.class, flow.answer("Ok").getClass());
        assertEquals("1", flow.sessions().getJSONObject(0).getString("stopped"));
        // Stopping removes the reminder alarm.
        assertEquals(0, alarms().size());
    }

    @Test
    public void aFinishedSessionIsRenewedAsANewOne() throws Exception {
        flow.parkOneHour();
        // Two hours later: the session ended an hour ago.
        JSONObject old = flow.sessions().getJSONObject(0);
        // Both the local and the UTC copy of each time move two hours back, each parsed in its own
        // zone, so the one-hour session now ended an hour ago.
        for (String key : new String[] {"entrytime", "exittime"}) {
            old.put(key, shift(old.getString(key), TimeZone.getDefault()));
            old.put(key + "_utc", shift(old.getString(key + "_utc"), TimeZone.getTimeZone("GMT")));
        }
        // Signing in again with a session that has ended still opens the session screen, which
        // offers Renew.
        assertEquals(SessionActivity.class, host.launchSignedIn().getClass());

        assertEquals(DurationActivity.class, flow.tap("Renew").getClass());
        flow.tap("Next");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Duration 1 hour"));
        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());

        // Renewing leaves the old session stopped and adds a new one for the same space.
        assertEquals(2, flow.sessions().length());
        assertEquals("1", flow.sessions().getJSONObject(0).getString("stopped"));
        JSONObject renewed = flow.sessions().getJSONObject(1);
        assertEquals("5", renewed.getString("spacenumber"));
        assertEquals(3600, renewed.getInt("parkingdurationinsecs"));
        assertTrue(flow.minutesLeft() >= 55 && flow.minutesLeft() <= 60);
    }

    @Test
    public void aReminderRingsBeforeExpiryWithTheLockScreenAlert() throws Exception {
        flow.parkOneHour();
        JSONObject session = flow.sessions().getJSONObject(0);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // The operator reminds 10 minutes before the exit time.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        long exit = utc.parse(session.getString("exittime_utc")).getTime();
        // The alarm fires 10 × 60 × 1000 = 600000 ms before the exit time read as GMT.
        assertEquals(exit - 10 * 60 * 1000, alarms.get(0).triggerAtTime);

        PendingIntent reminder = alarms.get(0).operation;
        reminder.send();
        assertEquals(LockScreenAlert.class, host.settle().getClass());
        // The reminder carries the session's entry id as the parkerentryid extra of the alert's
        // intent.
        assertEquals(session.getInt("entryid"), host.current.getIntent().getIntExtra("parkerentryid", 0));
        Notification shown = notifications().get(0);
        assertEquals(Strings.get(R.string.reminder_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.sound);

        // Without the reminder sound setting the notification is silent.
        AppData.setBoolean("REMINDER_SOUND", false);
        // Sending the same reminder again, now with the sound setting off, posts a notification
        // without sound.
        reminder.send();
        host.settle();
        assertNull(notifications().get(0).sound);
    }

    @Test
    public void aDeclinedCardSendsTheParkerToAddACard() throws Exception {
        // Marks the parker's first card as declined in the backend data before the purchase.
        flow.parker().getJSONObject("paymentmethods").getJSONArray("cards").getJSONObject(0).put("declined", "1");
        flow.toShortcuts();
        flow.tap("1 hour");
        flow.answer("Yes");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Your card was declined."));

        assertEquals(CardUpdateActivity.class, flow.answer("Ok").getClass());
        assertTrue(host.current.getIntent().getBooleanExtra("declinedCardTransaction", false));
        // A declined payment creates no session.
        assertEquals(0, flow.sessions().length());
    }

    @Test
    public void theLongestStayCantBeExtendedAndASecondSessionForThePlateIsAskedAbout() throws Exception {
        // Zone 1001 parks by vehicle, at most 4 hours.
        host.launchSignedIn();
        flow.type(R.id.zoneTextBox, "1001");
        flow.tap("Next");
        flow.tapStartingWith("Civic");
        // The shortcut whose label begins with "Until " buys the zone's longest stay: 14400
        // seconds, 4 hours.
        flow.tapStartingWith("Until ");
        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());
        assertEquals(14400, flow.sessions().getJSONObject(0).getInt("parkingdurationinsecs"));

        // At the longest stay, Extend stays on the session screen and shows the max-time error
        // instead.
        assertEquals(SessionActivity.class, flow.tap("Extend").getClass());
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains(Strings.get(R.string.sw_extend_parking_max_time_error_message)));
        flow.answer("Ok");

        host.start(new Intent(host.current, ZoneActivity.class));
        flow.type(R.id.zoneTextBox, "1001");
        flow.tap("Next");
        flow.tapStartingWith("Civic");
        // Choosing the same vehicle in the same zone again triggers the duplicate-session
        // question; answering Yes goes on to the shortcuts.
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains(Strings.get(R.string.spw_duplicate_session_lpn_message)));
        assertEquals(DurationShortcutActivity.class, flow.answer("Yes").getClass());
    }

    @Test
    public void aSessionJustStartedCanBeCancelledFromTheHistoryWithinTheZonesGraceTime() throws Exception {
        // Zone 1002 gives five minutes of grace.
        flow.parkOneHour();
        host.start(new Intent(host.current, ParkerHistoryActivity.class));
        // The first row of the history list is the session just started.
        View row = ((ViewGroup) host.current.findViewById(R.id.parker_history_list)).getChildAt(0);
        row.performClick();
        host.settle();
        // The cancel control is shown inside the row once the row has been tapped.
        View cancel = row.findViewById(R.id.cancel_session);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        host.settle();
        // Two Ok answers: the cancel confirmation and then the result dialog that leads to
        // ZoneActivity.
        flow.answer(Strings.get(R.string.ok));
        assertEquals(ZoneActivity.class, flow.answer(Strings.get(R.string.ok)).getClass());
        assertEquals("1", flow.sessions().getJSONObject(0).getString("stopped"));
    }

    /**
     * Alarms currently scheduled in the shadow AlarmManager.
     */
    private List<ScheduledAlarm> alarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(manager).getScheduledAlarms();
    }

    /**
     * Notifications currently posted in the shadow NotificationManager.
     */
    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The time two hours earlier, in the zone it is written in. */
    private static String shift(String time, TimeZone zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        // Parsing and formatting in the same zone subtracts exactly 7,200,000 ms and keeps the
        // format; for example "2020-01-01 12:00:00" becomes "2020-01-01 10:00:00".
        return format.format(new java.util.Date(format.parse(time).getTime() - 2 * 3600 * 1000));
    }
}
