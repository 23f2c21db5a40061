package com.veldavik.mobile.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The web view of the citation payment site: JavaScript and DOM storage on, page events and
 * downloads handed to a {@link Listener}, and the page's file inputs answered through the system
 * file picker started from the listener's activity.
 */
public class PayCitationWebView extends WebView {

    /**
     * Page events of the web view; every method runs on the UI thread.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

        /**
         * A link this view does not open itself (a scheme other than http or https).
         */
        void onExternalPageRequest(String url);
    }

    private static final int FILE_CHOOSER_REQUEST_CODE = 51426;

    /**
     * Held weakly so the view does not keep a finished activity alive; the file picker is then
     * refused.
     */
    private WeakReference<Activity> activity;
    private Listener listener;
    private ValueCallback<Uri[]> filePathCallback;

    public PayCitationWebView(Context context) {
        super(context);
        init();
    }

    public PayCitationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PayCitationWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The activity starts the file picker and must hand its results to
     * {@link #onActivityResult(int, int, Intent)}.
     */
    public void setListener(Activity activity, Listener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
    }

    /**
     * True where the web view shows the page's file inputs itself (onShowFileChooser, API 21 and
     * later), so the app needs no picker of its own.
     */
    public static boolean isFileUploadAvailable() {
        // Below API 21 the page's file inputs get no picker from this class.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    /**
     * Sets each name=value as a cookie of the url, before the page is loaded.
     */
    public void setCookies(String url, HashMap<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        // Writes the cookies to storage now instead of waiting for the periodic sync.
        cookieManager.flush();
    }

    /**
     * With preventCaching, a "nocache" query parameter with the current time is added before any
     * fragment, so the page is fetched and started afresh rather than taken from the cache or
     * treated as a change of fragment only.
     */
    public void loadUrl(String url, boolean preventCaching) {
        loadUrl(preventCaching ? makeUrlUnique(url) : url);
    }

    /**
     * Detaches and destroys the view; it must not be used afterwards.
     */
    public void onDestroy() {
        // Removed from its parent first, because a WebView should not be destroyed while it is
        // still attached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * Answers the page's pending file input with the picked files, or with none when the picker
     * was cancelled. Results of other requests are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // Stays null on cancel or on an empty result, which tells the web view that no file was
        // chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clipData = intent.getClipData();
            // A multiple selection arrives as ClipData; a single pick arrives in getData().
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            }
        }
        filePathCallback.onReceiveValue(results);
        // Cleared so the same request is never answered twice.
        filePathCallback = null;
    }

    private static String makeUrlUnique(String url) {
        // For example, "page?a=1#top" becomes "page?a=1&nocache=<millis>#top", and "page" becomes
        // "page?nocache=<millis>".
        int fragmentStart = url.indexOf('#');
        String address = fragmentStart < 0 ? url : url.substring(0, fragmentStart);
        String fragment = fragmentStart < 0 ? "" : url.substring(fragmentStart);
        return address + (address.contains("?") ? "&" : "?") + "nocache=" + System.currentTimeMillis() + fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web pages open in this view; mailto:, tel: and the like go to the listener.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // False lets the web view load the page itself.
                    return false;
                }
                if (listener != null) {
                    listener.onExternalPageRequest(url);
                }
                // True stops the web view from loading the link, so with no listener the link is
                // dropped.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                Activity host = activity != null ? activity.get() : null;
                if (host == null) {
                    // Returning false leaves the request to the web view, which then cancels the
                    // file input.
                    return false;
                }
                // The web view expects one answer per request, so an older unanswered one gets none.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                // The intent is built from the file input's accept types.
                Intent intent = params.createIntent();
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    // A multiple-file input lets the picker return several files.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    host.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    // No result will come, and returning false means this callback must not be
                    // answered later.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (listener != null) {
                listener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }
}
