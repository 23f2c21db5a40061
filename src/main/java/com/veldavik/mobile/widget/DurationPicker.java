/*
 * A three-column picker of days, hours and minutes backed by one integer, currentDuration. Each
 * column's up and down buttons step that value by a fixed amount, or by incrementalMinutes when
 * the step is larger, and clamp it to minDuration and maxDuration. updateDurationDisplay then
 * splits the value into the three columns and notifies every registered DurationChangeListener.
 * setDurationDefaults sets the bounds, the step and the start value and chooses which columns
 * show. The constructor shows zero before any defaults arrive.
 */
package com.veldavik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;

public class DurationPicker extends LinearLayout {

    private static final String TAG = "Duration Picker";
    /**
     * 1440, the amount one day-column step adds or removes.
     */
    private static final int MINUTES_IN_A_DAY = 24 * 60;
    private static final int MINUTES_IN_AN_HOUR = 60;
    private static final int MINUTE_STEP = 1;
    /**
     * Views
     */
    private View dayPicker;
    private View hourPicker;
    private View minutePicker;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;

    /**
     * Duration chooser variables
     */
    private int currentDuration = 0;
    /**
     * Upper clamp; a value of zero or less turns the upper clamp off in every up handler.
     */
    private int maxDuration = 0;
    private int minDuration = 0;
    /**
     * Step from setDurationDefaults; a column uses it only when it exceeds that column's own fixed
     * amount.
     */
    private int incrementalMinutes = 0;

    public DurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duration_picker, this);
        initComponents();
        // Field initializers, including listeners declared below, run before this body, so the
        // first notification iterates an empty list.
        updateDurationDisplay();
    }

    private void initComponents() {
        setupDayPicker();

        setupHourPicker();

        setupMinutePicker();
    }

    /**
     * Every column layout reuses the same child ids, so each lookup is scoped to its column view.
     */
    private void setupMinutePicker() {
        minutePicker = findViewById(R.id.minutePicker);
        minuteText = (TextView) minutePicker.findViewById(R.id.spinner_text);
        final TextView minuteLabel = (TextView) minutePicker.findViewById(R.id.spinner_label);
        minuteLabel.setText(Strings.get(R.string.minutes));
        ImageButton minuteButtonUp = (ImageButton) minutePicker.findViewById(R.id.spinner_up_button);
        final ImageButton minuteButtonDown = (ImageButton) minutePicker.findViewById(R.id.spinner_down_button);
        minuteButtonDown.setOnClickListener(minutesDown);
        minuteButtonUp.setOnClickListener(minutesUp);
    }

    private void setupHourPicker() {
        hourPicker = findViewById(R.id.hourPicker);
        hourText = (TextView) hourPicker.findViewById(R.id.spinner_text);
        final TextView hourLabel = (TextView) hourPicker.findViewById(R.id.spinner_label);
        hourLabel.setText(Strings.get(R.string.hours));
        ImageButton hourButtonUp = (ImageButton) hourPicker.findViewById(R.id.spinner_up_button);
        final ImageButton hourButtonDown = (ImageButton) hourPicker.findViewById(R.id.spinner_down_button);
        hourButtonDown.setOnClickListener(hoursDown);
        hourButtonUp.setOnClickListener(hoursUp);
    }

    private void setupDayPicker() {
        dayPicker = findViewById(R.id.dayPicker);
        dayText = (TextView) dayPicker.findViewById(R.id.spinner_text);
        final TextView dayLabel = (TextView) dayPicker.findViewById(R.id.spinner_label);
        dayLabel.setText(Strings.get(R.string.days));
        ImageButton dayButtonUp = (ImageButton) dayPicker.findViewById(R.id.spinner_up_button);
        final ImageButton dayButtonDown = (ImageButton) dayPicker.findViewById(R.id.spinner_down_button);
        dayButtonDown.setOnClickListener(daysDown);
        dayButtonUp.setOnClickListener(daysUp);
    }

    private void updateDurationDisplay() {
        // For example, 1565 gives 1 day, then (1565 % 1440) / 60 = 2 hours, then 1565 - 1440 - 120
        // = 5 minutes.
        int days = currentDuration / MINUTES_IN_A_DAY;
        dayText.setText(""+days);

        int hours = (currentDuration % MINUTES_IN_A_DAY) / MINUTES_IN_AN_HOUR;
        hourText.setText(""+hours);

        int minutes = currentDuration - (days * MINUTES_IN_A_DAY) - (hours * MINUTES_IN_AN_HOUR);
        minuteText.setText(""+minutes);
        PLog.i("Calling duration changed - currentDuration = " + currentDuration);
        // Listeners hear every update, including the one from the constructor and from
        // setDurationDefaults.
        durationChanged(currentDuration);
    }

    /**
     * Set duration defaults to set min, max, step and default current value.
     * The minimum and maximum are divided by 60, rounding up.
     * @param minimumDuration The minimum time that can be chosen
     * @param maximumDuration The maximum time that can be chosen
     * @param unit The incremental step
     * @param currentDuration The default value for the duration
     */
    public void setDurationDefaults(int minimumDuration, int maximumDuration, int unit, int currentDuration) {

        // Ceiling division by 60: 90 gives 2 and 120 gives 2; the clamps then compare
        // currentDuration against this result.
        if(maximumDuration % MINUTES_IN_AN_HOUR != 0) {
            maxDuration = (maximumDuration / MINUTES_IN_AN_HOUR) + 1;
        } else {
            maxDuration = maximumDuration / MINUTES_IN_AN_HOUR;
        }

        if(minimumDuration % MINUTES_IN_AN_HOUR != 0 ) {
            minDuration = (minimumDuration / MINUTES_IN_AN_HOUR) + 1;
        } else {
            minDuration = minimumDuration / MINUTES_IN_AN_HOUR;
        }

        // Stored as given; no clamp applies until a button is pressed.
        this.currentDuration = currentDuration;
        this.incrementalMinutes = unit;
        int dayPickerVisibility;
        int hourPickerVisibility;
        int minutePickerVisibility;

        // For one operator id all three columns always show; otherwise each hides by the rules
        // below.
        if(Whitelabel.getId() != 315) {
            // The day column hides when maxDuration is between 1 and 1439. The hour column hides
            // when the step is a multiple of 1440, including 0. The minute column hides when the
            // step is a multiple of 60.
            dayPickerVisibility = (maxDuration > 0 && maxDuration < MINUTES_IN_A_DAY) ? View.GONE : View.VISIBLE;
            hourPickerVisibility = (incrementalMinutes % MINUTES_IN_A_DAY == 0) ? View.GONE : View.VISIBLE;
            minutePickerVisibility = (incrementalMinutes % MINUTES_IN_AN_HOUR == 0) ? View.GONE : View.VISIBLE;
        } else {
            dayPickerVisibility = View.VISIBLE;
            hourPickerVisibility = View.VISIBLE;
            minutePickerVisibility = View.VISIBLE;
        }

        // If every column would hide, one is chosen by maxDuration: at least 1440 shows days, at
        // least 60 shows hours, else minutes. A step of 0 with maxDuration 2 ends up showing
        // minutes.
        if (dayPickerVisibility == View.GONE && hourPickerVisibility == View.GONE && minutePickerVisibility == View.GONE) {
            if(maxDuration >= MINUTES_IN_A_DAY) {
                dayPickerVisibility = View.VISIBLE;
            } else if(maxDuration >= MINUTES_IN_AN_HOUR) {
                hourPickerVisibility = View.VISIBLE;
            } else
                minutePickerVisibility = View.VISIBLE;
        }

        dayPicker.setVisibility(dayPickerVisibility);
        hourPicker.setVisibility(hourPickerVisibility);
        minutePicker.setVisibility(minutePickerVisibility);

        // keep the minimum from exceeding the maximum
        if(maxDuration < minDuration)
            minDuration = maxDuration;

        updateDurationDisplay();
    }

    private final View.OnClickListener minutesUp = view -> {
        PLog.i(TAG, "minutes up");
        // A step of 0 or 1 adds one, so a zero step never stalls the button.
        if(incrementalMinutes > 1) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration++;
        }

        if(currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }

        updateDurationDisplay();
    };

    private final View.OnClickListener minutesDown = view -> {
        Log.i(TAG, "minutes down");

        // Above the maximum, rounds down to a multiple of the step, e.g. 130 with step 15 gives
        // 120, with no lower clamp. Otherwise it subtracts the step, or 1 for steps below 1, and
        // raises the result to minDuration.
        if(currentDuration > maxDuration && maxDuration > 0 && incrementalMinutes > 0) {
            currentDuration = currentDuration / incrementalMinutes * incrementalMinutes;
        } else {
            if(incrementalMinutes < 1) {
                currentDuration--;
            } else {
                currentDuration -= incrementalMinutes;
            }

            if(currentDuration < minDuration) {
                currentDuration = minDuration;
            }
        }

        updateDurationDisplay();
    };

    private final View.OnClickListener hoursUp = view -> {
        Log.i(TAG, "hours up");

        // Adds 60 unless the step exceeds 60.
        if(incrementalMinutes > MINUTES_IN_AN_HOUR) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTES_IN_AN_HOUR;
        }

        if (currentDuration > maxDuration && maxDuration > 0)
            currentDuration = maxDuration;

        updateDurationDisplay();
    };

    private final View.OnClickListener hoursDown = view -> {
        Log.i(TAG, "hours down");

        // Below 60 jumps straight to minDuration, e.g. 30 becomes minDuration. Otherwise it
        // subtracts 60, or the step when that is at least 60, then raises to minDuration.
        if (currentDuration >= MINUTES_IN_AN_HOUR) {
            if(incrementalMinutes < MINUTES_IN_AN_HOUR) {
                currentDuration -= MINUTES_IN_AN_HOUR;
            } else {
                currentDuration -= incrementalMinutes;
            }

            if(currentDuration < minDuration) {
                currentDuration = minDuration;
            }

            PLog.i("Update duration display hours down");
        } else {
            currentDuration = minDuration;
        }

        updateDurationDisplay();
    };

    private final View.OnClickListener daysUp = view -> {
            Log.i(TAG, "days up");

            // Same pattern as hoursUp with 1440 as the fixed amount.
            if(incrementalMinutes > MINUTES_IN_A_DAY) {
                currentDuration += incrementalMinutes;
            } else {
                currentDuration += MINUTES_IN_A_DAY;
            }

            if(currentDuration > maxDuration && maxDuration > 0) {
                currentDuration = maxDuration;
            }

            updateDurationDisplay();
    };

    private final View.OnClickListener daysDown = view -> {
            Log.i(TAG, "days down");

            // Same pattern as hoursDown, with anything under 1440 jumping to minDuration.
            if(currentDuration >= MINUTES_IN_A_DAY) {
                if (incrementalMinutes < MINUTES_IN_A_DAY) {
                    currentDuration -= MINUTES_IN_A_DAY;
                } else {
                    currentDuration -= incrementalMinutes;
                }

                if (currentDuration < minDuration) {
                    currentDuration = minDuration;
                }
            } else {
                currentDuration = minDuration;
            }

            updateDurationDisplay();
    };

    /**
     * A new listener hears nothing until the next update; adding one twice makes it called twice
     * per change.
     */
    public void addDurationChangeListener(DurationChangeListener listener) {
        listeners.add(listener);
    }

    private void durationChanged(int newDuration) {
        // Called in registration order, synchronously on the thread that changed the value.
        for(DurationChangeListener listener : listeners) {
            listener.onDurationChange(newDuration);
        }
    }

    public interface DurationChangeListener {
        void onDurationChange(int newDuration);
    }

    private final ArrayList<DurationChangeListener> listeners = new ArrayList<>();

    /**
     * Returns the raw value, which was not clamped if only setDurationDefaults has run.
     */
    public int getValue() {
        return currentDuration;
    }

    /**
     * Reflects the last visibility chosen by setDurationDefaults, or the inflated layout's own
     * before it runs.
     */
    public boolean minutesEnabled() {return minutePicker.getVisibility() == View.VISIBLE;}

    public boolean hoursEnabled() {return hourPicker.getVisibility() == View.VISIBLE;}

    public boolean daysEnabled() {return dayPicker.getVisibility() == View.VISIBLE;}
}
