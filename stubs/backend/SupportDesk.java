/*
 * Part of the stand-in for the app's server (see LocalServer): the operator's support desk at the
 * other end of the app's chat. It listens on the default support channel (operator setting
 * "chatsupport_default_channel") of the PubNub stand-in, keeps each chat request (the "chloe"
 * user info, Base64 JSON as EncryptionUtil makes it) and the parker's messages, and answers as an
 * agent would when told to: accept the latest request, say something, end the chat.
 */
package backend;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SupportDesk {
    /** The desk of the newest server; a new one closes the one before. */
    public static SupportDesk current;

    /** Each request's user info, with "from_user_id" added. */
    public final List<JSONObject> requests = new ArrayList<>();
    /** The parker's messages, in order, and "chat_end" when the parker left. */
    public final List<String> received = new ArrayList<>();
    private final Pubnub pubnub = new Pubnub("", "");
    private final String defaultChannel;

    private final Callback listener = new Callback() {
        @Override
        public void successCallback(String channel, Object message) {
            try {
                JSONObject json = new JSONObject(message.toString());
                if (!"user".equals(json.optString("from_user_type"))) {
                    return;
                }
                switch (json.optString("publish_type")) {
                    case "chat_request":
                        JSONObject info = new JSONObject(new String(Base64.getDecoder().decode(json.getString("chloe")), StandardCharsets.UTF_8));
                        synchronized (SupportDesk.this) {
                            requests.add(info.put("from_user_id", json.getString("from_user_id")));
                        }
                        pubnub.subscribe(info.getString("channel_name"), this);
                        break;
                    case "chat_message":
                        synchronized (SupportDesk.this) {
                            received.add(json.optString("message"));
                        }
                        break;
                    case "chat_end":
                        synchronized (SupportDesk.this) {
                            received.add("chat_end");
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException | PubnubException e) {
                e.printStackTrace();
            }
        }
    };

    SupportDesk(LocalServer server) throws JSONException, PubnubException {
        defaultChannel = server.data.getJSONObject("operator_settings").getString("chatsupport_default_channel");
        if (current != null) {
            current.pubnub.unsubscribeAllChannels();
        }
        current = this;
        pubnub.subscribe(defaultChannel, listener);
    }

    /** An agent takes the latest request (the answer comes on the default channel). */
    public void accept() throws JSONException {
        Pubnub.publishToChannel(defaultChannel, new JSONObject().put("publish_type", "chat_accepted")
                .put("to_user_id", latest().getString("from_user_id")));
    }

    /** The agent writes to the parker of the latest request, on its private channel. */
    public void say(String text) throws JSONException {
        JSONObject request = latest();
        Pubnub.publishToChannel(request.getString("channel_name"), new JSONObject().put("publish_type", "chat_message")
                .put("to_user_type", "user").put("to_user_id", request.getString("from_user_id")).put("message", text));
    }

    /** The agent ends the chat of the latest request. */
    public void end() throws JSONException {
        Pubnub.publishToChannel(defaultChannel, new JSONObject().put("publish_type", "chat_end")
                .put("to_user_id", latest().getString("from_user_id")));
    }

    private synchronized JSONObject latest() {
        return requests.get(requests.size() - 1);
    }
}
