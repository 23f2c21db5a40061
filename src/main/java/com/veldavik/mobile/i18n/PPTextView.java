package com.veldavik.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * TextView in the white label's default font. In layouts, a text given as a string resource is
 * shown through Strings (server texts first) and android:textStyle="bold" selects the bold font.
 */
public class PPTextView extends TextView {

    private String fontType;

    public PPTextView(Context context) {
        super(context);
        // Views built in code have no attributes, so they get the default font and fontType stays
        // null.
        applyFont(this, null);
    }

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once at inflation; getFontType reports this and not later style changes.
        fontType = readFontType(context, attrs);
        applyLocalizedText(this, attrs);
        applyFont(this, fontType);
    }

    /**
     * "bold" for a view declared bold, else null.
     */
    public String getFontType() {
        return fontType;
    }

    static String readFontType(Context context, AttributeSet attrs) {
        // The TypedArray must be recycled once read, as done right after.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
        int style = a.getInt(0, Typeface.NORMAL);
        a.recycle();
        // A bit test, so bold italic also counts as bold; italic alone gives null.
        return (style & Typeface.BOLD) != 0 ? "bold" : null;
    }

    /**
     * Sets the default font, or the bold one for fontType "bold". Before the white label has named
     * its fonts the platform font stays.
     */
    static void applyFont(TextView view, String fontType) {
        // Before the white label names its fonts ViewUtils can throw; the platform font is kept
        // then.
        try {
            view.setTypeface("bold".equals(fontType)
                    ? ViewUtils.getDefaultBoldTypeFace(view.getContext())
                    : ViewUtils.getDefaultTypeFace(view.getContext()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Replaces a layout text given as a string resource with its Strings value.
     */
    static void applyLocalizedText(TextView view, AttributeSet attrs) {
        String text = localizedText(view.getContext(), attrs);
        if (text != null) {
            view.setText(text);
        }
    }

    /**
     * The Strings value of android:text when it names a string resource; otherwise the literal
     * text, or null when there is none.
     */
    static String localizedText(Context context, AttributeSet attrs) {
        // Views created in code have no attrs and keep their text.
        if (attrs == null) {
            return null;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // 0 when android:text is a literal rather than a resource reference.
        int resId = a.getResourceId(0, 0);
        CharSequence literal = a.getText(0);
        a.recycle();
        // Only string resources go through Strings; other resource types fall back to the resolved
        // literal text.
        if (resId != 0 && "string".equals(context.getResources().getResourceTypeName(resId))) {
            return Strings.get(resId);
        }
        return literal != null ? literal.toString() : null;
    }
}
