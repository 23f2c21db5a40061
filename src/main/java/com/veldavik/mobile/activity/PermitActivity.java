/*
 * Shows the permits site in a WebView, signed in through cookies that carry the stored session and
 * verification keys. onCreate reads the subdomain from AppData and lets an intent extra override
 * it, then picks the title button and builds the WebView. setCookies and getUrl both derive the
 * host from that subdomain, so the cookies match the host that gets loaded. The fromParkingFlow
 * flag, also read from the intent, decides both the title button and where back navigation goes.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermitActivity extends PActivity {

    private WebView permitWebView;

    //intent parameters
    private boolean fromParkingFlow = false;
    /**
     * Empty means the bare production domain. A non-blank value is prefixed as "value." to both
     * the cookie domain and the URL host.
     */
    private String subdomain = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit);
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.permits_title));
        // Read before getIntentData so that an intent extra replaces the stored value.
        subdomain = AppData.getString("PERMITS_SUBDOMAIN");
        getIntentData();
        setTitleButton();
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        permitWebView.onResume();
    }

    @Override
    protected void onPause() {
        permitWebView.onPause();
        super.onPause();
    }

    private void getIntentData() {
        // Without extras, both fields keep their defaults: not from the parking flow, and the
        // AppData subdomain.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(bundle.containsKey("fromParkingFlow")) {
                fromParkingFlow = bundle.getBoolean("fromParkingFlow");
            }
            if(bundle.containsKey("subdomain")) {
                subdomain = bundle.getString("subdomain");
            }
        }
    }

    private void setTitleButton(){
        if(fromParkingFlow){
            findViewById(R.id.menuButton).setVisibility(View.GONE);
            findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.backButton).setVisibility(View.GONE);
            findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
            // Only the menu path enables the side menu. In the parking flow the back button takes
            // its place.
            setMenuEnabled(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){
        permitWebView = findViewById(R.id.permitWebView);
        permitWebView.getSettings().setJavaScriptEnabled(true);

        //setup caching
        permitWebView.getSettings().setAppCacheEnabled(true);
        permitWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());

        permitWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // ends connection on SSL error
                handler.cancel();
            }
        });

        //cookie params
        HashMap<String, String> postParams = new HashMap<>();
        // Cookies are set before loadUrl so the first request to the permits host already carries
        // both keys.
        postParams.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        postParams.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
        setCookies(postParams);

        //url params
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("parkingapprequest", "1");
        String url = getUrl(urlParams);
        permitWebView.loadUrl(url);
    }

    private void setCookies(HashMap<String, String> params){
        // For example, subdomain "city" gives "city." followed by the prod_rmc_domain string,
        // while a blank subdomain gives that string alone.
        String domain = (!subdomain.trim().isEmpty() ? subdomain + "." : "")
                + getString(R.string.prod_rmc_domain);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the WebView rejects third-party cookies by default, so they
            // are allowed here for this view.
            cookieManager.setAcceptThirdPartyCookies(permitWebView, true);
        }

        for (Map.Entry<String, String> param : params.entrySet()) {
            // Values are URI-encoded so characters such as ';' or ',' in a key cannot break the
            // cookie string.
            String paramValue = Uri.encode(param.getValue());
            cookieManager.setCookie(domain, param.getKey() + "=" + paramValue);
        }
    }

    private String getUrl(HashMap<String, String> params){
        String url = (!subdomain.trim().isEmpty() ? "https://" + subdomain + "." : "https://")
                + getString(R.string.prod_rmc_domain);
        if(params.size() > 0){
            url += "?";
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                url += pair.getKey() + "=" + pair.getValue();
                if(it.hasNext()){
                    url += "&";
                }
            }
        }
        return url;
    }

    @Override
    public void navigateBack() {
        // Back from the parking flow goes to the rate shortcuts; from the menu it is a plain back.
        if (fromParkingFlow) {
            RateShortcutUtils.getRateShortcuts();
        } else {
            super.navigateBack();
        }
    }
}
