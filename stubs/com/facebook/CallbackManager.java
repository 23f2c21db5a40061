// Stand-in for com.facebook.CallbackManager (Facebook Android SDK): routes the result of the
// Facebook login activity (request code 0xface) to the callback registered by the LoginButton:
// success when the result is OK and a current AccessToken is set, otherwise cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {

    /** Request code of the Facebook login activity. */
    int LOGIN_REQUEST_CODE = 0xface;

    /** Returns whether the result was a Facebook result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Called by LoginButton.registerCallback. */
    void registerLoginCallback(FacebookCallback<LoginResult> callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private FacebookCallback<LoginResult> loginCallback;

                @Override
                public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
                    loginCallback = callback;
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LOGIN_REQUEST_CODE) {
                        return false;
                    }
                    if (loginCallback != null) {
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        // The SDK reads the login result from data; here data is ignored and a
                        // missing token means cancel.
                        if (resultCode == Activity.RESULT_OK && token != null) {
                            loginCallback.onSuccess(new LoginResult(token));
                        } else {
                            loginCallback.onCancel();
                        }
                    }
                    return true;
                }
            };
        }
    }
}
