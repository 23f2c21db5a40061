/*
 * Lists stored-value wallets. Each row shows a funding source icon, the wallet name and one info
 * line made of a card tail and the balance. A wallet with a PayPal id gets the PayPal logo and no
 * card part. Otherwise the card type picks the icon and the card tail starts the info line.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ParkerZoneCashListAdapter extends AutoSizeListAdapter<PParkerZoneCash> {
    public ParkerZoneCashListAdapter(Context context) {
        super(context, R.layout.parker_zonecash_offer_row);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            convertView = li.inflate(R.layout.parker_zonecash_offer_row, parent, false);
        }

        setupViews(position, convertView);
        return convertView;
    }

    private void setupViews(int position, View convertView) {
        PParkerZoneCash item = getItem(position);

        ImageView imageIcon = convertView.findViewById(R.id.fundingSourceImage);
        if(item.getPaypalId() != null) {
            imageIcon.setImageResource(R.drawable.paypal_logo_white);
        }
        else {
            imageIcon.setImageResource(PCard.getResourceForCardType(item.getOfferCard()));
        }

        TextView walletName = convertView.findViewById(R.id.walletName);
        walletName.setText(item.getName());

        // only start adding card info if no paypal card
        String cardText = "";
        if(item.getPaypalId() == null) {
            // check if we have no paypal card
            if (item.getPaypalId() == null && item.getOfferCard() != null) {
                cardText += "*" + item.getOfferCard().getCardTail() + " ";
            }
            else if (item.getPaypalId() == null) {
                // With neither PayPal nor a card, "????" takes the place of the card digits.
                cardText = "*???? ";
            }
        }

        // The balance string must be a plain integer of cents, or parseInt throws
        // NumberFormatException. With card tail 4242 the line reads "*4242 " followed by the
        // balance label and amount; with PayPal it starts at the label.
        cardText += Strings.get(R.string.zcb_current_balance).concat(" ").concat(ViewUtils.getDollarsFromCents(Integer.parseInt(item.getBalanceInCents())));

        TextView walletInfo = convertView.findViewById(R.id.walletInfo);
        walletInfo.setText(cardText);
    }


}
