package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A Spinner whose listener does not hear the selection already in place when it is attached:
 * Spinner reports that preset item at its first layout, as if the user had picked it.
 */
public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // A null listener clears the listener without being wrapped.
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        // The selection at attach time; a later setSelection before the first layout is reported
        // normally.
        final int presetPosition = getSelectedItemPosition();
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            // With nothing selected, e.g. an empty adapter, no report is skipped.
            private boolean presetPending = presetPosition != INVALID_POSITION;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the first report is checked; if it names another position it is passed on,
                // and nothing is skipped afterwards.
                if (presetPending) {
                    presetPending = false;
                    if (position == presetPosition) {
                        return;
                    }
                }
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
