/*
 * Shows one saved payment card that arrives in the activity parameters under "card": its type
 * icon, a one-line description and, when the operator setting "use_default_card" is enabled, a
 * switch that makes it the default card. onCreate inflates the layout and then calls
 * initComponents, which reads the card before any setter runs, since every later method uses that
 * field. Deleting asks for confirmation in a dialog, then calls the delete service and navigates
 * back on success. Both server calls show a spinner and hide it in each of their callbacks.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public class CardDetailActivity extends PActivity {

    private PCard card;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }


    private void initComponents() {
        // The card must be present in the parameters, because every method below dereferences it
        // without a null check.
        this.card = activityParams.getParcelable("card");

        setCardTypeImage();
        setCardDescription();

        if (Whitelabel.getOperatorSettings().isEnabled("use_default_card"))
            setMakeDefaultToggle();
    }

    private void setCardTypeImage() {
        ImageView iconIV = findViewById(R.id.cdaCardTypeImage);
        iconIV.setImageResource(PCard.getResourceForCardType(card));
    }

    private void setCardDescription() {
        // A name counts only if it is non-null and not blank after trimming. Example with tail
        // "4242" and expiry 5/27: the name "Work" gives "Work (4242) - 5/27", while "Work 4242"
        // already holds the tail and gives "Work 4242 - 5/27".
        if (card.getCardName() != null && !card.getCardName().trim().equals("")) {
            String cardDescription = card.getCardName();
            if (!cardDescription.contains(card.getCardTail()))
                cardDescription += " (" + card.getCardTail() + ")";
            cardDescription += " - " + card.getExpMonth() + "/" + card.getExpYear();
            setViewText(findViewById(R.id.cdaCardDescription), cardDescription);
        }
        else {
            // When there is no usable name, the placeholder string is built from the card type and
            // tail, and the expiry is appended the same way.
            setViewText(findViewById(R.id.cdaCardDescription), Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()) + " - " + card.getExpMonth() + "/" + card.getExpYear());
        }
    }


    private void setMakeDefaultToggle() {
        ToggleSetting makeDefaultToggleSetting = (ToggleSetting) findViewById(R.id.cdaMakeDefaultToggleSetting);
        ToggleSwitch makeDefaultToggle = makeDefaultToggleSetting.getField();

        // Rank "1" marks the current default card, so its switch starts on and locked. Any other
        // card starts off and can be switched on.
        if (card.getCardRank().equals("1")) {
            makeDefaultToggle.toggle(true);
            makeDefaultToggle.setInputEnabled(false);
        } else {
            makeDefaultToggle.toggle(false);
            makeDefaultToggle.setInputEnabled(true);
        }

        makeDefaultToggle.setOnToggleCallback(checked -> {
            // Only switching on sends a request. Switching off is ignored here.
            if (checked) {
                showSpinner(Strings.get(R.string.loading));
                PRestService.updateDefaultCard(new HashMap<String, String>() {{
                        put("cardId", card.getId());
                }}, response -> {
                        hideSpinner();
                        // On success the whole setting row is disabled, so the new default can't
                        // be switched back off. On failure the switch is reset to off and the API
                        // error is shown.
                        makeDefaultToggleSetting.setInputEnabled(false);

                }, response -> {
                        hideSpinner();
                        makeDefaultToggle.toggle(false);
                        ViewUtils.showApiErrorMessage(response);
                });
            }
        });

        // The row stays hidden unless this method runs, which only happens when the operator
        // setting is on.
        setViewVisibility(makeDefaultToggleSetting, true);
    }



    private void deleteCard() {
        showSpinner(Strings.get(R.string.ccd_deleting));

        PRestService.deleteCard(new HashMap<String, String>() {{
                put("cardId", card.getId());
        }}, response -> {
                hideSpinner();
                navigateBack();
        }, response -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(response);
        });
    }


    public void onDeleteButtonClick(View view) {
        // deleteCard runs only on the positive answer. The negative action is null, so "No" just
        // closes the dialog.
        PDialog dialog = new PDialog(this, Strings.get(R.string.ccd_delete), Strings.get(R.string.ccd_deleteConfirmation), this::deleteCard, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }


    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
