package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A label with a ToggleSwitch on its right.
 */
public class ToggleSetting extends PPInputField {

    private final ToggleSwitch field;

    public ToggleSetting(Context context) {
        this(context, null);
    }

    public ToggleSetting(Context context, AttributeSet attrs) {
        // Horizontal, so the label takes the free width and the switch stays at the right edge.
        super(context, attrs, LinearLayout.HORIZONTAL);
        field = new ToggleSwitch(context);
        addLabelAndField(field);
    }

    @Override
    public ToggleSwitch getField() {
        return field;
    }

    /**
     * Whether the user may flip the switch.
     */
    public void setInputEnabled(boolean enabled) {
        // Also dims the switch while it cannot be flipped.
        field.setInputEnabled(enabled);
    }
}
