/*
 * An ArrayAdapter for spinners that uses one layout for the closed spinner and another for the
 * drop-down rows. Optional callbacks choose the text shown for an item in each place, and without
 * a callback the item's toString is shown. The longer constructor delegates to the shorter one and
 * then stores both callbacks, and either of them may be null.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T> {
  private final int spinnerTextViewResourceId;
  private final int spinnerResourceId;
  private final int drownDownResourceId;
  private GetValueCallback<T> getDropDownValueCallback;
  private GetValueCallback<T> getSpinnerValueCallback;

  public CustomArrayAdapter(
      Context context,
      int drownDownResourceId,
      int spinnerResourceId,
      int spinnerTextViewResourceId,
      List<T> objects
  ) {

    super(context, spinnerResourceId, spinnerTextViewResourceId, objects);
    this.drownDownResourceId = drownDownResourceId;
    this.spinnerResourceId = spinnerResourceId;
    this.spinnerTextViewResourceId = spinnerTextViewResourceId;
  }

  public CustomArrayAdapter(
      Context context,
      int drownDownResourceId,
      int spinnerResourceId,
      int spinnerTextViewResourceId,
      List<T> objects,
      GetValueCallback<T> getDropDownValueCallback,
      GetValueCallback<T> getSpinnerValueCallback
  ) {

    this(context, drownDownResourceId, spinnerResourceId, spinnerTextViewResourceId, objects);
    this.getDropDownValueCallback = getDropDownValueCallback;
    this.getSpinnerValueCallback = getSpinnerValueCallback;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(this.getContext())
          .inflate(this.spinnerResourceId, parent, false);
    }

    // The closed view is looked up by the text view id inside the spinner layout, so that layout
    // must contain a TextView with that id.
    TextView spinnerTextView = (TextView) convertView.findViewById(this.spinnerTextViewResourceId);
    if (getSpinnerValueCallback != null) {
      spinnerTextView.setText(getSpinnerValueCallback.getValue(getItem(position)));
    } else {
      spinnerTextView.setText(getItem(position).toString());
    }
    return convertView;
  }

  @Override
  public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
    // The drop-down layout itself is the text view
    TextView dropDownTextView = (TextView) (convertView == null
        ? LayoutInflater.from(this.getContext())
            .inflate(this.drownDownResourceId, parent, false)
        : convertView);

    // Each callback is checked on its own, so a caller can customise the drop-down text and leave
    // the closed spinner on toString, or the reverse.
    if (getDropDownValueCallback != null) {
      dropDownTextView.setText(getDropDownValueCallback.getValue(getItem(position)));
    } else {
      dropDownTextView.setText(getItem(position).toString());
    }

    return dropDownTextView;
  }

  /**
   * Maps an item to the string that a TextView shows for it.
   */
  public interface GetValueCallback<T> {
    String getValue(T object);
  }
}
