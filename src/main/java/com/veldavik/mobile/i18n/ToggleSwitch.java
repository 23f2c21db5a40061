package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * An on/off switch. Its on/off state is what setEnabled/isEnabled set and read; whether the user
 * may flip it is setInputEnabled. Only a tap by the user reaches the toggle callback.
 */
public class ToggleSwitch extends FrameLayout {

    public interface OnToggleCallback {
        void onToggle(boolean enabled);
    }

    private final ImageView slider;
    private boolean on;
    private boolean inputEnabled = true;
    private OnToggleCallback onToggleCallback;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Minimum 52 by 30 dp around the 26 dp slider, so the slider has room to move between the
        // ends.
        setMinimumWidth(dp(52));
        setMinimumHeight(dp(30));

        slider = new ImageView(context);
        slider.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.toggle_switch_slider));
        addView(slider, new LayoutParams(dp(26), dp(26)));

        setClickable(true);
        setOnClickListener(view -> {
            // A tap while input is disabled neither flips the state nor calls the callback.
            if (!inputEnabled) {
                return;
            }
            // State changes first, so the callback's argument and isEnabled() agree.
            toggle(!on);
            if (onToggleCallback != null) {
                onToggleCallback.onToggle(on);
            }
        });
        // Draws the initial off state.
        render();
    }

    private int dp(int value) {
        // At a density of 2, 26 dp gives 52 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Sets the state without calling the toggle callback.
     */
    public void toggle(boolean on) {
        this.on = on;
        render();
    }

    /**
     * Sets the on/off state (not the input state, see setInputEnabled).
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super, so the view's own enabled state never changes and taps keep
        // arriving; that is why input has its own flag.
        toggle(enabled);
    }

    /**
     * True when the switch is on.
     */
    @Override
    public boolean isEnabled() {
        return on;
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        // Half transparent while the user cannot flip it.
        setAlpha(inputEnabled ? 1f : 0.5f);
    }

    public void setOnToggleCallback(OnToggleCallback onToggleCallback) {
        this.onToggleCallback = onToggleCallback;
    }

    private void render() {
        setBackground(ViewUtils.getDrawable(getContext(),
                on ? R.drawable.toggle_switch_background_on : R.drawable.toggle_switch_background_off));
        LayoutParams params = (LayoutParams) slider.getLayoutParams();
        // Slider at the end edge when on, at the start when off, centred vertically either way.
        params.gravity = Gravity.CENTER_VERTICAL | (on ? Gravity.END : Gravity.START);
        // Setting the params again makes the new gravity take effect.
        slider.setLayoutParams(params);
    }
}
