package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;

import java.util.ArrayList;

/**
 * A label above a spinner whose adapter starts empty; callers fill it through getAdapter().
 */
public class SpinnerInputField<T> extends PPInputField {

    private final Spinner field;
    private final CustomArrayAdapter<T> adapter;

    public SpinnerInputField(Context context) {
        this(context, null);
    }

    public SpinnerInputField(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayout.VERTICAL);
        // A plain Spinner, so an attached listener also hears the preset selection.
        field = new Spinner(context);
        adapter = new CustomArrayAdapter<>(context, R.layout.spinner_drop_down_row, R.layout.spinner_row,
                R.id.spinnerRow, new ArrayList<T>());
        // The adapter is in place before the spinner is added under its label.
        field.setAdapter(adapter);
        addLabelAndField(field);
    }

    @Override
    public Spinner getField() {
        return field;
    }

    /**
     * Raw type on purpose: callers add items of other types than T (ProfileInput adds
     * CustomSpinnerItem to a SpinnerInputField&lt;String&gt;).
     */
    @SuppressWarnings("rawtypes")
    public CustomArrayAdapter getAdapter() {
        return adapter;
    }
}
