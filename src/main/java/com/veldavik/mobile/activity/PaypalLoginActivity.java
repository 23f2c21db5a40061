/*
 * Runs the PayPal sign-in page in a WebView and turns where that page ends up into an activity
 * result. initComponents configures the view and stores the session key as a cookie. It then calls
 * startAuth, which loads the PayPal URL built from the intent's token. PaypalWebViewClient checks
 * each finished page. A URL marked as success or canceled, a main-frame load error, or the back
 * key each sets a result code from SessionHelper and finishes the activity.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;

public class PaypalLoginActivity extends PActivity {
    /**
     * Assigned in initComponents during onCreate, so the lifecycle methods below can use it
     * without a null check.
     */
    private WebView paypalWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paypal_login);

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed after the activity and paused before it, so its own processing
        // stops while the activity is not in the foreground.
        paypalWebView.onResume();
    }

    @Override
    protected void onPause() {
        paypalWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        paypalWebView = (WebView) findViewById(R.id.webView1);
        initWebview();

        paypalWebView.setWebViewClient(new PaypalWebViewClient());
        paypalWebView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on touch so form fields in the page can take keyboard input.
        // Returning false leaves the event to the WebView's own handling of taps and scrolls.
        paypalWebView.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
        });

        CookieManager.getInstance().setAcceptCookie(true);
        // The cookie is set before startAuth loads anything, so it is in place for the first
        // request to that domain. It carries the stored SESSION_KEY under the name ppsessiondata.
        CookieManager.getInstance().setCookie(PRestService.getOurDomain(), "ppsessiondata=" + AppData.getString("SESSION_KEY"));
        startAuth();
    }

    private void startAuth() {
        paypalWebView.setVisibility(View.VISIBLE);
        // The launching intent must supply a "token" extra. It is appended directly to the base
        // URL, with no separator or encoding added.
        String token = this.getIntent().getExtras().getString("token");
        String url = PRestService.getPaypalUrl() + token;
        paypalWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        // get the settings
        WebSettings webSettings = paypalWebView.getSettings();

        // enable javascript (on)
        webSettings.setJavaScriptEnabled(true);

        // disable the zoom controls
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    private void sendSuccessResult(){
        // Each result helper finishes right after setting its code, so the caller receives the
        // code set last.
        setResult(SessionHelper.ADD_PAYPAL_SUCCESS);
        finish();
    }

    private void sendCanceledResult(){
        setResult(SessionHelper.ADD_PAYPAL_CANCELED);
        finish();
    }

    private void sendErrorResult(String error){
        Intent returnIntent = new Intent();
        // The readable message travels back under the "error" extra. The success and canceled
        // outcomes return no data intent.
        returnIntent.putExtra("error", error);
        setResult(SessionHelper.ADD_PAYPAL_ERROR, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is reported as a cancel instead of the default finish, so the caller gets the
        // canceled code when the user backs out.
        sendCanceledResult();
    }

    private static String getErrorMessage(int errorCode) {
        String errorMessage;
        // Maps a WebViewClient error code to a user-facing message. For example, ERROR_TIMEOUT
        // gives "Request timeout. Please try again.", while codes not listed, such as
        // ERROR_HOST_LOOKUP, fall through to the generic message.
        switch (errorCode){
            case WebViewClient.ERROR_TIMEOUT:
                errorMessage = "Request timeout. Please try again.";
                break;
            case WebViewClient.ERROR_CONNECT:
                errorMessage = "Unable to connect to internet.";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                errorMessage = "Unable to establish a secure connection with Paypal. Please try again.";
                break;
            default:
                errorMessage = "An unknown error occured.";
        }
        return errorMessage;
    }

    private class PaypalWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner shown in onPageStarted is hidden for every finished page, including
            // intermediate redirects.
            hideSpinner();

            // The outcome is read from markers in the finished URL. Success is tested first, so a
            // URL with both markers counts as success. Any other URL keeps the page open for the
            // user.
            if (url.contains("paypal_success=1")){
                sendSuccessResult();
            } else if (url.contains("paypal_canceled=1")){
                sendCanceledResult();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PLog.e("Failing url:" + failingUrl);
            // A load error of the page itself closes the activity with an error result.
            sendErrorResult(getErrorMessage(errorCode));
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Forwards the newer callback to the older signature so both API paths report errors
            // the same way; a subresource that fails to load leaves the page open.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // No result is set here, so the activity stays open on the page whose load was
            // refused.
            handler.cancel();   //ends connection on SSL error
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown on every page start and hidden again in onPageFinished.
            showSpinner(Strings.get(R.string.loading));

            if(this.shouldOverrideUrlLoading(view, url)){
                paypalWebView.stopLoading();
            }
        }
    }


}
