package com.veldavik.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;

import java.io.IOException;
import java.util.HashMap;

/**
 * Starting and stopping the app's services, and push registration.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * No security provider needs installing here, so the callback runs at once.
     */
    public static void updateSecurityProviderIfNeeded(Runnable callback) {
        // Runs on the caller's thread, before this method returns.
        callback.run();
    }

    /**
     * With keepRunning the service follows the location until stopped; otherwise it stops itself
     * after a while.
     */
    public static void startGPSService(Class<?> serviceClass, Context context, Activity activity, boolean keepRunning) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("keepRunning", keepRunning);
        // Started through the activity; context only serves to build the intent.
        activity.startService(intent);
    }

    public static void stopGPSService(Context context, Activity activity) {
        activity.stopService(new Intent(context, GPSService.class));
    }

    /**
     * Registers this installation's push token (issued for the white label's sender id) with the
     * server and then runs done on the main thread, whatever the answer; REGISTERED_FOR_PUSH is set
     * only when the server accepted it. The token is fetched off the main thread, as the messaging
     * library requires.
     */
    public static void registerDevice(Runnable done) {
        // The app context is taken before the thread starts, so the background work holds no
        // activity.
        final Context context = MobileApp.getCustomAppContext();
        new Thread(() -> {
            final String token;
            try {
                token = InstanceID.getInstance(context).getToken(Whitelabel.getCloudMessagingSenderId(), "GCM");
            } catch (IOException e) {
                // A token failure skips the server call; done still runs, posted to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(done);
                return;
            }
            PRestService.registerForPush(new HashMap<String, String>() {{
                put("registrationId", token);
            }}, json -> {
                // Set before done runs, so done already sees it.
                AppData.setBoolean("REGISTERED_FOR_PUSH", true);
                done.run();
            }, json -> done.run());
        }).start();
    }
}
