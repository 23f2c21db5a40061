/*
 * Shows place autocomplete results in a dropdown list, one description per row. Each row's
 * TextView is cached in a holder kept in the view tag.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;

public class PlacesAutoCompleteAdapter extends AutoSizeListAdapter<GooglePlaceAutocompleteResult> {
    private final int resourceId;
    private final LayoutInflater inflater;

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.resourceId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        // A new row stores its holder in the tag and a recycled row gets it back from there, so
        // the lookup by id runs once per row view.
        if(convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);
            holder.textView = convertView.findViewById(R.id.result_item);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        GooglePlaceAutocompleteResult result = getItem(position);
        // For a null result the text is left unchanged, so a recycled row keeps its earlier
        // description.
        if(result != null) {
            holder.textView.setText(result.getDescription());
        }
        return convertView;
    }

    private static class ViewHolder {
        public TextView textView;
    }
}
