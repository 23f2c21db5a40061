/*
 * Shows a screen where the user enters a discount code for a parking entry and, when the operator
 * setting is 1, a list of validation merchants as HTML fetched from the API. onCreate reads the
 * parker entry and zone ids from the launching intent, then initComponents styles the help overlay
 * and may start getWebViewContent. That method downloads the HTML on a background thread and hands
 * it to initMerchantWebView on the UI thread. A button click runs onValidateButtonClick, which
 * logs an analytics event, checks the text box and calls validate, which sends the code on a
 * worker thread. parseResponse then shows a success alert that closes the screen, or an error.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PLog;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends PActivity {

    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    private EditText validationTextBox;
    private ProgressDialog validateDialog;
    private ProgressDialog facebookSignupDialog;

    /**
     * Both ids hold the decimal text of intent ints and stay null when the intent carries no
     * extras.
     */
    private String parkerEntryId;
    private String zoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);

        setupUI(findViewById(R.id.parent));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, so an absent "parkerentryid" becomes "0"; an
            // extra of 42 becomes "42".
            parkerEntryId = "" + extras.getInt("parkerentryid");
            zoneId =  "" + extras.getInt("zoneid");
            PLog.i("extra zoneid: " + zoneId);
        }

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // validationMerchantsWebView is assigned in initComponents, which onCreate always calls,
        // so it is set before the first onResume.
        validationMerchantsWebView.onResume();
    }

    @Override
    protected void onPause() {
        validationMerchantsWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        validationTextBox = (EditText) findViewById(R.id.validationTextBox);
        validateDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message));
        Typeface robotoCondensed = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_header)).setTypeface(robotoCondensed);
        ((TextView) findViewById(R.id.overlay_description)).setTypeface(robotoCondensed);
        facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));

        showHelpOverlay();

        validationMerchantsWebView = findViewById(R.id.validationMerchantsWebView);
        webViewSpinner = findViewById(R.id.webViewSpinner);

        // Hidden up front so it stays hidden when the merchant list is disabled; getWebViewContent
        // shows it only while a fetch runs.
        webViewSpinner.setVisibility(View.GONE);

        // Only the value 1 enables the merchant list; any other value skips the request and leaves
        // the WebView empty.
        if (MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1) {
            // With operator id 7 and zone "42" the URL ends in
            // getvalidationsiteswebviewcontent?operatorid=7&zoneid=42; without intent extras
            // zoneId is null and is appended as the text "null".
            String url = PRestService.getApiBaseUrl() + "getvalidationsiteswebviewcontent?operatorid=" + Whitelabel.getId() + "&zoneid=" + zoneId;

            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    private void getWebViewContent(final String url) {
        webViewSpinner.setVisibility(View.VISIBLE);

        (new Thread(() -> {
            // A new client per call, shut down in the finally block below whatever the outcome.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(new HttpGet(url));

                InputStream in = response.getEntity().getContent();
                String result;
                if (in != null) {
                    result = convertInputStreamToString(in);
                    PLog.i("Result: " + result);
                    // An empty body hides the WebView entirely, while non-empty HTML is loaded
                    // into it.
                    if (result.length() > 0) {
                        // View changes are posted with runOnUiThread because this code runs on the
                        // background thread.
                        runOnUiThread(() -> {
                            webViewSpinner.setVisibility(View.GONE);
                            initMerchantWebView(result);
                        });
                    } else {
                        runOnUiThread(() -> {
                            validationMerchantsWebView.setVisibility(View.GONE);
                            webViewSpinner.setVisibility(View.GONE);
                        });
                    }
                } else {
                    PLog.i("No response received");
                    runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
                }
            } catch (Exception e) {
                e.printStackTrace();

                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            } finally {
                // Also releases the content stream when reading it failed.
                httpclient.getConnectionManager().shutdown();
            }
        })).start();
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Lines are joined with a line break after each, so "a\nb" stays "a\nb"; the reader
        // decodes with the platform default charset.
        String result = "", line;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = bufferedReader.readLine()) != null)
            result += line + "\n";

        // Only the raw stream is closed; the reader wraps it and holds nothing else to release.
        inputStream.close();
        return result;
    }

    /**
     * Installs the client before loading so that onPageFinished fires for this load. A null base
     * URL loads the HTML as about:blank, so relative links in it have nothing to resolve against.
     */
    private void initMerchantWebView(final String result) {
        validationMerchantsWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden and the view shown only once the page has finished, not
                // when the HTML arrives.
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);

                view.getSettings();
                view.setBackgroundColor(0x00000000); // hack the background to transparent
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

        });

        validationMerchantsWebView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
    }

    /*
     * Discount Me button was clicked...
     */
    public void onValidateButtonClick(View v) {
        // The event is sent before the input check, so empty submissions are counted as well.
        sendAnalyticsEvent(
                new HitBuilders.EventBuilder()
                        .setCategory("discount_screen")
                        .setAction("button_click")
                        .setLabel("discount_me")
                        .setValue(2131231370L)
                        .build()
        );

        // The only check is non-empty text; a code of spaces passes and goes to the server.
        if (isInputValid()) {
            validate();
        } else {
            clearValidateTextBox();
            ViewUtils.alert(ValidationActivity.this,
                    Strings.get(R.string.vw_error_title),
                    Strings.get(R.string.vw_input_error_message));
        }
    }

    private void validate() {
        // Shown on the UI thread before the worker starts; the worker dismisses it once
        // parseResponse returns.
        validateDialog.show();
        PLog.i("parkeentryid = " + parkerEntryId);

        (new Thread(() -> {
            // The network call blocks only the worker thread; parseResponse also runs here, not on
            // the UI thread.
            parseResponse(PRestService.validate(validationTextBox.getText().toString(), parkerEntryId));

            try {
                // The null check covers setDialogsToNull clearing the field while the request was
                // in flight.
                if (validateDialog != null && validateDialog.isShowing()) {
                    validateDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        })).start();
    }

    private void parseResponse(PResponse parkerResponse) {
        JSONObject jsonResp = parkerResponse.response;

        if (jsonResp != null) {
            try {
                // Only a "status" equal to SUCCESS counts as success; the alert's callback then
                // closes this activity.
                if (jsonResp.getInt("status") == StatusCodes.SUCCESS) {
                    ViewUtils.alert(ValidationActivity.this,
                            Strings.get(R.string.vw_success_title),
                            Strings.get(R.string.vw_success_message),
                            this::finish);
                } else {
                    clearValidateTextBox();

                    // Any other status clears the input and passes the response, a title and a
                    // fallback message to ViewUtils.
                    ViewUtils.showApiErrorMessage(jsonResp, Strings.get(R.string.vw_verify_failure_title), Strings.get(R.string.vw_code_error_message));
                }
            } catch (JSONException e) {
                // A missing or non-integer "status" field throws here and falls back to the
                // generic error.
                ViewUtils.showApiErrorMessage();
            }
        } else {
            // A null response object gets the same generic error as malformed JSON.
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result is only logged; any other result closes the Facebook sign-up progress
        // dialog.
        if (resultCode == RESULT_OK) {
            PLog.i("fb session");
        } else {
            dismissFacebookDialog();
        }
    }

    private void clearValidateTextBox() {
        // Posted to the UI thread because parseResponse calls this from the validate worker
        // thread.
        runOnUiThread(() -> {
            validationTextBox.requestFocus();
            validationTextBox.setText("");
            validationTextBox.setSelection(0);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(validationTextBox,InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private boolean isInputValid() {
        return ((validationTextBox.getText()).length() > 0);
    }

    @Override
    public void setDialogsToNull() {
        validateDialog = null;
        facebookSignupDialog = null;
    }

    private void dismissFacebookDialog() {
        try {
            if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
                facebookSignupDialog.dismiss();
            }

        } catch (Exception e) { }
    }

}
