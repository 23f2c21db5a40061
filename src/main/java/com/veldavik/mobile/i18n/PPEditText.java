package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the white label's bold font, as the screens set up their text fields.
 */
public class PPEditText extends EditText {

    public PPEditText(Context context) {
        super(context);
        // Always bold, whatever textStyle the layout sets, unlike PPTextView.
        PPTextView.applyFont(this, "bold");
    }

    public PPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        PPTextView.applyFont(this, "bold");
    }
}
