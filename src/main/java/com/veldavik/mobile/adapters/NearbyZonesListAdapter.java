/*
 * Lists nearby zones in one of two row styles fixed at construction. The plain row shows distance,
 * name and rate; the availability row shows a favourite toggle, a marker icon, and details and pay
 * buttons. getView builds the matching holder only when a row is first inflated, keeps it in the
 * row's tag, and fills it on every call. The toggle, name and buttons get the row position as
 * their tag, so the row a tapped view belongs to can be read back from it. As an
 * AutoSizeListAdapter, it also has a linked list view resize after changes.
 */
package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.ZoneItem;

import java.text.DecimalFormat;

public class NearbyZonesListAdapter extends AutoSizeListAdapter<ZoneItem> {

  /**
   * Feet per kilometre, used to turn a zone's distance in feet into kilometres.
   */
  private static final double FEET_IN_KILOMETER = 3280.84;
  private static final double FEET_IN_MILES = 5280;
  private final int resourceId;
  private final boolean availabilityEnabled;
  private final LayoutInflater inflater;

  public NearbyZonesListAdapter(Context context, int resourceId, boolean availabilityEnabled) {
    super(context, resourceId);

    this.resourceId = resourceId;
    this.availabilityEnabled = availabilityEnabled;
    // The cast requires the context to be an Activity; any other Context throws ClassCastException
    // here.
    inflater = ((Activity) context).getLayoutInflater();
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(resourceId, parent, false);

      // The holder type must match the mode because the cast below assumes it, so one adapter
      // never mixes both kinds.
      if (availabilityEnabled) {
        convertView.setTag(createAvailabilityViewHolder(convertView));
      } else {
        convertView.setTag(createDefaultViewHolder(convertView));
      }
    }

    if (availabilityEnabled) {
      buildAvailabilityView(
          (AvailabilityViewHolder) convertView.getTag(), getItem(position), position);
    } else {
      buildDefaultView((DefaultViewHolder) convertView.getTag(), getItem(position));
    }

    return convertView;
  }

  private DefaultViewHolder createDefaultViewHolder(View v) {
    DefaultViewHolder holder = new DefaultViewHolder();
    holder.distance = (TextView) v.findViewById(R.id.distance);
    holder.zoneName = (TextView) v.findViewById(R.id.zoneName);
    holder.zoneInfo = (TextView) v.findViewById(R.id.zoneInfo);
    return holder;
  }

  private AvailabilityViewHolder createAvailabilityViewHolder(View v) {
    AvailabilityViewHolder holder = new AvailabilityViewHolder();
    holder.favoriteToggle = (ImageView) v.findViewById(R.id.favoriteToggle);
    holder.zoneName = (TextView) v.findViewById(R.id.zoneName);
    holder.zoneInfo = (TextView) v.findViewById(R.id.zoneInfo);
    holder.availabilityIcon = (ImageView) v.findViewById(R.id.availabilityIcon);
    holder.moreDetailsButton = (Button) v.findViewById(R.id.moreDetailsButton);
    holder.payButton = (Button) v.findViewById(R.id.payButton);
    holder.separator = v.findViewById(R.id.separator);
    return holder;
  }

  private void buildDefaultView(DefaultViewHolder holder, ZoneItem item) {
    holder.distance.setText(getDistanceString(item));
    holder.zoneName.setText(item.getZoneName());
    holder.zoneInfo.setText(item.getRateDescription());
  }

  private void buildAvailabilityView(AvailabilityViewHolder holder, ZoneItem item, int position) {
    holder.favoriteToggle.setImageResource(item.isFavorited()
        ? R.drawable.favorite_icon_enabled
        : R.drawable.favorite_icon_disabled);

    holder.favoriteToggle.setTag(position);
    holder.zoneName.setText(item.getZoneName());
    holder.zoneName.setTypeface(ViewUtils.getDefaultBoldTypeFace(this.getContext()));
    holder.zoneName.setTag(position);
    holder.zoneInfo.setText(item.getRateDescription());
    holder.availabilityIcon.setImageResource(item.getMarkerResource());
    holder.moreDetailsButton.setTag(position);

    if (item.isPaid()) {
      holder.payButton.setVisibility(View.VISIBLE);
      // Only a visible pay button gets a new tag; a hidden one keeps whatever tag it had.
      holder.payButton.setTag(position);
    } else {
      holder.payButton.setVisibility(View.GONE);
    }

    // The separator is hidden only on the last row: with 3 items, rows 0 and 1 show it and row 2
    // does not.
    holder.separator.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);
  }

  private String getDistanceString(ZoneItem item) {
    DecimalFormat df = new DecimalFormat("#,##0.0");
    // For 5280 ft this gives about 1.609, which the pattern rounds to one decimal as "1.6 km".
    // Thousands are grouped, so 3280840 ft shows as "1,000.0 km".
    double distance = item.getDistanceInFeet() / FEET_IN_KILOMETER;
    return df.format(distance) + " km";
  }

  private static class DefaultViewHolder {
    public TextView distance;
    public TextView zoneName;
    public TextView zoneInfo;
  }

  private static class AvailabilityViewHolder extends DefaultViewHolder {
    public ImageView favoriteToggle;
    public ImageView availabilityIcon;
    public Button moreDetailsButton;
    public Button payButton;
    public View separator;
  }
}
