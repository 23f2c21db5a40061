package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A label above a text field.
 */
public class TextInputField extends PPInputField {

    private final PPEditText field;

    public TextInputField(Context context) {
        this(context, null);
    }

    public TextInputField(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayout.VERTICAL);
        // Built after super, so addLabelAndField puts the label above it; the field uses the bold
        // font.
        field = new PPEditText(context);
        addLabelAndField(field);
    }

    @Override
    public PPEditText getField() {
        return field;
    }
}
