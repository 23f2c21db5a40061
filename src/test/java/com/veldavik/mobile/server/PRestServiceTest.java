/*
 * Exercises PRestService.getServerTime against the backend that the Host rule runs, recording
 * which callback fires, with what, and on which thread. setUp puts the service in server mode
 * before every test. askServerTime issues the request and then settles the host, so any callback
 * has run before a test asserts. The cases cover a good reply, a 500 status, a body that is not
 * JSON, and a device with no active network.
 */
package com.veldavik.mobile.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.utils.AppData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import backend.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PRestServiceTest {
    @Rule
    public final Host host = new Host();
    /**
     * Arguments passed to the success callback, in arrival order.
     */
    private final List<Object> successes = new ArrayList<>();
    /**
     * Arguments passed to the failure callback; a null argument is stored as the string "null" so
     * a test can tell it apart from a JSON reply.
     */
    private final List<Object> failures = new ArrayList<>();
    /**
     * Thread that ran the success callback, kept so a test can compare it with the main looper's
     * thread.
     */
    private Thread callbackThread;

    @Before
    public void setUp() throws Exception {
        PRestService.setServerMode();
    }

    private void askServerTime() throws Exception {
        PRestService.getServerTime(json -> {
            callbackThread = Thread.currentThread();
            successes.add(json);
        }, json -> failures.add(json == null ? "null" : json));
        // Runs pending work so the callbacks have fired before the caller looks at the lists.
        host.settle();
    }

    @Test
    public void serverTimeReachesTheReplacementAndAnswersOnTheMainThread() throws Exception {
        askServerTime();

        assertEquals(1, successes.size());
        JSONObject json = (JSONObject) successes.get(0);
        assertEquals(200, json.getInt("status"));
        assertTrue(json.getJSONObject("data").getLong("timestamp") > 0);
        // The success callback must be delivered on the main looper's thread, not on the thread
        // that did the request.
        assertSame(Looper.getMainLooper().getThread(), callbackThread);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void nonSuccessStatusAndUnreadableBodyGoToTheFailureCallback() throws Exception {
        // Overrides the servertime route so the backend answers with status 500 and nothing else.
        host.server.route("servertime", request -> LocalServer.reply(500));
        askServerTime();
        assertTrue(successes.isEmpty());
        assertEquals(500, ((JSONObject) failures.get(0)).getInt("status"));

        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>down for maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            AppData.setString("VIRTUAL_BOX_URL", "127.0.0.1:" + page.getAddress().getPort());
            // Server mode is set again after VIRTUAL_BOX_URL changes, as setUp does, so the next
            // request runs with the new address in place.
            PRestService.setServerMode();
            askServerTime();
        } finally {
            // Stopped in finally so a failed request still releases the port.
            page.stop(0);
        }
        assertTrue(successes.isEmpty());
        // Index 1 is the second failure: a 200 reply whose HTML body cannot be read as JSON
        // reaches the failure callback with null.
        assertEquals("null", failures.get(1));
    }

    @Test
    public void withoutNetworkTheUserIsSentToTheNoConnectionScreen() throws Exception {
        host.launch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves the connectivity shadow with no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        askServerTime();
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        // With no network, neither callback runs; only the error dialog is shown.
        assertTrue(successes.isEmpty() && failures.isEmpty());
        error.findViewById(R.id.btnOk).performClick();

        // Pressing Ok on that dialog leaves the user on NoConnectionActivity.
        assertEquals(NoConnectionActivity.class, host.settle().getClass());
    }
}
