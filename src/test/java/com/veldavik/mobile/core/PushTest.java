/*
 * Checks the push message path end to end against the Host's fake server. Signing in registers the
 * device token with the server, which stores it on the parker. Messages are then handed to
 * GcmListenerService.deliver with that token and a bundle carrying the ppnotification_title and
 * ppnotification keys. While an activity is resumed a message becomes an alert dialog; once the
 * activity is paused, a notification is posted instead. A refused registration leaves
 * REGISTERED_FOR_PUSH false, and a bundle without those keys shows nothing.
 */
package com.veldavik.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final Host host = new Host();

    /**
     * Searches the fake server's parkers by their parkerid string and returns the stored object
     * itself, so the test sees changes made to it. The test fails when no parker matches.
     */
    private JSONObject parker(String id) throws Exception {
        JSONArray parkers = host.server.list("parkers");
        for (int i = 0; i < parkers.length(); i++) {
            if (id.equals(parkers.getJSONObject(i).optString("parkerid"))) {
                return parkers.getJSONObject(i);
            }
        }
        throw new AssertionError("no parker " + id);
    }

    /**
     * Builds a payload with the title key and the body key that the app displays. The second test
     * shows that a bundle with other keys shows nothing.
     */
    private static Bundle message(String title, String text) {
        Bundle data = new Bundle();
        data.putString("ppnotification_title", title);
        data.putString("ppnotification", text);
        return data;
    }

    @Test
    public void deviceRegisteredAtLoginGetsPushesAsDialogOrNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        host.launchSignedIn();
        assertTrue(AppData.getBoolean("REGISTERED_FOR_PUSH"));
        // The registration the app sent is stored on parker 1001 under push. Its registrationid is
        // the token that addresses the messages below.
        JSONObject registration = parker("1001").getJSONObject("push");
        assertEquals("android", registration.getString("devicetype"));
        String token = registration.getString("registrationid");

        // In the foreground the message is a dialog on the current screen.
        assertTrue(GcmListenerService.deliver(app, token, message("Time is almost up", "Zone 101 ends in 10 minutes.")));
        host.settle();
        // The latest alert dialog is the one the message opened, and it shows the message's title
        // and text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Time is almost up", shadowOf(dialog).getTitle().toString());
        assertEquals("Zone 101 ends in 10 minutes.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // In the background it is a notification that opens the session screen.
        new Instrumentation().callActivityOnPause(host.current);
        assertTrue(GcmListenerService.deliver(app, token, message("Parking ended", "Zone 101 has ended.")));
        host.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the message title, and its content intent targets
        // SessionActivity.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Parking ended", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SessionActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The latest alert dialog is still the dismissed one from the foreground message, so the
        // background message opened no dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedRegistrationIsNotRememberedAndForeignMessagesAreIgnored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        host.launch();
        // Without a signed-in parker the server refuses the token.
        ServiceUtils.registerDevice(() -> { });
        host.settle();
        assertFalse(AppData.getBoolean("REGISTERED_FOR_PUSH"));

        // A message without the app's title and text shows nothing.
        String token = InstanceID.getInstance(app).getToken(Whitelabel.getCloudMessagingSenderId(), "GCM");
        Bundle other = new Bundle();
        other.putString("message", "sync");
        // Delivery is asserted to succeed, so the absence of any alert dialog afterwards comes
        // from the app ignoring the bundle, not from a failed delivery.
        assertTrue(GcmListenerService.deliver(app, token, other));
        host.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
