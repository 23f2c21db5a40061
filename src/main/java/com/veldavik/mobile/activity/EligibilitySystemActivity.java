/*
 * Fetches the parker's own discounts and the ones still open to them with two blocking requests on
 * a background thread. It then builds one flat list of header rows and deal rows on the UI thread
 * for the adapter to show. Every row button calls back into onEligibilityButtonClick, which tells
 * an enroll from an activate by the button's tag. Each change goes through changeDeals, whose
 * success starts loadDeals again. The eligibilities list is changed only in showDeals, which runs
 * on the UI thread, before the adapter is notified.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Eligibility discounts, opened from the profile: the parker's own discounts
 * ("getidentifiers"), then the ones they may still join ("getallavailabledeals"). ENROLL asks for
 * the partner's id of the parker and sends it ("getassociates"); ACTIVATE makes an own discount
 * the default ("setdefaultdeal"). The list is reloaded after each change.
 */
public class EligibilitySystemActivity extends PActivity {

    /**
     * Filled in place by showDeals; the adapter given this same list at creation is told of each
     * change through notifyDataSetChanged.
     */
    private final ArrayList<PEligibility> eligibilities = new ArrayList<>();
    private PEligibilityListAdapter eligibilityListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_system);
        setupUI(findViewById(R.id.parent));
        initComponents();
        loadDeals();
    }

    private void initComponents() {
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.elig_window_title));
        ListView eligibilityList = findViewById(R.id.eligibilityList);
        // The adapter gets onEligibilityButtonClick as the click handler for the buttons on its
        // rows.
        eligibilityListAdapter = new PEligibilityListAdapter(this, eligibilities, this::onEligibilityButtonClick);
        eligibilityList.setAdapter(eligibilityListAdapter);
    }

    private void loadDeals() {
        showSpinner(Strings.get(R.string.loading));
        // Both requests block, so they run one after the other on a new thread, started again on
        // every reload. Their answers reach the UI thread together, so showDeals always sees both.
        new Thread(() -> {
            PResponse parkerDeals = PRestService.getIdentifiers();
            PResponse availableDeals = PRestService.getAllAvailableDeals();
            runOnUiThread(() -> showDeals(parkerDeals, availableDeals));
        }).start();
    }

    /**
     * The spinner is hidden first so that it goes away on every return path. If the parker's own
     * answer fails, the other answer is not looked at, so only one error is shown. Any failure
     * leaves the list with its previous rows.
     */
    private void showDeals(PResponse parkerDeals, PResponse availableDeals) {
        hideSpinner();
        JSONArray parkerData = getDeals(parkerDeals);
        if (parkerData == null) {
            return;
        }
        JSONArray availableData = getDeals(availableDeals);
        if (availableData == null) {
            return;
        }

        ArrayList<PEligibility> parkerRows = new ArrayList<>();
        ArrayList<PEligibility> availableRows = new ArrayList<>();
        try {
            // Example: own rows with verification ids A and B and available rows A, B and C leave
            // only C in the available section.
            Set<String> joinedVerificationIds = new HashSet<>();
            for (int i = 0; i < parkerData.length(); i++) {
                PEligibility eligibility = new PEligibility(parkerData.getJSONObject(i));
                parkerRows.add(eligibility);
                joinedVerificationIds.add(eligibility.getVerification_id());
            }
            // A discount the parker has joined is listed once, under their own.
            for (int i = 0; i < availableData.length(); i++) {
                PEligibility eligibility = new PEligibility(availableData.getJSONObject(i));
                if (!joinedVerificationIds.contains(eligibility.getVerification_id())) {
                    availableRows.add(eligibility);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
            return;
        }

        // The own header and rows come first, then the available header and rows. Example: no own
        // rows and two available rows give three entries, a header and two deals. When both
        // sections are empty, the list holds a single no-deals row.
        eligibilities.clear();
        if (!parkerRows.isEmpty()) {
            eligibilities.add(new PEligibility(Strings.get(R.string.elig_my_deals_header)));
            eligibilities.addAll(parkerRows);
        }
        if (!availableRows.isEmpty()) {
            eligibilities.add(new PEligibility(Strings.get(R.string.elig_available_deals_header)));
            eligibilities.addAll(availableRows);
        }
        if (eligibilities.isEmpty()) {
            eligibilities.add(new PEligibility(Strings.get(R.string.elig_no_deals)));
        }
        eligibilityListAdapter.notifyDataSetChanged();

        // Header rows are skipped here; images are loaded only for deal rows, after the adapter
        // has been notified.
        for (PEligibility eligibility : eligibilities) {
            if (!eligibility.isHeader()) {
                eligibility.loadImage(eligibilityListAdapter);
            }
        }
    }

    /**
     * The "data" rows of a 200 answer; a 404 means no discounts. Otherwise the error is shown and
     * null returned.
     */
    private JSONArray getDeals(PResponse response) {
        // A missing body shows the generic error.
        if (response.response == null) {
            ViewUtils.showApiErrorMessage();
            return null;
        }
        // optInt gives 0 when status is absent, which matches neither code and so ends as an
        // error.
        int status = response.response.optInt("status");
        if (status == StatusCodes.SUCCESS) {
            JSONArray data = response.response.optJSONArray("data");
            return data != null ? data : new JSONArray();
        } else if (status == StatusCodes.NOT_FOUND) {
            return new JSONArray();
        }
        ViewUtils.showApiErrorMessage(response.response);
        return null;
    }

    /**
     * ENROLL buttons carry "partner_name<verification_id<vt_logo<signup_instruction", ACTIVATE
     * buttons the identifier alone.
     */
    private void onEligibilityButtonClick(View button) {
        String tag = String.valueOf(button.getTag());
        if (tag.contains("<")) {
            // The -1 limit keeps trailing empty fields, so a tag ending in "<" still has four
            // fields. Example: "P<v12<L<" gives P, v12, L and an empty instruction. The logo
            // field, fields[2], is not used here.
            String[] fields = tag.split("<", -1);
            promptEnroll(fields[0], fields[1], fields[3]);
        } else {
            // A tag without "<" is the identifier itself, sent as the new default.
            changeDeals(() -> PRestService.setDefaultDeal(tag));
        }
    }

    private void promptEnroll(String partnerName, final String verificationId, String signupInstruction) {
        // A deal without instructions has "null" in the tag.
        String message = signupInstruction.isEmpty() || "null".equals(signupInstruction)
                ? Strings.get(R.string.elig_enroll_message) : signupInstruction;
        new TextFieldDialog(Strings.get(R.string.elig_enroll_title, partnerName), message, identifier -> {
            // An empty entry closes the dialog and sends nothing.
            if (!identifier.isEmpty()) {
                changeDeals(() -> PRestService.getAssociates(identifier, verificationId));
            }
        }, null).show();
    }

    /**
     * Lets changeDeals run either blocking request the same way, off the UI thread.
     */
    private interface DealRequest {
        PResponse send();
    }

    /**
     * Sends the request off the UI thread; a 200 reloads the list, anything else shows the error.
     */
    private void changeDeals(final DealRequest request) {
        showSpinner(Strings.get(R.string.loading));
        new Thread(() -> {
            PResponse response = request.send();
            runOnUiThread(() -> {
                hideSpinner();
                // A missing body or any status other than 200 shows the error and leaves the list
                // as it is.
                if (response.response != null && response.response.optInt("status") == StatusCodes.SUCCESS) {
                    loadDeals();
                } else {
                    ViewUtils.showApiErrorMessage(response.response);
                }
            });
        }).start();
    }
}
