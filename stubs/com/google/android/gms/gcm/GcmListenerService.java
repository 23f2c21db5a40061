/*
 * Stand-in for Google Play services GCM's GcmListenerService, whose cloud delivery can't be had
 * here. As with the real library, the app's subclass is declared in the manifest with the intent
 * filter com.google.android.c2dm.intent.RECEIVE and gets each message's data in
 * onMessageReceived(from, data) on a background thread. deliver() plays the cloud's part for a
 * message sent to a token InstanceID issued.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.iid.InstanceID;

import java.util.List;

public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends data to the installation that holds token: the app's listener service is created and
     * gets onMessageReceived(sender, data) on a new thread. False when the token was not issued
     * here or the app declares no listener (stand-in only).
     */
    public static boolean deliver(Context context, String token, Bundle data) throws ReflectiveOperationException {
        String sender = InstanceID.senderOf(context, token);
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> listeners = context.getPackageManager().queryIntentServices(intent, 0);
        if (sender == null || listeners.isEmpty()) {
            return false;
        }
        GcmListenerService service = (GcmListenerService) Class.forName(listeners.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        Bundle message = new Bundle(data);
        new Thread(() -> {
            service.onMessageReceived(sender, message);
            service.onDestroy();
        }).start();
        return true;
    }
}
