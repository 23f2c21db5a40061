// Stand-in for com.facebook.login.widget.LoginButton (Facebook Android SDK): a button that logs in
// with Facebook. A tap calls the click listener it was given (the layout's onClick included), then
// logs in. No Facebook service is reached: the login succeeds (onSuccess with the current token)
// only when a test's own call has set a current AccessToken, and fails (onError) otherwise.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;
    private OnClickListener listener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            logIn();
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerLoginCallback(callback);
    }

    /**
     * The SDK starts the login activity and answers through onActivityResult; here the callback is
     * answered at once, in the tap.
     */
    private void logIn() {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("Facebook login is not available"));
        }
    }
}
