/*
 * Describes one profile form entry and builds the Android view that edits it: a labelled text
 * field when inputType is TEXT, or a spinner when it is LIST. Callers fill the public fields
 * first, then call buildInputField; getResponse and updateListOptions read the built field, so
 * before that getResponse returns null and updateListOptions does nothing. The spinner is filled
 * with a hint item whose value is null, then listOptions in order, and it preselects the option
 * whose id equals previousResponse. buildSectionHeaderLabelContainer separately builds a centered
 * bold header label from headerText.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.SpinnerInputField;
import com.veldavik.mobile.i18n.TextInputField;

import java.util.ArrayList;
import java.util.List;

public class ProfileInput {
    /**
     * These values decide which builder runs and how getResponse reads the field; any other value
     * builds no field, leaving it null.
     */
    public static class InputFieldType {
        public final static int TEXT = 1;
        public final static int LIST = 2;
    };

    /**
     * Each value is a complete InputType flag set that is passed straight to setInputType on the
     * text field.
     */
    public static class KeyboardType {
        public final static int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        public final static int POSTAL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        public final static int PHONE = InputType.TYPE_CLASS_PHONE;
        public final static int TEXT = InputType.TYPE_CLASS_TEXT;
    };


    public int inputType;
    /**
     * TYPE_NULL means "not chosen"; buildTextInputField replaces it with KeyboardType.TEXT.
     */
    public int keyboardType = InputType.TYPE_NULL;
    public String itemName;
    public String labelText;
    public String previousResponse;
    public boolean required;
    /**
     * Options appear in the spinner in this order, after the hint item; updateListOptions replaces
     * the whole list.
     */
    public List<ProfileInputListOption> listOptions = new ArrayList<>();
    /**
     * In this class disabled is read only by buildTextInputField and enabled only by isEnabled;
     * setting one does not change the other.
     */
    public boolean disabled;
    public boolean enabled;
    public String headerText;
    private PPInputField inputField;
    private LinearLayout sectionHeaderLabelContainer;

    public static class ProfileInputListOption {
        public String id;
        public String text;

        public ProfileInputListOption(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Text entries return the trimmed text, so "  abc " gives "abc" and "   " gives null. List
     * entries return the selected item's value, which is null while the hint item at position 0 is
     * selected.
     */
    public String getResponse() {
        String response = null;

        if (inputField == null) {
            return null;
        }

        switch (inputType) {
            case InputFieldType.TEXT:
                response = ((PPEditText)inputField.getField()).getText().toString().trim();
                if (response.length() <= 0) {
                    response = null;
                }
                break;
            case InputFieldType.LIST:
                CustomSpinnerItem item = (CustomSpinnerItem)((Spinner)inputField.getField()).getSelectedItem();
                response = (String)item.getValue();
                break;
            default:
                break;
        }

        return response;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public PPInputField getInputField() {
        return this.inputField;
    }

    /**
     * Only spinner fields are rebuilt. The adapter is cleared and refilled from this.listOptions,
     * so the selection falls back to the hint item unless an option's id matches previousResponse.
     */
    public void updateListOptions(List<ProfileInput.ProfileInputListOption> newListOptions) {
        if (this.inputField instanceof SpinnerInputField) {
            SpinnerInputField<String> listInputField = (SpinnerInputField<String>) this.inputField;
            CustomArrayAdapter<String> adapter = listInputField.getAdapter();
            // This must be assigned before setListInputFieldAdapter runs, because that method
            // reads the options from this object.
            this.listOptions = newListOptions;

            adapter.clear();
            setListInputFieldAdapter(listInputField, this);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call replaces any earlier field with a new view, or with null when inputType is neither
     * TEXT nor LIST.
     */
    public void buildInputField(Context context) {
        this.inputField = buildInputField(context, this);
    }

    private static PPInputField buildInputField(Context context, ProfileInput profileInput) {
        switch (profileInput.inputType) {
            case InputFieldType.TEXT:
                return buildTextInputField(context, profileInput);
            case InputFieldType.LIST:
                return buildListInputField(context, profileInput);
        }

        return null;
    }

    private static PPInputField buildTextInputField(Context context, ProfileInput profileInput) {
        final TextInputField inputField = new TextInputField(context);
        inputField.getLabel().setText(profileInput.labelText);

        // A required entry is marked only by its hint text; getResponse still returns null for an
        // empty answer.
        if (profileInput.required) {
            inputField.getField().setHint(Strings.get(R.string.required));
        }

        if (profileInput.previousResponse != null) {
            inputField.getField().setText(profileInput.previousResponse);
        }

        if (profileInput.disabled) {
            inputField.getField().setEnabled(false);
            inputField.getField().setTextColor(context.getResources().getColor(R.color.disabled));
        }

        // If keyboardType was never set, it stays TYPE_NULL and the field falls back to plain
        // text; for example, PHONE is kept as given.
        int keyboardType = profileInput.keyboardType;
        if (keyboardType == InputType.TYPE_NULL) {
            keyboardType = KeyboardType.TEXT;
        }

        inputField.getField().setInputType(keyboardType);
        return inputField;
    }

    private static PPInputField buildListInputField(Context context, ProfileInput profileInput) {
        final SpinnerInputField<String> inputField = new SpinnerInputField<String>(context);
        inputField.getLabel().setText(profileInput.labelText);
        setListInputFieldAdapter(inputField, profileInput);

        return inputField;
    }

    private static void setListInputFieldAdapter(SpinnerInputField<String> inputField, ProfileInput profileInput) {
        // Add default hint item
        inputField.getAdapter().add(new CustomSpinnerItem<String, String>(
                Strings.get(R.string.select) + (profileInput.required ? " (" + Strings.get(R.string.required) + ")" : ""),
                null));

        // Populate the remaining items
        for (final ProfileInputListOption listOption : profileInput.listOptions) {
            inputField.getAdapter().add(new CustomSpinnerItem<String, String>(listOption.text, listOption.id));
        }

        // Set the default selected item
        inputField.getField().setSelection(0);
        // The search starts at 1 to skip the hint item, and the first option whose id matches
        // wins. For example, with ids "a" and "b" and previousResponse "b", position 2 is
        // selected; with no match, the hint at 0 stays selected.
        if (1 < inputField.getAdapter().getCount() && profileInput.previousResponse != null) {
            for (int i = 1; i < inputField.getAdapter().getCount(); ++i) {
                CustomSpinnerItem<String, String> customSpinnerItem =
                        (CustomSpinnerItem<String, String>)inputField.getAdapter().getItem(i);

                if (customSpinnerItem != null && profileInput.previousResponse.equals(customSpinnerItem.getValue())) {
                    inputField.getField().setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * getSectionHeaderLabelContainer returns null until this method has run; each call builds a
     * new container.
     */
    public void buildSectionHeaderLabelContainer(Context context) {
        this.sectionHeaderLabelContainer = new LinearLayout(context);
        this.sectionHeaderLabelContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.sectionHeaderLabelContainer.setOrientation(LinearLayout.VERTICAL);

        PPTextView sectionHeaderLabel = new PPTextView(context);
        sectionHeaderLabel.setGravity(Gravity.CENTER);

        // The setTextAppearance overload without a Context exists only from API 23, so older
        // devices use the overload that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sectionHeaderLabel.setTextAppearance(R.style.label_style);
        }
        else {
            sectionHeaderLabel.setTextAppearance(context, R.style.label_style);
        }

        sectionHeaderLabel.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        sectionHeaderLabel.setText(this.headerText);
        this.sectionHeaderLabelContainer.addView(sectionHeaderLabel);
    }

    public LinearLayout getSectionHeaderLabelContainer() {
        return this.sectionHeaderLabelContainer;
    }
}
