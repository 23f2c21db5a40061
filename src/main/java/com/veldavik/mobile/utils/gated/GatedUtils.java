/*
 * Subscribes once to a push channel when the operator settings carry gated parking data. It then
 * reacts to "entry" and "exit" messages by refreshing parker status over REST and opening the
 * matching screen. setupPubNub builds the channel name, registers a callback and sets the static
 * isSetup flag, so later calls do nothing. Each incoming message is flattened into a string map:
 * an entry opens the session screen only once the refreshed parked sessions hold that entry id,
 * while an exit opens the history screen after any successful refresh.
 */
package com.veldavik.mobile.utils.gated;

import android.content.Context;
import android.content.Intent;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PubNubCallback;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedUtils {
    /**
     * Stays empty until setupPubNub subscribes.
     */
    private static String pubnubChannel = "";
    /**
     * Never reset, so the subscription is made at most once while this class stays loaded.
     */
    private static Boolean isSetup = false;

    public static void setupPubNub() {
        String gatedSettings = Whitelabel.getOperatorSettings().getString("gated_parking");

        // An empty gated_parking setting skips setup without setting the flag, so a later call can
        // still subscribe.
        if(!isSetup && !gatedSettings.isEmpty()) {
            // Captured once here and reused by the callback for every later message.
            final Context context = MobileApp.getActivityContext();
            pubnubChannel = getPubNubChannel();
            PubNubCallback callback = new PubNubCallback() {
                @Override
                public void successCallback(String channel, Object message) {
                    System.out.println("SUBSCRIBE success... : " + message.toString());

                    Map<String, String> messageDict = jsonMessageToDictionary(message);

                    String type = messageDict.get("type");
                    // The value is parsed as a decimal integer, so "42" becomes 42.
                    Integer entryId = Integer.parseInt(messageDict.get("parkerentry"));

                    if(type.equals("entry")) {
                        Intent intent = new Intent(context, SessionActivity.class);
                        intent.putExtra("parkerentryid", entryId);
                        // The screen opens only after the refresh confirms the entry; if the entry
                        // is not found, nothing opens.
                        getNewSessionDetails(entryId, () -> context.startActivity(intent));
                    }
                    if(type.equals("exit")) {
                        Intent intent = new Intent(context, ParkerHistoryActivity.class);
                        // The history screen receives the id as text ("42"), while the session
                        // screen receives an Integer.
                        intent.putExtra("itemToExpand", entryId.toString());
                        refreshSessionDetails(() -> context.startActivity(intent));
                    }
                }
            };
            MobileApp.getPubNubClient().subscribeToChannel(pubnubChannel, callback);

            isSetup = true;
        }
    }

    /**
     * Yields "<pubnub_channel>-<installation id>", so "gate" and "abc" give "gate-abc". Malformed
     * JSON or a missing key prints the stack trace and returns "".
     */
    private static String getPubNubChannel() {
        String channel = "";
        try {
             String gatedSettings = Whitelabel.getOperatorSettings().getString("gated_parking");
            channel = new JSONObject(gatedSettings).getString("pubnub_channel") + "-"
                    + Utils.getInstallationId();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return channel;
    }

    /**
     * Once the status call succeeds, scans Session's parked sessions for a matching entry id and
     * runs the action at most once. A null list or no match runs nothing.
     */
    private static void getNewSessionDetails(Integer entryId, final Runnable runnable) {
        PRestService.getParkerStatus(response -> {
            if (Session.getParkedSessions() == null) return;
            for(PSession session : Session.getParkedSessions()) {
                if(session.getEntryId().equals(entryId)) {
                    runnable.run();
                    break;
                }
            }
        }, error -> {
            ViewUtils.showApiErrorMessage(error, null);
        });
    }

    /**
     * Runs the action after any successful status response, whatever it contains.
     */
    private static void refreshSessionDetails(final Runnable runnable) {
        PRestService.getParkerStatus(response ->
                runnable.run(), error -> {
            ViewUtils.showApiErrorMessage(error, null);
        });
    }
    
    /**
     * Stores each top-level value's toString, so numbers become text such as "42" and nested
     * objects become JSON text. Unparseable input prints the stack trace and yields an empty map.
     */
    private static Map<String, String> jsonMessageToDictionary(Object message) {
        Map<String, String> messageDict = new HashMap<>();

        JSONObject json = null;
        try {
            json = new JSONObject(message.toString());
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                messageDict.put(key, json.get(key).toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageDict;
    }
}
