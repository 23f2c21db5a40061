package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldavik.mobile.utils.ViewUtils;

/**
 * Button in the white label's heavy font; a layout text given as a string resource is shown
 * through Strings.
 */
public class PPButton extends Button {

    public PPButton(Context context) {
        super(context);
        applyFont();
    }

    public PPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout text given as a string resource is replaced before the font is set.
        PPTextView.applyLocalizedText(this, attrs);
        applyFont();
    }

    private void applyFont() {
        // A missing font leaves the platform font instead of failing inflation.
        try {
            setTypeface(ViewUtils.getDefaultHeavyTypeFace(getContext()));
        } catch (RuntimeException ignored) {
        }
    }
}
