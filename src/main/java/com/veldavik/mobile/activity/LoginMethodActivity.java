package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;

/**
 * Lets the parker choose how to sign up or sign in: by phone number, by email address or with
 * Facebook. Only the methods the operator enables are shown.
 */
public class LoginMethodActivity extends PActivity {

    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_method);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        POperatorSettings operatorSettings = MobileApp.getOperatorSettings();
        // The callback below is registered even when the operator hides the Facebook button.
        setViewVisibility(findViewById(R.id.phoneLoginButton), operatorSettings.isPhoneLoginEnabled());
        setViewVisibility(findViewById(R.id.emailLoginButton), operatorSettings.isEmailLoginEnabled());
        setViewVisibility(findViewById(R.id.fbLoginButton), operatorSettings.isFbLoginEnabled());

        // The Facebook button starts the SDK login itself; its result comes back through
        // onActivityResult into the callback manager, and a success signs the parker in.
        callbackManager = CallbackManager.Factory.create();
        LoginButton fbLoginButton = findViewById(R.id.fbLoginButton);
        // Permissions the Facebook SDK asks the parker to grant when the button is tapped.
        fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginUtils.logInWithFacebook();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // Facebook errors show the app's generic API error, not the SDK's message.
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    public void onPhoneLoginClick(View view) {
        Router.go(MobileVerificationActivity.class);
    }

    public void onEmailLoginClick(View view) {
        Router.go(EmailVerificationActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callback above never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
