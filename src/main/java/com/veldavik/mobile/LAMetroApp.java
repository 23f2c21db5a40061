/*
 * Launch activity for this build; it extends the shared splash screen and fills its whitelabel
 * hook with the operator id, messaging sender id, analytics tracker and font file names.
 */
package com.veldavik.mobile;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.veldavik.mobile.activity.SplashActivity;
import com.veldavik.mobile.utils.Whitelabel;

/**
 * Entry point that applies this app's whitelabel settings.
 */
public class LAMetroApp extends SplashActivity {
    /**
     * Sets this build's operator id and fonts.
     */
    @Override
    protected void initWhitelabel() {
        // The operator id comes from the generated build config, so these settings apply to this
        // build's operator.
        Whitelabel.setId(BuildConfig.OPERATOR_ID);
        Whitelabel.setCloudMessagingSenderId(getString(R.string.gcm_defaultSenderId));
        Whitelabel.setAnalyticsTracker(GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker));
        Whitelabel.setHasRecentZonesArrow(false);
        // Font names are asset file names; the lighter variants reuse the regular face.
        Whitelabel.setDefaultFont("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontBold("Roboto-Bold.ttf");
        Whitelabel.setDefaultFontHeavy("Roboto-Bold.ttf");
        Whitelabel.setDefaultFontLight("Roboto-Regular.ttf");
        Whitelabel.setDefaultFontLightCondensed("Roboto-Regular.ttf");
        Whitelabel.setHelpFont("Roboto-Regular.ttf");
        Whitelabel.setTitleFont("Roboto-Bold.ttf");
    }
}
