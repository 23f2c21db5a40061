/*
 * Shows the operator's FAQ page inside a WebView. A loading spinner appears in onCreate and is
 * hidden when the page finishes or an SSL error cancels the load. onResume and onPause pass the
 * activity lifecycle on to the WebView. initComponent uses the launch parameters to choose whether
 * the side-menu icon or the back button is visible.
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

public class FAQActivity extends PActivity {

	private WebView faqWebView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The spinner goes up before the layout is set and stays until onPageFinished or
		// onReceivedSslError hides it.
		showSpinner(Strings.get(R.string.loading));
		setContentView(R.layout.activity_faq);
        super.setupUI(findViewById(R.id.parent));
        initComponent();
    }

	@Override
    public void onResume() {
        super.onResume();
        // faqWebView is assigned in initComponent during onCreate, so it is set by the time the
        // lifecycle reaches here.
        faqWebView.onResume();
    }

    @Override
    protected void onPause() {
		faqWebView.onPause();
        super.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void initComponent() {

        // A missing "fromSideMenu" parameter counts as false, which shows the back button and
        // hides the menu icon.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

		faqWebView = (WebView) findViewById(R.id.faqWebView);
		faqWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        // Software rendering is requested only from API 11 on, because setLayerType does not
	        // exist on older releases.
	        faqWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	    }
		faqWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Every link opens inside this same WebView, and returning true tells the WebView
            	// the navigation has been handled.
            	view.loadUrl(url);
               	return true;
           	}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideSpinner();
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Pages with a certificate error are not loaded
				handler.cancel();
				// The spinner is hidden here too, so it does not stay up over a page that was
				// cancelled.
				hideSpinner();
			}
		});

		faqWebView.loadUrl(MobileApp.getOperatorSettings().getFaqURL());
	}
}
