/*
 * Fetches one wallet's history once on create, parses each entry into a PZoneCashHistory, and
 * fills a list whose rows flip their own isExpanded flag when tapped. The header and the balance
 * come straight from extras and are not refreshed from the server. Back replaces this screen with
 * a new manage screen built from four of its extras.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashHistoryListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Debit/credit history of a family wallet, opened from the family manage screen. A tapped row
 * opens or closes its details. Back re-opens the manage screen with the extras it needs.
 *
 * Extras: "zoneCashId" (wallet id for the history call), "offerName", "offerCurrentBalance"
 * (cents), and "walletId", "invites", "members", which are handed back to the manage screen.
 */
public class ZoneCashHistoryActivity extends PActivity {

    /**
     * The click handler reads entries straight from this list by position, so it depends on the
     * adapter being built over this same list.
     */
    private final List<PZoneCashHistory> historyList = new ArrayList<>();
    private ZoneCashHistoryListAdapter historyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_history);
        setupUI(findViewById(R.id.parent));
        initComponents();
        loadHistory();
    }

    private void initComponents() {
        setViewText(findViewById(R.id.viewHeader), activityParams.getString("offerName", ""));
        // The balance extra is in cents and is shown converted to dollars.
        setViewText(findViewById(R.id.zchBalance), Strings.get(R.string.zcb_current_balance) + " "
                + ViewUtils.getDollarsFromCents(activityParams.getString("offerCurrentBalance")));

        ListView historyListView = findViewById(R.id.zoneCashHistoryList);
        historyAdapter = new ZoneCashHistoryListAdapter(this, R.layout.zone_cash_history_detail, historyList);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener((parent, view, position, id) -> {
            PZoneCashHistory item = historyList.get(position);
            // The flag is kept on the entry, and notifyDataSetChanged redraws the rows so the
            // adapter can show or hide that entry's details.
            item.isExpanded = !item.isExpanded;
            historyAdapter.notifyDataSetChanged();
        });
    }

    private void loadHistory() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getZoneCashHistory(new HashMap<String, String>() {{
            put("zoneCashId", activityParams.getString("zoneCashId"));
        }}, response -> {
            hideSpinner();
            try {
                // The whole response is a single array, so one malformed entry throws, discards
                // every entry, and shows the generic error.
                JSONArray data = response.getJSONArray("data");
                final List<PZoneCashHistory> entries = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    entries.add(new PZoneCashHistory(data.getJSONObject(i)));
                }
                // The adapter is changed on the UI thread, and only after all entries have parsed.
                runOnUiThread(() -> {
                    historyAdapter.clear();
                    historyAdapter.addAll(entries);
                });
                // The empty-history label shows only when the array had no entries.
                setViewVisibility(findViewById(R.id.zchNoHistory), entries.isEmpty());
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    @Override
    public void navigateBack() {
        // Starts a new manage screen rather than returning to an earlier one. It also passes
        // familyId, and finish() keeps this history screen off the stack.
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", activityParams.getString("walletId"));
        intent.putExtra("invites", activityParams.getString("invites"));
        intent.putExtra("members", activityParams.getString("members"));
        intent.putExtra("familyId", activityParams.getString("familyId"));
        startActivity(intent);
        finish();
    }
}
