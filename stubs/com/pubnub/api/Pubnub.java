// Stand-in for com.pubnub.api.Pubnub (PubNub Java SDK 3.x). The real client reaches only PubNub's
// cloud, so channels here are in-process: a static registry of subscribers per channel (the keys
// are not needed). A publish delivers the message to every subscriber of the channel,
// publisher included, through successCallback, then answers the publisher's callback; a subscribe
// answers with connectCallback. All callbacks run in order on one background thread, as the
// real client's do. publishToChannel lets the local server and tests publish too.
package com.pubnub.api;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Pubnub {

    /** Channel name to its subscribers: client to that client's callback. */
    private static final Map<String, Map<Pubnub, Callback>> channels = new HashMap<>();

    private static final ThreadPoolExecutor delivery = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "pubnub-delivery");
        thread.setDaemon(true);
        return thread;
    });

    /** The keys name a PubNub account; in-process channels need none. */
    public Pubnub(String publishKey, String subscribeKey) {
    }

    public void subscribe(String channel, Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty()) {
            throw new PubnubException("Invalid channel name");
        }
        synchronized (channels) {
            Map<Pubnub, Callback> subscribers = channels.get(channel);
            if (subscribers == null) {
                subscribers = new LinkedHashMap<>();
                channels.put(channel, subscribers);
            }
            subscribers.put(this, callback);
        }
        delivery.execute(() -> callback.connectCallback(channel, new JSONArray().put(1).put("Subscribe connected").put(channel)));
    }

    public void unsubscribe(String[] channelNames) {
        synchronized (channels) {
            for (String channel : channelNames) {
                Map<Pubnub, Callback> subscribers = channels.get(channel);
                if (subscribers != null) {
                    subscribers.remove(this);
                    if (subscribers.isEmpty()) {
                        channels.remove(channel);
                    }
                }
            }
        }
    }

    public void unsubscribeAllChannels() {
        synchronized (channels) {
            Iterator<Map.Entry<String, Map<Pubnub, Callback>>> it = channels.entrySet().iterator();
            while (it.hasNext()) {
                Map<Pubnub, Callback> subscribers = it.next().getValue();
                subscribers.remove(this);
                if (subscribers.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Sends the message to the channel's subscribers; the callback then gets successCallback with
     * [1, "Sent", timetoken], or errorCallback for a missing channel name.
     */
    public void publish(String channel, Object message, Callback callback) {
        if (channel == null || channel.isEmpty()) {
            delivery.execute(() -> callback.errorCallback(channel, new PubnubError(103, "Invalid channel name")));
            return;
        }
        long timetoken = publishToChannel(channel, message);
        delivery.execute(() -> callback.successCallback(channel,
                new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken))));
    }

    /**
     * Delivers a message to every current subscriber of the channel, on the delivery thread.
     * Returns the message's timetoken (tenths of a microsecond since the epoch).
     */
    public static long publishToChannel(String channel, Object message) {
        List<Callback> receivers;
        synchronized (channels) {
            Map<Pubnub, Callback> subscribers = channels.get(channel);
            receivers = subscribers != null ? new ArrayList<>(subscribers.values()) : new ArrayList<>();
        }
        for (Callback receiver : receivers) {
            delivery.execute(() -> receiver.successCallback(channel, message));
        }
        // The timetoken comes from the local clock here, while the real client gets it from
        // PubNub's servers; 1,000 ms gives 10,000,000.
        return System.currentTimeMillis() * 10000L;
    }

    /** Waits until every queued callback, and any they queue in turn, has run (for tests). */
    public static void awaitDeliveries() throws Exception {
        do {
            delivery.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } while (!delivery.getQueue().isEmpty());
    }
}
