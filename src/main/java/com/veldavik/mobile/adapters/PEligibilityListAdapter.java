/*
 * Renders one list that mixes eligibility headers and eligibility entries, choosing the row layout
 * per position from each element's isHeader flag. getView asks getItemViewType which kind a
 * position is. getHeaderView then fills only a name, while getItemView fills partner, description,
 * validity dates, a discount line, an icon and an action button. The button's label, tag and
 * visibility come from the entry's default value. Every enabled button shares the one click
 * listener passed to the constructor, so the button tag is how one entry is told from another.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {
    private static final int HEADER = 0;
    private static final int SECTION = 1;

    /**
     * Same list handed to the superclass; getItem and getItemViewType index it directly, so every
     * position must be within its size.
     */
    private final ArrayList<PEligibility> data;
    private final LayoutInflater inf;
    private final View.OnClickListener activateClickListener;

    public PEligibilityListAdapter(Context context, ArrayList<PEligibility> data, View.OnClickListener activateClickListener) {
        super(context, R.layout.eligibility_list_item, data);
        this.activateClickListener = activateClickListener;
        this.data = data;
        inf = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final PEligibility item = getItem(position);
        // Each call inflates a fresh view of the chosen kind instead of reusing convertView.
        return getItemViewType(position) == HEADER ? getHeaderView(item, parent) : getItemView(item, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isHeader() ? HEADER : SECTION;
    }

    @Override
    public PEligibility getItem(int position) {
        return data.get(position);
    }

    private View getHeaderView(PEligibility item, ViewGroup parent) {
        final View headerView = inf.inflate(R.layout.eligibility_header, parent, false);
        ((TextView) headerView.findViewById(R.id.eligibilityHeaderName)).setText(item.getHeaderName());
        return headerView;
    }

    private View getItemView(PEligibility item, ViewGroup parent) {
        final View view = inf.inflate(R.layout.eligibility_list_item, parent, false);
        TextView partner_name = view.findViewById(R.id.eligibilityPartnerName);
        TextView verification_description = view.findViewById(R.id.eligibilityDescription);
        TextView valid_from = view.findViewById(R.id.valid_from_eligibility_data);
        TextView valid_to = view.findViewById(R.id.valid_to_eligibility_data);
        TextView discount = view.findViewById(R.id.eligibilityDiscount);
        ImageView eligibility_icon = view.findViewById(R.id.eligibilityIcon);
        Button activateButton = view.findViewById(R.id.activateEligibility);

        partner_name.setText(item.getPartner_name());
        verification_description.setText(item.getVerificationDescription());
        valid_from.setText(" " + item.getValid_from() + " ");
        valid_to.setText(" " + item.getValid_to());

        String discountDetails = "";

            // The discount line is built only when discount details exist, otherwise it stays
            // empty. A null type name makes the switch throw NullPointerException, and a type not
            // listed also leaves the line empty.
            if (item.getDiscount_details_JSON() != null) {

                switch (item.getType_name()) {
                    case "percentage":
                        discountDetails = "Discount: " + item.getRate() + "%";
                        break;
                    case "flat":
                        // The rate is read as cents: "250" gives 250 / 100.0 = 2.5, formatted as
                        // "2.50", so the text reads "Discount: $ 2.50". A rate that is not a plain
                        // integer throws NumberFormatException.
                        double flat_discount = Integer.parseInt(item.getRate()) / 100.0;
                        DecimalFormat df = new DecimalFormat("0.00");
                        discountDetails = "Discount: $ " + df.format(flat_discount);
                        break;
                    case "newticket":
                        discountDetails = "Discount: New Ticket";
                        break;
                    case "directticket":
                        discountDetails = "Discount: Direct Ticket";
                }
            }

        discount.setText(discountDetails);

        if (item.getDefaultValue() == null) {
            // Four fields are joined with "<" into one string, so the shared listener can get all
            // of them back from the button tag.
            final String tagData = item.getPartner_name() + "<" + item.getVerification_id() + "<" + item.getVerificationType_logo_url() + "<" + item.getSignup_instruction();
            activateButton.setTag(tagData);
            activateButton.setOnClickListener(activateClickListener);
            activateButton.setText("ENROLL");
        } else if (item.getDefaultValue().equals("0")) {
            activateButton.setTag(item.getIdentifier());
            activateButton.setOnClickListener(activateClickListener);
            activateButton.setText("ACTIVATE");
        } else if (item.getDefaultValue().equals("1")) {
            activateButton.setVisibility(View.GONE);
        }

        if (item.getVerificationType_logo() != null) {
            eligibility_icon.setImageBitmap(item.getVerificationType_logo());
        } else {
            eligibility_icon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return view;
    }
}
