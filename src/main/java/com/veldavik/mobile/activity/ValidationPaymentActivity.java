/*
 * Shows the validation-code step of the payment flow. It does not call the API itself: the code
 * and the validation billing type go into Session, and SessionHelper starts parking.
 * initComponents creates the helper and, when the operator setting is 1, fetches merchant HTML for
 * the session's zone on a background thread and loads it into the WebView on the UI thread.
 * onResume hands the helper this activity again and resumes the WebView.
 */
package com.veldavik.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ValidationPaymentActivity extends PActivity {

    private SessionHelper sessionHelper;

    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    private EditText validationTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_payment);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sessionHelper != null) {
            // Passes this activity to the helper again on each resume, as the constructor did in
            // initComponents.
            sessionHelper.setParams(this, this);
        }

        validationMerchantsWebView.onResume();
    }

    @Override
    protected void onPause() {
        validationMerchantsWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        sessionHelper = new SessionHelper(this, this);
        validationTextBox = findViewById(R.id.validationTextBox);
        validationMerchantsWebView = findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = findViewById(R.id.webViewSpinner);
        // The zone comes from Session rather than from intent extras as in the discount screen.
        PZone zone = Session.getZone();

        if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
            // For operator 7 and zone 42 the URL ends in
            // getvalidationsiteswebviewcontent?operatorid=7&zoneid=42.
            String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent?operatorid=" + Whitelabel.getId() + "&zoneid=" + zone.getZoneId();

            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    private void getWebViewContent(final String url) {
        webViewSpinner.setVisibility(View.VISIBLE);

        (new Thread(() -> {
            // Declared outside the try so the check after the finally block sees it; it stays ""
            // after an exception, a null stream or an empty body.
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(new HttpGet(url));

                InputStream in = response.getEntity().getContent();
                if (in != null) {
                    result = convertInputStreamToString(in);
                    PLog.i(getTag(), "Result: " + result);
                    if (result.length() > 0) {
                        // result is assigned more than once, so the lambda needs this effectively
                        // final copy.
                        final String textCopy = result;
                        runOnUiThread(() -> initMerchantWebView(textCopy));
                    }
                } else {
                    PLog.i(getTag(), "No response received");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Also releases the content stream when reading it failed.
                httpclient.getConnectionManager().shutdown();
            }
            // One place hides the spinner on every failure path; on success onPageFinished or
            // onReceivedError hides it. Unlike the discount screen, an empty body does not hide
            // the WebView.
            if (result.length() == 0) {
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }
        })).start();
    }

    /**
     * Appends a line break after each line and decodes with the platform default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        String result = "", line;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = bufferedReader.readLine()) != null)
            result += line + "\n";

        inputStream.close();
        return result;
    }

    private void initMerchantWebView(String result) {
        validationMerchantsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);

                view.getSettings();
                view.setBackgroundColor(0x00000000);
            }


            // Hides the spinner when the page fails to load, so it does not keep spinning.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                webViewSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

        });

        // A null base URL loads the HTML as about:blank, so relative links have nothing to resolve
        // against.
        validationMerchantsWebView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
    }


    /*
     * Validate button was clicked...
     */
    public void onValidateButtonClick(View v) {
        // Any non-empty text passes, including spaces.
        if (isInputValid()) {
            validate();
        } else {
            clearValidateTextBox();
            ViewUtils.alert(ValidationPaymentActivity.this,
                    Strings.get(R.string.vw_error_title),
                    Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate() {
        // Nothing is sent from here: both Session values are set before startParking is called.
        Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_VALIDATION);
        Session.setValidationCode(validationTextBox.getText().toString());
        sessionHelper.startParking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds nothing beyond the superclass handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs directly because its only caller is the click handler, already on the UI thread.
     */
    private void clearValidateTextBox() {
        validationTextBox.requestFocus();
        validationTextBox.setText("");
        validationTextBox.setSelection(0);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(validationTextBox,InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean isInputValid() {
        return ((validationTextBox.getText()).length() > 0);
    }

}
