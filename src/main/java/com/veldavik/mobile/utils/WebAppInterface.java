package com.veldavik.mobile.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.widget.PayCitationWebView;

/**
 * Javascript interface that lets the citation payment web page talk to {@link PayCitationActivity}.
 */
public class WebAppInterface {
  private final PayCitationActivity parent;
  /**
   * Tied to the looper of the thread that builds this object, which is expected to be the UI
   * thread.
   */
  private final Handler handler = new Handler();

  public WebAppInterface(final PayCitationActivity parent) {
    this.parent = parent;
  }

  /**
   * Called on a WebView background thread, so UI work is moved to the activity's thread.
   */
  @JavascriptInterface
  public void setHeading(final String heading) {
    parent.runOnUiThread(() -> parent.setHeading(heading));
  }

  @JavascriptInterface
  public void attachFiles() {
    // Don't show the document picker if
    // Android can natively show the
    // attach documents fields
    if (PayCitationWebView.isFileUploadAvailable()) {
      return;
    }

    // The picker opens half a second later, on the UI thread.
    handler.postDelayed(() -> parent.runOnUiThread(() -> parent.showDocumentPickerDialog()), 500L);
  }

  @JavascriptInterface
  public void doneWithTicketing() {
    // Called from the JavaScript thread, not the UI thread.
    parent.finish();
  }
}
