/*
 * Stand-in for Google Play services' Instance ID (com.google.android.gms.iid.InstanceID, GCM),
 * whose token service can't be had here. getToken issues one token per sender and scope for this
 * installation and keeps it in the app's data, as the real one does; GcmListenerService.deliver
 * reaches the app through such a token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final String STORE = "com.google.android.gms.appid";

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The token that addresses this installation for messages from authorizedEntity (the sender
     * id). The real call blocks on the network, so it is made off the main thread.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        return token;
    }

    /**
     * The sender a token of this installation was issued for, or null (stand-in only).
     */
    public static String senderOf(Context context, String token) {
        Map<String, ?> tokens = new InstanceID(context).store.getAll();
        for (Map.Entry<String, ?> entry : tokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                return entry.getKey().substring(0, entry.getKey().indexOf('|'));
            }
        }
        return null;
    }
}
