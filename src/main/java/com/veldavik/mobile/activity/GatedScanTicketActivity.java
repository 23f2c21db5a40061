package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans the ticket taken at a gated garage's entry and has the server accept it
 * ("scangatedticket"); the ticket id is kept in {@link GatedSessionController} and payment
 * follows.
 *
 * Extra "isZoneSelectFlow": true when the garage was picked as the zone of a new session (the
 * zone's id is sent with the ticket and payment selection follows at once). Otherwise the answer
 * names the ticket's zone, which is then selected; the gated help is shown here instead of during
 * that selection.
 */
public class GatedScanTicketActivity extends PActivity {

    private boolean isZoneSelectFlow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_scan_ticket);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        isZoneSelectFlow = activityParams.getBoolean("isZoneSelectFlow", false);
        // A step of starting a session gets a back arrow; opened on its own, the side menu.
        setMenuEnabled(!isZoneSelectFlow);
        // These read menuEnabled, so they must come after setMenuEnabled.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.gst_window_title));

        // Zone selection showed the help already in the zone select flow. Its neutral button
        // leaves this screen (ParkingSessionUtils calls navigateBack).
        if (!isZoneSelectFlow && !AppData.getBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG")) {
            ParkingSessionUtils.showGatedHelpDialog();
        }
    }

    public void onScanTicketClick(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(Strings.get(R.string.gst_scan_prompt));
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result is not a scan answer and goes to the default handling.
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled scan has no contents and leaves the screen as it is.
        String barcode = result.getContents();
        if (barcode != null && !barcode.trim().isEmpty()) {
            scanTicket(barcode.trim());
        }
    }

    private void scanTicket(final String barcode) {
        showSpinner(Strings.get(R.string.gst_verifying_ticket));
        PRestService.scanGatedTicket(new HashMap<String, String>() {{
                    put("ticketBarcode", barcode);
                    // Outside the zone select flow no zone is sent, and the answer names the
                    // ticket's zone instead.
                    if (isZoneSelectFlow && Session.getZone() != null) {
                        put("zoneId", Session.getZone().getZoneId());
                    }
                }},
                response -> {
                    hideSpinner();
                    onTicketAccepted(response);
                },
                response -> {
                    hideSpinner();
                    onTicketInSession();
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                });
    }

    /**
     * 200: data.ticketid is the accepted ticket; outside the zone select flow data.zone is the
     * garage it belongs to.
     */
    private void onTicketAccepted(JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            String ticketId = data.getString("ticketid");
            // The zone is parsed before the controller is touched, so a malformed answer leaves
            // any earlier ticket in place.
            PZone ticketZone = isZoneSelectFlow ? null : new PZone(data.getJSONObject("zone"));

            // Cleared first so nothing from an earlier ticket stays with the new one.
            GatedSessionController.getInstance().clear();
            GatedSessionController.getInstance().setTicketId(ticketId);
            if (isZoneSelectFlow) {
                ParkingSessionUtils.beginPaymentMethodSelection();
            } else {
                // With a ticket held, going forward after the selection leads to payment.
                ParkingSessionUtils.selectZone(ticketZone, ParkingSessionUtils::navigateForwardAfterSelectZone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * 204: nothing changed, the ticket already belongs to a running session of this parker, so
     * that session is shown once the parker's status is reloaded.
     */
    private void onTicketInSession() {
        // No ticket is held, because the ticket already belongs to a running session.
        GatedSessionController.getInstance().clear();
        showSpinner(Strings.get(R.string.loading));
        // The status is reloaded first so the session screen shows the running session.
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            Router.goFromRoot(SessionActivity.class);
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }
}
