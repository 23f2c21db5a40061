// Stand-in for android.support.v4.content.LocalBroadcastManager (support-v4): an in-process
// broadcaster. Intents sent here reach only the receivers registered here, on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocalBroadcastManager(app != null ? app : context);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).receiver == receiver) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Delivers the intent, on the main thread, to every receiver whose filter matches it.
     * Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(r.receiver);
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        // The receivers are fixed when the broadcast is sent, so one unregistered before this
        // runnable runs still gets onReceive. The support-library version skips receivers
        // unregistered in the meantime.
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : matching) {
                receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
