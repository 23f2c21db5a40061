/*
 * Lists recent zones as text rows showing each zone's number. A row is inflated from the layout
 * given at construction only when no recycled row is available.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PRecentZone;

public class RecentZonesListAdapter extends AutoSizeListAdapter<PRecentZone> {
    private final int resource;

    public RecentZonesListAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            convertView = li.inflate(resource, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.result_item)).setText(getItem(position).getNumber());
        return convertView;
    }
}
