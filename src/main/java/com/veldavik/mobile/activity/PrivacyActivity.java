/*
 * Loads the operator's privacy policy page into a WebView and shows a spinner until a page
 * finishes loading. The title bar shows either the menu icon or the back button, depending on
 * whether the screen was opened from the side menu.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

public class PrivacyActivity extends PActivity {

    private WebView privacyWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown before the layout is set so it covers the time the page takes to load;
        // onPageFinished hides it.
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_privacy);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        privacyWebView.onResume();
    }

    @Override
    protected void onPause() {
        privacyWebView.onPause();
        super.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent(){

        //set visibility of title bar buttons
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        //setup web view
        privacyWebView = findViewById(R.id.termsWebView);
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            privacyWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        privacyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded in this same WebView rather than in an external app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every page that finishes, so the spinner is also hidden after pages
                // reached by following a link.
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();   //ends connection on SSL error
            }
        });

        // The page address comes from the operator settings, so each operator can point this
        // screen at its own policy.
        privacyWebView.loadUrl(MobileApp.getOperatorSettings().getPrivacyURL());
    }

}
