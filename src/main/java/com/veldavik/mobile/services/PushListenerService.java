package com.veldavik.mobile.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.utils.PushNotification;

/**
 * Receives the app's push messages and shows each one through PushNotification; a message
 * without a title and text is not one of the app's and is ignored.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // IllegalArgumentException marks a message that is not meant for the user. It is
            // dropped without a trace, and any other exception still propagates.
            new PushNotification(data).sendNotification();
        } catch (IllegalArgumentException e) {
            // Not a message for the user
        }
    }
}
