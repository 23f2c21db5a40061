/*
 * Shows details of the current parking zone and a server-supplied HTML block in a WebView.
 * initComponents reads the zone from Session, fills either the ParkRight layout from an
 * AvailabilityZoneItem (a bundled mock in the tutorial flow) or the default layout from the PZone,
 * then starts a background download of the HTML. Whether availabilityZoneItem is non-null then
 * decides the request URL, the zone-check parameters and the directions target in the later
 * methods. The WebView field is assigned on the UI thread only once non-empty content arrives,
 * which is why the lifecycle methods check it for null.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends PActivity {
    /**
     * Null until the downloaded HTML is shown; assigned only on the UI thread.
     */
    private WebView zoneInfoWebView;
    private PZone zone;
    /**
     * Set only in the ParkRight flow; its nullness switches the URL, zone check and directions
     * between the two flows.
     */
    private AvailabilityZoneItem availabilityZoneItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_info);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is forwarded pause and resume only after content loaded, since the field is
        // null before that.
        if (zoneInfoWebView != null) zoneInfoWebView.onResume();
    }

    @Override
    protected void onPause() {
        if (zoneInfoWebView != null) zoneInfoWebView.onPause();
        super.onPause();
    }

    private void initComponents() {
        // The zone is read in both flows, so the null checks in the helper methods cover a session
        // with no zone.
        zone = Session.getZone();
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            buildParkRightZoneInfoOptions();
        } else {
            buildDefaultZoneInfoOptions();
        }
        getWebViewContent();
    }

    private void buildDefaultZoneInfoOptions() {
        // A single-space zone swaps the screen title for the space title.
        if (isSingleSpaceZone()) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zi_space_title));
        }

        ((TextView) findViewById(R.id.zoneName)).setText(zone.getName());
        ((TextView) findViewById(R.id.zoneOperator)).setText(Strings.get(R.string.zi_operator_label, zone.getOperatorName()));
        ((TextView) findViewById(R.id.zoneNumber)).setText(Strings.get(R.string.zi_zone_number_label, zone.getZoneNumber()));

        String city = zone.getCity();
        String state = zone.getStateAbbreviation();
        // Address shows only when both parts are present; empty text and the literal text "null"
        // count as missing.
        if (city != null && !city.isEmpty() && !city.equals("null") && state != null && !state.isEmpty() && !state.equals("null")) {
            TextView out = ((TextView) findViewById(R.id.zoneAddress));
            out.setText(Strings.get(R.string.zi_address_label, city, state));
            out.setVisibility(View.VISIBLE);
        }

        // The number is formatted by the operator's country ISO code; a null, empty or "null"
        // result falls back to the "na" text.
        String phoneNumber = PhoneNumberUtils.formatPhoneNumber(zone.getContactNumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
        if (phoneNumber == null || phoneNumber.isEmpty() || phoneNumber.equals("null")) phoneNumber = Strings.get(R.string.na);
        ((TextView) findViewById(R.id.zoneContact)).setText(Strings.get(R.string.zi_phone_number_label, phoneNumber));

        String occupancyText = getOccupancyText();
        // An empty result, from an unknown occupancy method id, keeps the occupancy row hidden.
        if (!"".equals(occupancyText)) {
            TextView out = ((TextView) findViewById(R.id.zoneOccupancy));
            // The placeholder is replaced by hand instead of passed as a format argument, so the
            // occupancy text is inserted as is.
            out.setText(Strings.get(R.string.zi_occupied_spaces).replace("%1$s", occupancyText));
            out.setVisibility(View.VISIBLE);
        }

        // Any negative count keeps the available-spaces row hidden; zero or more is shown.
        if (zone.getAvailableSpaces() > -1) {
            TextView out = ((TextView) findViewById(R.id.zoneAvailableSpaces));
            out.setText(Strings.get(R.string.zi_available_spaces, zone.getAvailableSpaces()));
            out.setVisibility(View.VISIBLE);
        }

        if (zone.getFreeFormInfo() != null && !zone.getFreeFormInfo().equals("") && !zone.getFreeFormInfo().equals("null")) {
            TextView out = ((TextView) findViewById(R.id.zoneFreeFormInfo));
            out.setText(Strings.get(zone.getFreeFormInfo()));
            out.setVisibility(View.VISIBLE);
        }

        PPButton selectZoneButton = (PPButton) findViewById(R.id.selectZoneButton);
        // Zone type id "1" relabels the button for ticket scanning; the button stays otherwise
        // usable.
        if (zone.getZoneTypeId().equals("1")) {
            selectZoneButton.setText(Strings.get("zi_scan_ticket_button_text"));
        }
        // The select button is removed when the zone is not mobile-enabled (getMobile is 0) or the
        // caller passed disableZoneSelect.
        if (zone.getMobile() == 0 || activityParams.getBoolean("disableZoneSelect", false)) {
            selectZoneButton.setVisibility(View.GONE);
        }

        // Directions need both the get-directions and find-parking settings; either one off hides
        // the button.
        if (!zone.getOperatorSettings().isGetDirectionsEnabled() || !zone.getOperatorSettings().isFindParkingEnabled()) {
            findViewById(R.id.getDirectionsButton).setVisibility(View.GONE);
        }

        // Hiding the info items here pairs with shouldRemoveWebViewMargins, which lets the WebView
        // take the full width.
        if (zone.getOperatorSettings().isHideZoneInfoOptionsEnabled()) {
            findViewById(R.id.zoneInfoItemsContainer).setVisibility(View.GONE);
        }
    }

    private void buildParkRightZoneInfoOptions() {
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // The tutorial flow builds the item from a bundled raw JSON resource instead of
                // the session item.
                availabilityZoneItem = new AvailabilityZoneItem(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_zone_info)));
            } catch (Exception e) {
            }
        } else {
            availabilityZoneItem = (AvailabilityZoneItem) Session.getZoneItem();
        }

        ((TextView) findViewById(R.id.zoneName)).setText(availabilityZoneItem.getZoneName());

        // The tutorial always shows the favorite icon as enabled, whatever the mock item holds.
        if (availabilityZoneItem.isFavorited() || activityParams.getBoolean("tutorialFlow", false)) {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_enabled);
        } else {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_disabled);
        }

        if (availabilityZoneItem.isPaid()) {
            findViewById(R.id.payButton).setVisibility(View.VISIBLE);
        }
    }

    private void getWebViewContent() {
        // The download runs on a new thread because blocking network calls are not allowed on the
        // UI thread.
        new Thread(() -> {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                String url = PRestService.getApiBaseUrl();
                if (availabilityZoneItem != null) { // Park-Right flow
                    // Both branches already contain the "?" query start, so the shared suffix
                    // below begins with "&"; for example zone 12 of operator 3 gives
                    // "getzoneinfowebviewcontent?zoneid=12&operator_id=3&interface=android&...".
                    url = url + "getparkopediaspaceinfo?operatorId=" + Whitelabel.getId() + "&parkopedia_id=" + availabilityZoneItem.getParkopediaId();
                } else { // Default Whitelabels
                    url = url + "getzoneinfowebviewcontent?zoneid=" + zone.getZoneId() + "&operator_id=" + zone.getOperatorId();
                    if (isSingleSpaceZone()) {
                        url += "&spacenumber=" + zone.getSingleSpaceNumber();
                    }
                }
                // Installation id and locale go with every request, so the server can return
                // content in the device language.
                url += "&interface=android&app_uuid=" + Utils.getInstallationId() + "&locale=" + LocaleUtils.getLocale();

                HttpResponse response = httpclient.execute(new HttpGet(url));
                String zoneContentHtml = convertInputStreamToString(response.getEntity().getContent());
                // An empty body leaves the WebView unset, and any exception above is ignored, so
                // the screen simply shows no HTML.
                if (zoneContentHtml.length() > 0) initZoneInfoWebView(zoneContentHtml);
            } catch (Exception e) {
            } finally {
                // Also releases the content stream when reading it failed.
                httpclient.getConnectionManager().shutdown();
            }
        }).start();
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // A null stream yields an empty string, which the caller treats as no content.
        if(inputStream == null) return "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // readLine removes line breaks, so each line is joined back with one, which keeps the
        // content of a pre block or a // script comment as it was.
        while((line = bufferedReader.readLine()) != null) {
            // A newline follows every line, the last one included, so "a" then "b" becomes
            // "a\nb\n".
            result += line + "\n";
        }
        inputStream.close();
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initZoneInfoWebView(final String contentHtml) {
        runOnUiThread(() -> {
            // Looked up here rather than in onCreate, so the field stays null until content
            // exists.
            zoneInfoWebView = (WebView) findViewById(R.id.zoneInfoWebView);

            if (shouldRemoveWebViewMargins()) {
                // Replacing the layout params with zero margins makes the WebView fill the width
                // when the info items are hidden.
                LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                webViewLayoutParams.setMargins(0, 0, 0, 0);
                zoneInfoWebView.setLayoutParams(webViewLayoutParams);
            }

            zoneInfoWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // The WebView is made visible only after its page finished, so partly rendered
                    // content is not shown.
                    view.setVisibility(View.VISIBLE);
                }

                public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError sslError) {
                    // Cancelling the handler stops loading any resource whose certificate check
                    // failed.
                    sslHandler.cancel();
                }
            });

            zoneInfoWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // A page alert is shown as the app's own dialog; cancelling the result and
                    // returning true keeps the WebView from showing its own.
                    ViewUtils.alert(MobileApp.getActivityContext(), "", message);
                    result.cancel();
                    return true;
                }
            });

            zoneInfoWebView.getSettings().setJavaScriptEnabled(true);
            zoneInfoWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // The HTML is loaded from the string with no base URL, so relative links in it have no
            // base to resolve against.
            zoneInfoWebView.loadDataWithBaseURL(null, contentHtml, "text/html", "UTF-8", null);
        });
    }

    private String getOccupancyText() {
        // Method ids "2" and "3" give the occupied count when total spaces is above 0 and occupied
        // is 0 or more, otherwise the low text; "4", "5" and "6" map to low, medium and high; any
        // other id gives an empty string.
        switch (zone.getOccupancyInputMethodId()) {
            case "2":
            case "3":
                // numeric
                if (zone.getTotalSpaces() > 0 && zone.getOccupiedSpaces() > -1) {
                    return "" + zone.getOccupiedSpaces();
                }
                return Strings.get(R.string.fp_occupancy_low);
            case "4":
                return Strings.get(R.string.fp_occupancy_low);
            case "5":
                return Strings.get(R.string.fp_occupancy_medium);
            case "6":
                return Strings.get(R.string.fp_occupancy_high);
            default:
                return "";
        }
    }

    private boolean isSingleSpaceZone() {
        // Null-safe so callers can use it in the ParkRight flow, where the session zone may be
        // absent.
        return zone != null && zone.isSingleSpaceZone();
    }

    private boolean shouldRemoveWebViewMargins() {
        // Ties the WebView margins to the same operator setting that hides the info items.
        return zone != null && zone.getOperatorSettings().isHideZoneInfoOptionsEnabled();
    }

    public void onSelectZoneButtonClick(final View view) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            // Parameter choice: the ParkRight zone id first, then the space number for
            // single-space zones, otherwise the default zone id.
            if (availabilityZoneItem != null) {
                // Use Park-Right ZoneId
                put("zoneId", availabilityZoneItem.getZoneId());
            } else if (isSingleSpaceZone()) {
                put("zoneNumber", zone.getSingleSpaceNumber());
            } else {
                put("zoneId", zone.getZoneId());
            }
        }}, (JSONObject response) -> {
            hideSpinner();
            try {
                // The verified zone from the response replaces the shown one, and selectZone then
                // calls the forward navigation step.
                ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
            } catch (JSONException e) {
                // A malformed response only prints the stack trace; the spinner is already hidden
                // and no message appears.
                e.printStackTrace();
            }
        }, (JSONObject response) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    public void onDirectionsButtonClick(final View view) {
        // The route starts at the user's current location and ends at the zone's coordinates, in
        // the "origin/destination/" path form of the map directions URL.
        final LatLng userLocation = LocaleUtils.getUserLocation();
        double zoneLatitude;
        double zoneLongitude;
        if (availabilityZoneItem != null) { // Park-Right flow
            zoneLatitude = availabilityZoneItem.getPosition().latitude;
            zoneLongitude = availabilityZoneItem.getPosition().longitude;
        } else { // Default Whitelabels
            zoneLatitude = zone.getLatitude();
            zoneLongitude = zone.getLongitude();
        }
        // ACTION_VIEW hands the URL to whatever app handles it, such as a browser or maps app.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/" + userLocation.latitude + "," + userLocation.longitude + "/" + zoneLatitude + "," + zoneLongitude + "/"));
        startActivity(intent);
    }

    public void onToggleFavorite(final View view) {
        // The icon is redrawn from the item's state after toggling, so it matches isFavorited
        // whatever toggleFavorited did.
        availabilityZoneItem.toggleFavorited();
        ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(availabilityZoneItem.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
    }
}
