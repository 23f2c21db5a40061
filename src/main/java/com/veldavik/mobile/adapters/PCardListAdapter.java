/*
 * Shows saved payment cards, one row per card, in an auto-resizing list. Each row is tagged with
 * the card's id and gets the card-type image. A row is dimmed when its type is not among the
 * accepted types, unless all cards are allowed. It shows the card's name or a type-and-tail
 * fallback, plus the in-use label for the default card when the operator setting allows it.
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
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Arrays;
import java.util.List;

public class PCardListAdapter extends AutoSizeListAdapter<PCard> {
  private final boolean allowAllCards;
  private final List<String> acceptedCardTypes;

  public PCardListAdapter(Context context, String[] acceptedCardTypes, boolean allowAllCards) {
    super(context, R.layout.card_list_item);

    // Lookups below lower-case the card type, so accepted types match only when they are given in
    // lower case.
    this.acceptedCardTypes = Arrays.asList(acceptedCardTypes);
    this.allowAllCards = allowAllCards;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext())
          .inflate(R.layout.card_list_item, parent, false);
    }

    PCard item = getItem(position);
    convertView.setTag(item.getId());

    convertView = setCardType(convertView, item);
    setCardDescriptionText(convertView, item);
    setDefaultCardInUseText(convertView, item);

    return convertView;
  }

  private View setCardType(View v, PCard card) {
    ImageView cardTypeImage = (ImageView) v.findViewById(R.id.cardTypeImage);
    cardTypeImage.setImageResource(PCard.getResourceForCardType(card));

    // Alpha is reset to full in the other branch because a recycled row may still be dimmed from a
    // previous card.
    if (!acceptedCardTypes.contains(card.getCardType().toLowerCase()) && !allowAllCards) {
      v.setAlpha(.3f);
    }

    else {
      v.setAlpha(1f);
    }

    return v;
  }

  private void setCardDescriptionText(View v, PCard card) {
    TextView cardDescriptionText = (TextView) v.findViewById(R.id.cardDescriptionText);

    // A null, empty or blank name falls back to a formatted string built from the card type and
    // card tail.
    if (card.getCardName() == null || card.getCardName().trim().equals("")) {
      cardDescriptionText.setText(
          Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()));
    } else {
      cardDescriptionText.setText(card.getCardName());
    }

    cardDescriptionText.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this.getContext()));
  }

  private void setDefaultCardInUseText(View v, PCard card) {
    // Set both ways, so a recycled row does not keep it for a non-default card.
    TextView cardInUseText = (TextView) v.findViewById(R.id.cardInUseText);
    cardInUseText.setVisibility(card.isDefault() && Whitelabel.getOperatorSettings().isEnabled("use_default_card") ? View.VISIBLE : View.GONE);
  }
}
