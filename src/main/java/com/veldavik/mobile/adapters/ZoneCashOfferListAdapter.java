package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * Specialization of AutoSizeListAdapter for a list of zone cash offers.
 */
public class ZoneCashOfferListAdapter extends AutoSizeListAdapter<PZoneCashOffer> {

    private final View.OnClickListener buyButtonClickListener;

    public ZoneCashOfferListAdapter(Context context, View.OnClickListener buyButtonClickListener) {
        super(context, R.layout.zone_cash_offer);
        this.buyButtonClickListener = buyButtonClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_offer, parent, false);
        }
        setupViews(position, view);
        return view;
    }

    /**
     * Helper method for setting up views.
     * @param position is the position in the list.
     * @param view is the root view that holds the content.
     */
    private void setupViews(int position, View view) {
        setViewText(position, view);
        setupBuyOfferButton(position, view);
    }

    /**
     * Helper method for setting text and visibility for
     * offer fields (name, description, and logic description).
     * @param position is the position in the list.
     * @param view is the root view that holds the content.
     */
    private void setViewText(int position, View view) {
        PZoneCashOffer offer = getItem(position);
        TextView offerName = (TextView) view.findViewById(R.id.newOfferDesc);
        offerName.setText(offer.getName());
        TextView offerDescriptionTextView = (TextView) view.findViewById(R.id.newOfferDescDetail);
        offerDescriptionTextView.setText(offer.getDescription());
        // Visibility is reset on every bind so a recycled row does not keep the previous offer's
        // state.
        view.findViewById(R.id.newOfferDescDetail).setVisibility(offer.getDescription() != null ?
                View.VISIBLE : View.GONE);
        TextView offerDescription = (TextView) view.findViewById(R.id.newOfferlogicdescription);
        offerDescription.setText(getOfferDescription(offer));
    }

    /**
     * Set the button to buy an offer.
     * @param position is the position in the list.
     * @param view is the root view that holds the content.
     */
    private void setupBuyOfferButton(int position, View view) {
        Button buyButton = (Button) view.findViewById(R.id.offerBuy);
        // The row position is stored as the tag so the shared listener can tell which offer was
        // bought.
        buyButton.setTag(position);
        buyButton.setOnClickListener(buyButtonClickListener);
    }

    /**
     * Helper method for formatting the logic description string.
     * @param offer is the offer to get the description of.
     * @return the formatted description string.
     */
    private String getOfferDescription(PZoneCashOffer offer) {
        // Amounts arrive as strings of cents; a non-numeric value makes parseInt throw.
        String buyAmount = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getBuyAmountInCents()));
        String valueAmount = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getValueIncents()));
        String description = Strings.get(R.string.zcp_simple_buy_detail, buyAmount);
        // Offer type 2 shows both the price and the value received; every other type shows only
        // the price.
        if (offer.getOfferTypeId() == PRestService.Constants.OFFER_TYPE_DISCOUNT) {
            description = Strings.get(R.string.zcp_buy_detail, buyAmount, valueAmount);
        }
        return description;
    }
}
