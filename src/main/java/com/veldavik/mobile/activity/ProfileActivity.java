/*
 * Loads the account's first name, last name and email in one call, builds three required text
 * inputs from them once the response arrives, and on Save validates and posts them back. The input
 * fields stay null until buildInputs runs, which is why the save handler checks for them before
 * reading them. Values that are missing or null on the server become empty strings on load, and
 * then null previous responses in the inputs, so such a field starts blank.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.ProfileInput;
import com.veldavik.mobile.utils.ProfileInputSorter;
import com.veldavik.mobile.utils.ProfileInputSorterRunnable;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the parker's name and email address. The fields are filled from "getaccountinfo" and
 * saved with "updateaccountinfo"; the saved email is stored in AppData "EMAIL_ADDRESS" and the
 * screen returns RESULT_OK. In the zone-cash-only signup ("whitelabelsignupzonecash") saving goes
 * on to buying zone cash instead.
 */
public class ProfileActivity extends PActivity {

    /**
     * Holds the generated input views, and is emptied before each build so a second load would not
     * duplicate rows.
     */
    private LinearLayout inputContainer;
    /**
     * Together with the next two fields, set only by buildInputs; all three are null until the
     * account info has loaded.
     */
    private ProfileInput firstNameInput;
    private ProfileInput lastNameInput;
    private ProfileInput emailInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupUI(findViewById(R.id.parent));
        // Stays canceled unless a save succeeds.
        setResult(RESULT_CANCELED);

        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.pfw_title));
        inputContainer = findViewById(R.id.profileInputContainer);

        loadData();
    }

    private void loadData() {
        showSpinner(Strings.get(R.string.pfw_fetching_details));

        PRestService.getAccountInfo(
                response -> {
                    hideSpinner();
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // isNull is true for a missing key as well as a JSON null, and either case
                        // becomes an empty string instead of throwing or reaching the field.
                        String firstName = data.isNull("firstname") ? "" : data.getString("firstname");
                        String lastName = data.isNull("lastname") ? "" : data.getString("lastname");
                        String email = data.isNull("emailaddress") ? "" : data.getString("emailaddress");
                        // The inputs are built through runOnUiThread because they create and add
                        // views.
                        runOnUiThread(() -> buildInputs(firstName, lastName, email));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                });
    }

    private void buildInputs(String firstName, String lastName, String email) {
        firstNameInput = createTextInput(Strings.get(R.string.pfw_first_name), firstName, ProfileInput.KeyboardType.TEXT);
        lastNameInput = createTextInput(Strings.get(R.string.pfw_last_name), lastName, ProfileInput.KeyboardType.TEXT);
        emailInput = createTextInput(Strings.get(R.string.pfw_email), email, ProfileInput.KeyboardType.EMAIL);

        List<ProfileInput> profileInputs = new ArrayList<>();
        profileInputs.add(firstNameInput);
        profileInputs.add(lastNameInput);
        profileInputs.add(emailInput);

        inputContainer.removeAllViews();

        // The sorter is given an empty first list and the three inputs. For each entry it hands
        // the runnable, only ProfileInput instances are built and appended, so rows appear in the
        // order the sorter produces.
        ProfileInputSorter sorter = new ProfileInputSorter(new ArrayList<>(), profileInputs, new ProfileInputSorterRunnable() {
            @Override
            public void run() {
                if (getInput() instanceof ProfileInput) {
                    ProfileInput input = (ProfileInput) getInput();
                    input.buildInputField(ProfileActivity.this);
                    inputContainer.addView(input.getInputField());
                }
            }
        });
        sorter.sortInputs();
        sorter.buildInputs();
    }

    /**
     * keyboardType is an int constant from ProfileInput.KeyboardType. An empty previous value is
     * stored as null, so the field starts with no prior answer, and every field made here is
     * required and enabled.
     */
    private ProfileInput createTextInput(String label, String previousResponse, int keyboardType) {
        ProfileInput input = new ProfileInput();
        input.inputType = ProfileInput.InputFieldType.TEXT;
        input.keyboardType = keyboardType;
        input.labelText = label;
        input.previousResponse = previousResponse.isEmpty() ? null : previousResponse;
        input.required = true;
        input.enabled = true;
        return input;
    }

    public void onSaveButtonClick(View view) {
        // Nothing to save until the account details have loaded.
        if (emailInput == null) {
            return;
        }

        String firstName = firstNameInput.getResponse();
        String lastName = lastNameInput.getResponse();
        String email = emailInput.getResponse();

        // A null response counts as a missing name. Names are checked before the email, so only
        // the first problem is reported: a blank last name together with a malformed email shows
        // only the name alert.
        if (firstName == null || lastName == null) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_invalid_name_title), Strings.get(R.string.pfw_invalid_name_message));
        } else if (email == null || !ViewUtils.validateEmail(email)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_invalid_email_title), Strings.get(R.string.pfw_invalid_email_message));
        } else {
            // Reached only when both names are non-null and the email is non-null and passes
            // validateEmail.
            saveData(firstName, lastName, email);
        }
    }

    private void saveData(String firstName, String lastName, String email) {
        showSpinner(Strings.get(R.string.pfw_saving));

        PRestService.updateAccountInfo(
                new HashMap<String, String>() { {
                    put(PRestService.JSONKeys.FIRST_NAME, firstName);
                    put(PRestService.JSONKeys.LAST_NAME, lastName);
                    put(PRestService.JSONKeys.EMAILADDRESS, email);
                } },
                response -> {
                    hideSpinner();
                    // The email is stored locally only after the server has accepted the update.
                    AppData.setString("EMAIL_ADDRESS", email);

                    // In the zone-cash signup the flag is carried forward and this screen is not
                    // finished, so its result is still RESULT_CANCELED.
                    if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                        Router.go(ZoneCashPurchaseActivity.class, new HashMap<String, Object>() { {
                            put("whitelabelsignupzonecash", true);
                        } });
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                },
                error -> {
                    // On failure the screen stays open with the entered values, so the parker can
                    // try again.
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                });
    }
}
