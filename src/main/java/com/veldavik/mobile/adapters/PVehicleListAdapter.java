/*
 * Fills a simple list of vehicles, one text row per item showing the vehicle's full name, using a
 * row layout chosen by the caller.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PVehicle;

public class PVehicleListAdapter extends AutoSizeListAdapter<PVehicle> {
    private final int itemResource;

    public PVehicleListAdapter(Context context, int resource) {
        super(context, resource);
        this.itemResource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. Only a missing one is inflated from the layout passed at
        // construction, and that layout must contain vehicleName.
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            view = li.inflate(itemResource, parent, false);
        }

        TextView vehicleView = view.findViewById(R.id.vehicleName);
        PVehicle item = getItem(position);
        vehicleView.setText(item.getFullName());
        return view;
    }
}
