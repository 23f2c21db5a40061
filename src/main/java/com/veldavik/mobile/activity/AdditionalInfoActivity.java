package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.ProfileInput;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the additional info questions set on AdditionalInfoItemController, in sort index order.
 * In the parking flow ("paymentFlow") the answers are kept on the controller, to go out with the
 * start of parking, and the rate shortcuts follow. In the update flows ("isUpdateSessionInfoFlow"
 * from the session screen, with "isSessionEnd" when the session has ended, and
 * "isUpdateHistorySessionInfoFlow" from the parking history) the answers are sent for the entry
 * "parkerentryid" with "updateaccountinfo".
 */
public class AdditionalInfoActivity extends PActivity {

    /**
     * items and inputs are parallel: index i of one belongs to index i of the other, which
     * onSubmitButtonClick relies on.
     */
    private final List<AdditionalInfoItem> items = new ArrayList<>();
    private final List<ProfileInput> inputs = new ArrayList<>();
    private boolean isSessionEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);
        setupUI(findViewById(R.id.parent));

        isSessionEnd = activityParams.getBoolean("isSessionEnd", false);
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.addtl_info_title));
        buildInputs();
    }

    private boolean isUpdateFlow() {
        return activityParams.getBoolean("isUpdateSessionInfoFlow", false)
                || activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false);
    }

    private void buildInputs() {
        AdditionalInfoItemController controller = AdditionalInfoItemController.getInstance();
        items.addAll(controller.getAdditionalInfoItems());
        // Sorting before the inputs are built keeps both lists in the same order. Equal sort
        // indexes keep the controller's order, since Collections.sort is stable.
        Collections.sort(items, (a, b) -> Integer.compare(a.getSortIndex(), b.getSortIndex()));

        LinearLayout container = findViewById(R.id.additionalInfoContainer);
        container.removeAllViews();
        for (AdditionalInfoItem item : items) {
            ProfileInput input = new ProfileInput();
            input.itemName = item.getId();
            input.labelText = item.getDisplayLabel();
            // At the end of a session every question shown must be answered.
            input.required = item.isRequired() || isSessionEnd;
            input.enabled = true;
            // Prefills the answer already held on the controller for this question.
            input.previousResponse = controller.getResponse(item.getId());
            // A list question with no options could never be answered, so it is asked as free text
            // instead.
            if (item.isFreeform() || item.getOptions().isEmpty()) {
                input.inputType = ProfileInput.InputFieldType.TEXT;
                input.keyboardType = ProfileInput.KeyboardType.TEXT;
            } else {
                input.inputType = ProfileInput.InputFieldType.LIST;
                for (AdditionalInfoItem.Option option : item.getOptions()) {
                    input.listOptions.add(new ProfileInput.ProfileInputListOption(option.getId(), option.getName()));
                }
            }
            input.buildInputField(this);
            container.addView(input.getInputField());
            inputs.add(input);
        }
    }

    public void onSubmitButtonClick(View view) {
        // Every required question must have an answer before anything is stored.
        for (int i = 0; i < inputs.size(); i++) {
            // A null response counts as unanswered. Only the first such question is named, and
            // nothing is stored until all are answered.
            if (inputs.get(i).required && inputs.get(i).getResponse() == null) {
                ViewUtils.alert(this, Strings.get(R.string.addtl_info_required_title),
                        Strings.get(R.string.addtl_info_required_message, items.get(i).getDisplayLabel()));
                return;
            }
        }

        AdditionalInfoItemController controller = AdditionalInfoItemController.getInstance();
        // Every answer is stored, nulls of optional questions included, because sendResponses and
        // the start of parking read them back from the controller.
        for (int i = 0; i < inputs.size(); i++) {
            controller.setResponse(items.get(i).getId(), inputs.get(i).getResponse());
        }

        if (isUpdateFlow()) {
            sendResponses();
        } else {
            // In the parking flow the answers stay on the controller and nothing is sent here.
            RateShortcutUtils.getRateShortcuts();
        }
    }

    private void sendResponses() {
        showSpinner(Strings.get(R.string.loading));
        HashMap<String, String> params = new HashMap<>();
        params.put("additionalInfoResponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());
        // The entry id comes as an int or as a string, depending on the caller.
        params.put("parkerEntryId", String.valueOf(activityParams.get("parkerentryid")));
        PRestService.updateAccountInfo(params,
                response -> {
                    hideSpinner();
                    // The answers are saved; drop them so they are not sent with a later session.
                    AdditionalInfoItemController.getInstance().setAdditionalInfoItems(new ArrayList<>());
                    ViewUtils.toast(this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT);
                    leave();
                },
                error -> {
                    // On failure the answers stay on the controller and the screen stays open, so
                    // submitting again retries.
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                });
    }

    /**
     * After an ended session there is nothing to return to, so the parker goes to zone entry.
     */
    private void leave() {
        if (isSessionEnd) {
            Utils.goToZoneEntry();
        } else {
            finish();
        }
    }

    @Override
    public void navigateBack() {
        // Matches leave(): an ended session has no screen to return to.
        if (isSessionEnd) {
            Utils.goToZoneEntry();
        } else {
            super.navigateBack();
        }
    }
}
