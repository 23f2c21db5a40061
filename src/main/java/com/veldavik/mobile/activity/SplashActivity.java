/*
 * Runs the app's launch sequence. onCreate prepares fresh per-launch state, and when offline it
 * goes to the no-connection screen and stops. Each onResume then starts a callback chain: operator
 * settings, app settings, an optional single-zone lookup, server strings, an optional split dialog
 * and the location check, ending in navigateForward. navigateForward chooses one branch from the
 * app version, saved login state and operator settings. The locationPermissionAnswered flag links
 * the permission callback to the onResume that follows the system prompt, so the chain is not
 * started a second time.
 */
package com.veldavik.mobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.home.GoParkCityHomeActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.CardType;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.PermitOptions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.gated.GatedUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PActivity {

    /**
     * Request code passed to requestPermissions in checkGPS; onRequestPermissionsResult ignores
     * any other code.
     */
    public static final int REQUEST_LOCATION_PERMISSIONS = 1;

    /**
     * Set by onRequestPermissionsResult and cleared by the next onResume, which then returns
     * without reloading settings.
     */
    private boolean locationPermissionAnswered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this activity is not the root of its task, it finishes at once and nothing below
        // runs, so the launch flow only runs when it starts a task.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_splash);

        // Select the server to connect to
        PRestService.setServerMode();

        initWhitelabel();

        // Runs before the network check, so every launch, even offline, clears the old login keys
        // and gets a new SESSION_ID.
        setAppData();

        logDisplayDensity();

        // No network: show the no-connection screen
        if (!MobileApp.isConnectedToNetwork()) {
            // Calling finish inside onCreate makes Android skip onStart and onResume, so the
            // settings chain is never started while offline.
            Router.goFromRoot(NoConnectionActivity.class);
            finish();
            return;
        }

        // Update the security provider if needed
        ServiceUtils.updateSecurityProviderIfNeeded(() -> {
            // Nothing to do
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen repeats the whole settings, strings
        // and navigation chain; the resume after the location permission answer skips it, since
        // the answer itself goes forward.
        if (locationPermissionAnswered) {
            locationPermissionAnswered = false;
            return;
        }
        // A successful load continues in getWhitelabelAppSettings, and a failed one shows the
        // no-connection screen instead.
        Whitelabel.loadOperatorSettings(
                this::getWhitelabelAppSettings,
                () -> Router.goFromRoot(NoConnectionActivity.class));
    }

    @Override
    public void navigateForward() {
        // Open the given parker entry after login
        if (activityParams.containsKey("parkerentryid")) {
            // The parkerentryid launch parameter is stored as the after-login target, so finishing
            // login opens SessionActivity with that entry instead of the normal destination.
            Session.setAfterLoginIntent(
                    Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                        put("parkerentryid", activityParams.getInt("parkerentryid"));
                    }})
            );
        }

        // Fleet apps read their minimum version from a separate key in the whitelabel operator
        // settings; other apps use the MobileApp operator settings.
        final String minVersion;
        if (Whitelabel.isFleetApp()) {
            minVersion = Whitelabel.getOperatorSettings().getString(
                    "android_minversion_fleet");
        } else {
            minVersion = MobileApp.getOperatorSettings().getMinimumVersion();
        }

        // The version check comes before every other branch, so an outdated app stops at the
        // update alert even when a login is saved.
        if (!ViewUtils.passedMinVersionCheck(Utils.getAppVersion(), minVersion)) {
            notifyUserToUpdateApp();

        } else if (LoginUtils.isNonFacebookAccountValid()
                && AppData.getBoolean("LOGIN_AUTOMATICALLY")) {
            // User is logged in
            logInWithPin(AppData.getString("PIN"));

        } else if (LoginUtils.isFacebookAccountValid()) {
            // User logged in with Facebook
            LoginUtils.logInWithFacebook();

        } else if (Whitelabel.hasHomeActivity()) {
            // This branch comes before the LoginActivity branch, so a valid account with automatic
            // login off goes to the whitelabel home activity when there is one.
            Router.goFromRoot(Whitelabel.getHomeActivityClass());

        } else if (LoginUtils.isNonFacebookAccountValid()) {
            // Account exists but automatic login is off
            Router.goFromRoot(LoginActivity.class);

        } else if (shouldGoToCountrySelection()) {
            // Country selection is not skipped for this app
            Router.goFromRoot(CountrySelectionActivity.class);

        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            // Reached only when there is no usable saved login and country selection is skipped.
            Router.goFromRoot(ParkingMapActivity.class);

        } else if (Whitelabel.getId() == 651) {
            // Skip the welcome screen for GoPark City
            Router.goFromRoot(GoParkCityHomeActivity.class);

        } else {
            // Otherwise show the Welcome screen
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    /**
     * Returns true unless the manifest meta-data flag is set to true; when the flag is missing it
     * defaults to false, so country selection is shown.
     */
    private boolean shouldGoToCountrySelection() {
        return !Utils.getMetaDataBoolean("com.brirotix.skip_country_selection", false);
    }

    private void logDisplayDensity() {
        // Used only for logging. For example, a device reporting 240 dpi matches DENSITY_HIGH and
        // logs "HDPI", while an unlisted value such as 300 falls to the default branch and logs
        // "300".
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                PLog.i("Display Density", "LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                PLog.i("Display Density", "MDPI/Default");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                PLog.i("Display Density", "HDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                PLog.i("Display Density", "XHDPI");
                break;
            case DisplayMetrics.DENSITY_280:
                PLog.i("Intermediate Display Density", "280 between HIGH and XHIGH");
                break;
            case DisplayMetrics.DENSITY_360:
                PLog.i("Intermediate Display Density", "360 between XHIGH and XXHIGH");
                break;
            case DisplayMetrics.DENSITY_400:
                PLog.i("Intermediate Display Density", "400 between XHIGH and XXHIGH");
                break;
            case DisplayMetrics.DENSITY_420:
                PLog.i("Intermediate Display Density", "420 between XHIGH and XXHIGH");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                PLog.i("Display Density", "XXHDPI");
                break;
            case DisplayMetrics.DENSITY_560:
                PLog.i("Intermediate Display Density", "560 between XXHIGH and XXXHIGH");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                PLog.i("Display Density", "XXXHDPI");
                break;
            default:
                PLog.i("Unknown Display Density",
                        Integer.toString(getResources().getDisplayMetrics().densityDpi));
        }
    }

    /**
     * Called on every onCreate that passes the task-root check, before any network call.
     */
    private void setAppData() {
        // Clear out any old session identifiers
        AppData.remove("SESSION_KEY",
                "PERMITS_ENABLED",
                "PERMITS_SUBDOMAIN",
                "USER_IS_LOGGED_IN");
        // A new random UUID is stored on each launch, replacing the previous one.
        AppData.setString("SESSION_ID", UUID.randomUUID().toString());

        // Defaults are written only when the key is absent, so a value the user set to false is
        // kept across launches.
        if (!AppData.has("APPLICATION_REMINDERS_ENABLED")) {
            AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", true);
        }

        if (!AppData.has("REMINDER_SOUND")) {
            AppData.setBoolean("REMINDER_SOUND", true);
        }
    }

    /**
     * Called from onCreate before setAppData; it is empty here, and subclasses can override it.
     */
    protected void initWhitelabel() {}

    /**
     * Sends the locally stored strings version, or "0.0" when none is stored. Both of the first
     * two callbacks continue to checkSplashDialog, so only the error handler stops the chain.
     */
    private void getServerStrings() {
        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", Strings.isPresent("0_version") ? Strings.get("0_version") : "0.0");
        }}, response -> checkSplashDialog(),
                response -> checkSplashDialog(),
                ViewUtils::showApiErrorMessage);
    }

    /**
     * Confirming the alert opens the store URL from operator settings and finishes the splash
     * screen; no other navigateForward branch runs in this case.
     */
    private void notifyUserToUpdateApp() {
        ViewUtils.alert(this,
                Strings.get(R.string.splash_minimum_version_fail_header),
                Strings.get(R.string.splash_minimum_version_fail_message, Strings.get(R.string.app_name)),
                () -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
                    startActivity(intent);
                    finish();
                });
    }

    /**
     * Each optional key is applied only when it is present and non-null. Missing permit options
     * therefore leave PERMITS_ENABLED and PERMITS_SUBDOMAIN in the state setAppData left them,
     * which is cleared.
     */
    private void getWhitelabelAppSettings() {
        PRestService.getWhitelabelAppSettings(response -> {
            try {
                final JSONObject data = response.getJSONObject("data");
                if (data == null) {
                    ViewUtils.showApiErrorMessage();
                    return;
                }

                if (data.has("cardTypes") && !data.isNull("cardTypes")) {
                    // Set operator-defined card types
                    CardType.setDefinedCardTypes(data.getJSONArray("cardTypes"));
                }

                if (data.has("sideMenuLinks") && !data.isNull("sideMenuLinks")) {
                    // Set side menu items
                    AppData.setString("SIDEMENU_LINKS",
                            data.getJSONArray("sideMenuLinks").toString());
                }

                if (data.has("permitOptions") && !data.isNull("permitOptions")) {
                    PermitOptions options = new PermitOptions(data.getJSONObject("permitOptions"));
                    AppData.setBoolean("PERMITS_ENABLED", options.isEnabledInApp());
                    AppData.setString("PERMITS_SUBDOMAIN", options.getSubdomain());
                }

                // If we have the single zone ID, load it and get the strings
                if (Whitelabel.hasSingleZoneNumber()) {
                    // The zone lookup runs first, and getServerStrings is called only after the
                    // zone has been stored.
                    loadWhitelabelSingleZone();
                } else {
                    getServerStrings();
                }

                // Runs as soon as the strings or zone request has been started, without waiting
                // for it to finish.
                GatedUtils.setupPubNub();

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    /**
     * Looks up the configured single zone number. Only a successful parse continues to
     * getServerStrings; a parse error or request error ends the chain with an API error.
     */
    private void loadWhitelabelSingleZone() {
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
        }}, response -> {
            try {
                Whitelabel.setSingleZone(new PZone(response.getJSONObject("data")));
                getServerStrings();
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    private void checkSplashDialog() {
        // The split dialog is limited to whitelabel id 237, and it also needs the operator setting
        // enabled and the user not having picked parking before.
        if (Whitelabel.getId() == 237) {
            boolean disableSplitDialog = AppData.getBoolean("DISABLE_APP_SPLIT_DIALOG",
                    false);
            if (Whitelabel.getOperatorSettings().isEnabled("show_app_split_dialog")
                    && !disableSplitDialog) {
                PDialog dialog = new PDialog(this,
                        Strings.get(R.string.app_split_dialog_title),
                        Strings.get(R.string.app_split_dialog_message));
                dialog.manuallyDismissDialog = true;
                dialog.shouldStackButtons = true;
                // Picking parking stores DISABLE_APP_SPLIT_DIALOG, so later launches skip the
                // dialog, and then the chain continues.
                dialog.okCallback = () -> {
                    AppData.setBoolean("DISABLE_APP_SPLIT_DIALOG", true);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    checkGPS();
                };
                // Picking transit opens the package named in settings. getLaunchIntentForPackage
                // returns null when that package is not installed, and then the store URL is
                // opened instead. This path neither continues the chain nor finishes the activity.
                dialog.cancelCallback = () -> {
                    String transitDeeplink = Whitelabel.getOperatorSettings()
                            .getString("transit_deeplink_android");
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(transitDeeplink);

                    if (launchIntent == null) {
                        launchIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(Whitelabel.getOperatorSettings()
                                        .getString("transit_deeplink_android_playstore_url")));
                    }
                    startActivity(launchIntent);
                };
                dialog.setPositiveButtonText(
                        Strings.get(R.string.app_split_dialog_parking_button_title));
                dialog.setNegativeButtonText(
                        Strings.get(R.string.app_split_dialog_transit_button_title));
                dialog.show();
                // Returning here means checkGPS runs only from the dialog's parking choice while
                // the dialog is in use.
                return;
            }
        }

        checkGPS();
    }

    /**
     * The GPS service is started, and navigation follows at once without waiting for a location
     * fix.
     */
    private void startGPS() {
        ServiceUtils.startGPSService(GPSService.class, this, this, false);
        navigateForward();
    }

    /**
     * When the operator disables mobile GPS, no permission is checked or requested. Otherwise a
     * granted permission starts GPS, a previously denied permission shows the explanation dialog,
     * and any other case shows the system prompt, whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkGPS() {
        if (!Whitelabel.getOperatorSettings().isEnabled("mobilegpsenabled")) {
            navigateForward();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            startGPS();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // We've requested permissions before, but were denied
            showGPSDialog(() -> {
                // Nothing to do
            }, this::navigateForward);

        } else {
            // Request permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSIONS);
        }
    }

    /**
     * Both the error and the failure callbacks remove the saved PIN and the automatic-login flag,
     * so the next launch does not retry the same login, and then open LoginActivity.
     */
    private void logInWithPin(final String pin) {
        showSpinner(Strings.get(R.string.lw_progress_message));
        LoginUtils.logInWithPin(pin,
                () -> { // Success
                    hideSpinner();
                    LoginUtils.loginComplete();
                },
                () -> { // Error
                    hideSpinner();
                    AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
                    Router.goFromRoot(LoginActivity.class);
                },
                () -> { // Failure
                    hideSpinner();
                    AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
                    Router.goFromRoot(LoginActivity.class);
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            // The flag is set before navigating so that the onResume following the closed prompt
            // returns early.
            locationPermissionAnswered = true;
            // An empty result array, which Android delivers when the request is interrupted, is
            // treated as a denial and leads to navigateForward.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGPS();
            } else {
                navigateForward();
            }
        }
    }

}
