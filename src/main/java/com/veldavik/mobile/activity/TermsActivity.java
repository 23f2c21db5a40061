/*
 * Shows the operator's terms page in a WebView, with a loading spinner that stays until a page
 * finishes loading. onCreate builds the layout and configures the WebView, and onResume and
 * onPause pass the lifecycle on to it. The fromSideMenu parameter decides whether the menu icon or
 * the back button is shown.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

public class TermsActivity extends PActivity {

    private WebView termsWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showSpinner(Strings.get(R.string.loading));

        setContentView(R.layout.activity_terms);
        setupUI(findViewById(R.id.parent));

        initComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        termsWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView is paused before super.onPause, in the reverse order of onResume.
        termsWebView.onPause();

        super.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        // Defaults to false, so a screen opened without the parameter shows the back button.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        termsWebView = (WebView) findViewById(R.id.termsWebView);

        final WebSettings termsWebSettings = termsWebView.getSettings();
        termsWebSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Returning true after loadUrl keeps every clicked link inside this WebView.
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Called for each finished page; hiding an already hidden spinner again on later
                // navigations is harmless here.
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        // The terms URL is read from operator settings once, when the activity is created.
        termsWebView.loadUrl(MobileApp.getOperatorSettings().getTermsURL());
    }

}
