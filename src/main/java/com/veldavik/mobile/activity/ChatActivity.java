/*
 * Runs a customer support chat over Pubnub channels. On creation it subscribes to the operator's
 * default support channel and asks whether to request a session. A yes publishes a chat request
 * that carries a fresh random private channel name, then subscribes to that channel. Incoming
 * payloads pass through channelCallback, getJSON, getChatMessage and handlePubnubMessage, which
 * acts only on those addressed to userId: agent messages, acceptance and agent-side end. Each sent
 * or received message restarts an inactivity timer; when it fires the session is ended and, for a
 * logged-in user with a non-empty transcript, the transcript is emailed before the expiry dialog
 * shows.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exit path (back button, side menu, dialogs) goes through disconnectChatSession, directly
 * or via navigateBack, so an end notice is published before leaving.
 */
public class ChatActivity extends PActivity {

    /**
     * Only one origin flag is read from the extras; if both keys are present, fromHelpActivity is
     * taken and fromHomeActivity stays false.
     */
    private boolean fromHelpActivity = false;
    private boolean fromHomeActivity = false;
    /**
     * While true, navigateBack asks for confirmation first; the dialogs whose button already means
     * "leave" clear it so the user is not asked twice.
     */
    private boolean promptOnNavigateBack = true;

    /**
     * One client serves both subscriptions and every publish, so disconnectChatSession and
     * onDestroy can release everything through it.
     */
    private Pubnub ppPubnub;

    private ListView messagesContainer;
    private EditText messageTextField;
    private ChatAdapter chatAdapter;
    private PDialog connectingToSupportDialog;

    /**
     * Transcript built as "user: ..." and "opsman_user: ..." entries separated by blank lines;
     * expireChatSession uses it as the email body.
     */
    private String chatContents = "";
    /**
     * Empty until constructChatRequest assigns a new random UUID, which sendChatRequest then
     * subscribes to.
     */
    private String privateChannelName = "";
    /**
     * Null until constructChatRequest runs, so before a request no incoming message can match it
     * in handlePubnubMessage.
     */
    private String userId;

    /**
     * onSendChatButtonClick publishes to this channel and disconnectChatSession unsubscribes it
     * alongside the default channel.
     */
    private String channelName = ""; // channel of the most recent subscribe connection

    /**
     * Static, so every instance of this screen posts its timer on the same handler; removal is by
     * runnable identity, so each instance cancels only its own chatSessionTimer.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Shared by the default-channel and private-channel subscriptions; the UI methods it reaches
     * wrap their view work in runOnUiThread.
     */
    private final Callback channelCallback = new Callback() {
        public void connectCallback(String channel, Object message) {
            channelName = channel;
        }

        public void disconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel
                    + " : " + message.getClass() + " : "
                    + message.toString());
        }

        public void reconnectCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel
                    + " : " + message.getClass() + " : "
                    + message.toString());
        }

        public void successCallback(String channel, Object message) {
            System.out.println("SUBSCRIBE successcb... : " + message.toString());
            // Empty or non-JSON text yields a null JSONObject, and getChatMessage turns that into
            // an object with all fields null, which handlePubnubMessage then drops because
            // to_user_id is null.
            ChatMessageNative cmn = getChatMessage(getJSON(message.toString()));
            if (null != cmn) {
                handlePubnubMessage(cmn);
            }
        }

        public void errorCallback(String channel, PubnubError error) {
            System.out.println("SUBSCRIBE : ERROR on channel " + channel
                    + " : " + error.toString());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initComponents, which reads the origin flags to choose the header
        // button.
        getIntentData();
        setContentView(R.layout.activity_chat);
        setupUI(findViewById(R.id.messagesContainer));
        initComponents();
    }

    private void getIntentData() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("fromHelpActivity")) {
                fromHelpActivity = extras.getBoolean("fromHelpActivity");
            } else if (extras.containsKey("fromHomeActivity")) {
                fromHomeActivity = extras.getBoolean("fromHomeActivity");
            }
        }
    }

    /**
     * Returning false blocks the side menu; navigation happens only from the confirmation's
     * positive action, after the session has ended.
     */
    @Override
    public boolean isNavigateWithSideMenuAllowed() {
        // instead of navigating with side menu, prompt before forcing end chat session and proceeding with attempted navigation
        promptEndChatSession(() -> {
            disconnectChatSession(true/* sendEnd */);
            forceAttemptedNavigationWithSideMenu();
        });

        return false;
    }

    private void initComponents() {
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        ImageView menuImageView = (ImageView) this.findViewById(R.id.menuImageView);

        // Opened from help or home shows a back button; otherwise the side menu button is shown
        // and enabled.
        if (fromHelpActivity || fromHomeActivity) {
            menuImageView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            menuImageView.setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }

        ppPubnub = new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(),
                MobileApp.getOperatorSettings().getPubnubSubscribeKey());

        try {
            // A failed subscribe is only printed; the screen continues and still offers the
            // request prompt.
            ppPubnub.subscribe(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelCallback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageTextField = (EditText) findViewById(R.id.messageTextField);
        // Reuses the adapter saved in onStop so a recreated screen keeps earlier messages;
        // disconnectChatSession clears that same adapter.
        if (MobileApp.getChatActivityAdapter() != null) {
            chatAdapter = MobileApp.getChatActivityAdapter();
            messagesContainer.setAdapter(chatAdapter);
        } else {
            chatAdapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
            messagesContainer.setAdapter(chatAdapter);
        }

        promptRequestChatSession();
    }

    private void promptRequestChatSession() {
        PDialog promptRequestChatSessionDialog = new PDialog(this, Strings.get(R.string.chat_request_chat_support_title), Strings.get(R.string.chat_request_chat_support_message),
                this::sendChatRequest, () -> {
                    promptOnNavigateBack = false;
                    navigateBack();
                });
        promptRequestChatSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
        promptRequestChatSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
        promptRequestChatSessionDialog.show();
    }

    private void promptEndChatSession(Runnable onSelectPositive) {
        PDialog promptEndChatSessionDialog = new PDialog(this, Strings.get(R.string.chat_leaving_title), Strings.get(R.string.chat_leaving_message),
                onSelectPositive, null);
        promptEndChatSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
        promptEndChatSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
        promptEndChatSessionDialog.show();
    }

    private void showConnectingToSupportDialog() {
        runOnUiThread(() -> {
            // Kept in a field so the chat_accepted branch of handlePubnubMessage can dismiss it;
            // created inside runOnUiThread because it is reached from a publish callback.
            connectingToSupportDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connecting_title), Strings.get(R.string.chat_connecting_message),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            connectingToSupportDialog.setPositiveButtonText(Strings.get(R.string.cancel));
            connectingToSupportDialog.show();
        });
    }

    private void showConnectedToSupportDialog() {
        runOnUiThread(() -> {
            PDialog connectedToSupportDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_connected_title), Strings.get(R.string.chat_connected_message),
                    ChatActivity.this::startChatSessionTimer);
            connectedToSupportDialog.setPositiveButtonText(Strings.get(R.string.ok));
            connectedToSupportDialog.show();
        });
    }

    private void showSessionExpiredDialog(boolean emailSent) {
        runOnUiThread(() -> {
            int msgId = emailSent ? R.string.chat_expired_emailed_message : R.string.chat_expired_message;
            PDialog sessionExpiredDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_expired_title), Strings.get(msgId),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            sessionExpiredDialog.setPositiveButtonText(Strings.get(R.string.ok));
            // Expiry can arrive from the email thread after the screen has gone, so the dialog is
            // shown only while the activity is active and not finishing.
            if (getActivityIsActive() && !isFinishing())
                sessionExpiredDialog.show();
        });
    }

    private void showSessionEndedByAgentDialog() {
        runOnUiThread(() -> {
            PDialog sessionEndedDialog = new PDialog(ChatActivity.this, Strings.get(R.string.chat_ended), Strings.get(R.string.chat_closed_by_opsmanuser),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });
            sessionEndedDialog.setPositiveButtonText(Strings.get(R.string.ok));
            sessionEndedDialog.show();
        });
    }

    @Override
    public void onBackButtonClick(View view) {
        promptEndChatSession(() -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
    }

    public void onSendChatButtonClick(View view) {
        // Whitespace-only input is ignored, but non-blank text is sent and shown untrimmed.
        if (!messageTextField.getText().toString().trim().isEmpty()) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(messageTextField.getText().toString());
            // Own messages use a fixed English pattern (abbreviated month, day, 12-hour time with
            // seconds), while agent messages use the default locale format.
            chatMessage.setDate(new SimpleDateFormat("MMM d, h:mm:ss a", Locale.ENGLISH).format(new Date()));
            chatMessage.setMe(true);

            // Only a successful publish restarts the timer; the message is displayed and added to
            // the transcript at once, whatever the publish outcome.
            ppPubnub.publish(channelName, constructChatMessage(messageTextField.getText().toString()), new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    startChatSessionTimer();

                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error), Strings.get(R.string.chat_message_not_sent));
                }
            });
            displayMessage(chatMessage);

            chatContents += "user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    private void sendChatRequest() {
        // constructChatRequest is evaluated before publish, so privateChannelName already holds
        // the new UUID when the success callback subscribes to it.
        ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatRequest(), new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                showConnectingToSupportDialog();

                try {
                    // Its connectCallback then sets channelName, so later messages go to the
                    // private channel.
                    ppPubnub.subscribe(privateChannelName, channelCallback);
                } catch (PubnubException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                PLog.i("pubnub error in channel: " + channel + " : " + error.toString());
                ViewUtils.alert(ChatActivity.this, Strings.get(R.string.error), Strings.get(R.string.chat_message_not_sent));
            }
        });
    }

    private void disconnectChatSession(boolean sendEnd) {
        // Cancelling first keeps a pending expiry from running this disconnect a second time.
        stopChatSessionTimer();

        // Clears the shown messages; since the adapter may be the one stored in MobileApp, the
        // saved history goes too.
        runOnUiThread(() -> chatAdapter.clearAll());

        if (sendEnd) {
            // The end notice goes to the default channel with an empty callback, so its outcome is
            // ignored.
            ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatEnd(), new Callback() {
            });
        }

        // Drops the default channel and the last-connected channel in one call.
        ppPubnub.unsubscribe(new String[]{MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), channelName});
    }

    private JSONObject getJSON(String s) {
        if (s == null || s.isEmpty()) return null;

        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty object for null input and null only when reading a present key throws;
     * absent keys leave their fields null.
     */
    private ChatMessageNative getChatMessage(JSONObject jso) {
        ChatMessageNative cmn = new ChatMessageNative();
        if (jso == null)
            return cmn;

        try {
            if (jso.has("publish_type")) {
                cmn.setPublishType(jso.getString("publish_type"));
            }
            if (jso.has("message")) {
                cmn.setMessage(jso.getString("message"));
            }
            if (jso.has("to_user_type")) {
                cmn.setToUserType(jso.getString("to_user_type"));
            }
            if (jso.has("to_user_id")) {
                cmn.setToUserId(jso.getString("to_user_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return cmn;
    }

    /**
     * Parsed form of an incoming payload, read only by handlePubnubMessage.
     */
    public class ChatMessageNative {
        String message;
        String publishtype;
        String tousertype;
        String touserid;

        ChatMessageNative() {
        }

        void setPublishType(String published_type) {
            publishtype = published_type;
        }

        void setToUserType(String to_user_type) {
            tousertype = to_user_type;
        }

        void setToUserId(String to_user_id) {
            touserid = to_user_id;
        }

        public void setMessage(String msg) {
            message = msg;
        }

        String getPublishType() {
            return publishtype;
        }

        String getToUserType() {
            return tousertype;
        }

        String getToUserId() {
            return touserid;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Empty agent text is skipped; otherwise it is shown on the left and appended to the
     * transcript with the "opsman_user: " prefix.
     */
    private void showOpsmanUserMessage(String message) {
        if (!message.isEmpty()) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(message);
            chatMessage.setDate(DateFormat.getDateTimeInstance().format(new Date()));
            chatMessage.setMe(false);
            displayMessage(chatMessage);

            chatContents += "opsman_user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    /**
     * The adapter and views change only on the UI thread; the input field is cleared only for the
     * user's own message, after it has been added.
     */
    private void displayMessage(ChatMessage message) {
        runOnUiThread(() -> {
            chatAdapter.add(message);
            chatAdapter.notifyDataSetChanged();
            scroll();

            if (message.isMe) {
                messageTextField.setText("");
            }
        });
    }

    private void scroll() {
        // Selecting the last row keeps the newest message in view.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    private void handlePubnubMessage(ChatMessageNative cmn) {
        // Outgoing payloads carry no to_user_id, so echoes of the user's own messages on the
        // shared channel stop here, as do messages for other users.
        if (cmn.getToUserId() == null) return;

        if (!cmn.getToUserId().equals(userId)) return;

        // Only three publish types act; any other type is ignored. A chat message counts only when
        // addressed to the customer type.
        if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_MESSAGE) && cmn.getToUserType().equals(ChatMessageNativeConstants.CUSTOMER)) {
            // chat message
            startChatSessionTimer();
            showOpsmanUserMessage(cmn.getMessage());
        } else if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_ACCEPTED)) {
            // chat is accepted
            connectingToSupportDialog.dismiss();

            // The connecting dialog is dismissed first so the connected dialog replaces it; its OK
            // starts the timer.
            showConnectedToSupportDialog();
        } else if (cmn.getPublishType().equals(ChatMessageNativeConstants.CHAT_END)) {
            // chat disconnected
            stopChatSessionTimer();
            // No end notice is published, because the agent ended the session.
            disconnectChatSession(false);

            showSessionEndedByAgentDialog();
        }
    }

    /**
     * One runnable instance, so removeCallbacks matches exactly what postDelayed posted.
     */
    private final Runnable chatSessionTimer = this::expireChatSession;

    private void expireChatSession() {
        // Sends the end notice and clears the list before deciding between the email path and the
        // plain expiry dialog.
        disconnectChatSession(true);

        // must be parker to send email
        if (userId.equals(AppData.getString("PARKER_ID")) && !chatContents.trim().isEmpty()) {
            // The email request runs on a new thread; parseSendEmailResponse then shows the dialog
            // through runOnUiThread.
            new Thread(() -> {
                String firstName = AppData.getString("USER_FIRST_NAME").trim();
                String lastName = AppData.getString("USER_LAST_NAME").trim();
                String email = AppData.getString("EMAIL_ADDRESS");
                String phone = AppData.getString("PHONE_NUMBER");

                String name = "";
                // Both names give "First Last"; only a last name gives it alone; otherwise the
                // first name, which may be empty.
                if (!firstName.isEmpty() && !lastName.isEmpty())
                    name = firstName + " " + lastName;
                else if (!lastName.isEmpty())
                    name = lastName;
                else
                    name = firstName;

                List<String> detailsList = new ArrayList<>();
                if (!name.isEmpty())
                    detailsList.add(name);
                if (!email.isEmpty())
                    detailsList.add(email);
                if (!phone.isEmpty())
                    detailsList.add(phone);

                String details = "";
                if (detailsList.size() > 0) {
                    details = StringUtils.join(detailsList, "\n");
                }

                // Body is the non-empty details joined by newlines, a blank line, then the
                // transcript; with name "A B" and a phone only it is "A
                // B\n<phone>\n\n<transcript>", and with no details just the transcript.
                PResponse sendEmailResponse = PRestService.sendEmailForChatSupport(details + (!details.isEmpty() ? "\n\n" : "") + chatContents.trim());
                parseSendEmailResponse(sendEmailResponse);
            }).start();
        } else {
            showSessionExpiredDialog(false);
        }
    }

    private void parseSendEmailResponse(PResponse sendEmailResponse) {
        JSONObject json = sendEmailResponse.response;
        // Stays 0 when there is no response JSON or no readable status, so the dialog reports an
        // email only when status equals StatusCodes.SUCCESS.
        int statusCode = 0;
        if (json != null) {
            try {
                statusCode = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showSessionExpiredDialog(statusCode == StatusCodes.SUCCESS);
    }

    private void startChatSessionTimer() {
        // Cancelling before posting keeps at most one pending expiry; each call restarts the full
        // timeout.
        stopChatSessionTimer();
        // Seconds converted to milliseconds: a timeout of 300 posts the expiry 300000 ms later.
        mHandler.postDelayed(chatSessionTimer, MobileApp.getOperatorSettings().getChatSupportNoResponseTimeoutSecs() * 1000);
    }

    private void stopChatSessionTimer() {
        mHandler.removeCallbacks(chatSessionTimer);
    }

    /**
     * Outgoing text is addressed to the agent type with no to_user_id, which is also why
     * handlePubnubMessage ignores its echo.
     */
    private JSONObject constructChatMessage(String message) {
        JSONObject chatmsg = new JSONObject();

        try {
            chatmsg.put("message", message);
            chatmsg.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            chatmsg.put("from_user_id", userId);
            chatmsg.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            chatmsg.put("publish_type", ChatMessageNativeConstants.CHAT_MESSAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatmsg;
    }

    private JSONObject constructChatEnd() {
        JSONObject cend = new JSONObject();

        try {
            cend.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            cend.put("from_user_id", userId);
            cend.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            cend.put("publish_type", ChatMessageNativeConstants.CHAT_END);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cend;
    }

    private JSONObject constructChatRequest() {
        JSONObject creq = new JSONObject();
        JSONObject userinfo = new JSONObject();

        try {
            // A new UUID on every request; when the user is not logged in it also becomes userId.
            privateChannelName = UUID.randomUUID().toString();

            creq.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            creq.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            creq.put("publish_type", ChatMessageNativeConstants.CHAT_REQUEST);

            userinfo.put("channel_name", privateChannelName);

            // Logged-in state is judged only by the presence of PARKER_ID; its value then becomes
            // userId, which expireChatSession compares against.
            if (AppData.has("PARKER_ID")) {
                // logged in
                userId = AppData.getString("PARKER_ID");
                creq.put("from_user_id", userId);
                userinfo.put("first_name", AppData.getString("USER_FIRST_NAME"));
                userinfo.put("last_name", AppData.getString("USER_LAST_NAME"));
                userinfo.put("email", AppData.getString("EMAIL_ADDRESS"));
                userinfo.put("phone", AppData.getString("PHONE_NUMBER"));
            } else {
                // not logged in
                userId = privateChannelName;
                creq.put("from_user_id", userId);
                userinfo.put("first_name", ChatMessageNativeConstants.UNREGISTERED_USER);
                userinfo.put("last_name", "");
            }
            // The user details, including the private channel name, are sent only inside the value
            // produced by EncryptionUtil.encryptParams under the "chloe" key.
            creq.put("chloe", EncryptionUtil.encryptParams(userinfo.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return creq;
    }

    /**
     * Wire values for publish_type and user types; the customer side is sent as "user".
     */
    private final class ChatMessageNativeConstants {
        static final String CHAT_REQUEST = "chat_request";
        public static final String CHAT_INIT = "chat_init";
        static final String CHAT_ACCEPTED = "chat_accepted";
        static final String CHAT_MESSAGE = "chat_message";
        static final String CHAT_END = "chat_end";
        static final String UNREGISTERED_USER = "Unregistered User";
        static final String CUSTOMER = "user";
        static final String OPSMAN_USER = "opsman_user";
    }

    /**
     * One displayed row; displayMessage reads isMe to decide whether to clear the input field.
     */
    public class ChatMessage {
        private boolean isMe;
        private String message;
        private String dateTime;

        public boolean getIsMe() {
            return isMe;
        }

        public String getMessage() {
            return message;
        }

        public String getDate() {
            return dateTime;
        }

        public void setMe(boolean me) {
            isMe = me;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setDate(String dateTime) {
            this.dateTime = dateTime;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stores the adapter so a recreated screen in initComponents can show the same messages.
        MobileApp.setChatActivityAdapter(chatAdapter);
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed without navigateBack (turned, or closed by the system) lets go of its
        // channels and its inactivity timer, so neither acts on it any more.
        stopChatSessionTimer();
        // Releases every subscription without publishing an end notice.
        ppPubnub.unsubscribeAllChannels();
        super.onDestroy();
    }

    /**
     * The confirmation lambda calls super.navigateBack directly, so this override is not
     * re-entered after confirmation.
     */
    @Override
    public void navigateBack() {
        if (promptOnNavigateBack) {
            // After confirmation the chat is ended and the parent's navigation runs at once, so the
            // session is disconnected only here and not again in the else branch.
            promptEndChatSession(() -> {
                disconnectChatSession(true/* sendEnd */);
                promptOnNavigateBack = false;
                super.navigateBack();
            });
        } else {
            // Reached once a dialog has cleared promptOnNavigateBack; the end notice is still
            // published before leaving.
            disconnectChatSession(true/* sendEnd */);
            super.navigateBack();
        }
    }
}
