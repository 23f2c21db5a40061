package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A labelled input: a container, placed in this RelativeLayout, that holds the label and the
 * field. In layouts, android:text gives the label.
 */
public abstract class PPInputField extends RelativeLayout {

    private final LinearLayout container;
    private final PPTextView label;

    PPInputField(Context context, AttributeSet attrs, int orientation) {
        // attrs go to the RelativeLayout too, so layout attributes apply to the whole field, and
        // android:text also feeds the label.
        super(context, attrs);

        container = new LinearLayout(context);
        container.setOrientation(orientation);
        addView(container, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Created here but added only in addLabelAndField, so a subclass builds its field first.
        // That method must run exactly once, since a view cannot get a second parent.
        label = new PPTextView(context);
        String labelText = PPTextView.localizedText(context, attrs);
        // Without android:text the label stays empty.
        if (labelText != null) {
            label.setText(labelText);
        }
    }

    /**
     * Adds the label and then the field; a horizontal container gives the label the free width.
     */
    void addLabelAndField(View field) {
        boolean horizontal = container.getOrientation() == LinearLayout.HORIZONTAL;
        // Width 0 with weight 1 gives the label all width the field leaves free, which pushes the
        // field to the right.
        container.addView(label, horizontal
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // In a vertical container, label and field both span the full width, label on top.
        container.addView(field, horizontal
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (horizontal) {
            label.setGravity(android.view.Gravity.CENTER_VERTICAL);
            container.setGravity(android.view.Gravity.CENTER_VERTICAL);
        }
    }

    public abstract View getField();

    public TextView getLabel() {
        return label;
    }

    /**
     * The box around label and field; its layout params are RelativeLayout params.
     */
    public View getContainer() {
        return container;
    }
}
