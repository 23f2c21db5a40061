package com.veldavik.mobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.POperatorSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment method buttons of PaymentMethodActivity. Each button's android:onClick is a method
 * of the activity (onZoneCashButtonClick, onCCButtonClick, onFAButtonClick,
 * onPayUsingPaypalButtonClick, onValidationButtonClick); this fragment only decides which show.
 */
public class PaymentMethodFragment extends Fragment {

    private View zoneCashButton;
    private View cardButton;
    private View familyAccountButton;
    private View paypalButton;
    private View validationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        zoneCashButton = view.findViewById(R.id.zoneCashButton);
        cardButton = view.findViewById(R.id.ccButton);
        familyAccountButton = view.findViewById(R.id.familyAccountButton);
        paypalButton = view.findViewById(R.id.paypalButton);
        validationButton = view.findViewById(R.id.validationButton);
        return view;
    }

    /**
     * Shows the methods that can pay in this flow, the same ones
     * POperatorSettings.isOnlyOneValidPaymentMethod counts (plus the family account when the parker
     * belongs to one). Buying or funding zone cash offers card and PayPal by their wallet-funding
     * flags; parking offers card, PayPal and validation by the operator settings, and zone cash when
     * the zone has offers. When a single method is left it is chosen right away.
     */
    public void showPaymentMethods(POperatorSettings operatorSettings, boolean zcPurchaseFlow, boolean zcFundingSourceFlow,
                                   boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled,
                                   int zoneCashOffersCount, int familyMemberCount) {
        // Buying or funding zone cash; such a flow cannot be paid with zone cash, the family
        // account or validation.
        boolean walletFlow = zcPurchaseFlow || zcFundingSourceFlow;

        // Collects the visible buttons so the single-choice case below can click the only one.
        List<View> shown = new ArrayList<>();
        // Offered only when the zone has zone cash offers to pay with.
        show(zoneCashButton, !walletFlow && zoneCashOffersCount > 0, shown);
        // Card billing counts as on only for the value 1; any other value hides the card button.
        show(cardButton, walletFlow ? walletFundingCCEnabled : operatorSettings.getCardBillingEnabled() == 1, shown);
        show(familyAccountButton, !walletFlow && familyMemberCount > 0, shown);
        show(paypalButton, walletFlow ? walletFundingPaypalEnabled : operatorSettings.isPaypalEnabled(), shown);
        show(validationButton, !walletFlow && operatorSettings.isValidationBillingEnabled(), shown);

        // performClick runs the activity's onClick as if tapped. With no button shown nothing is
        // chosen and the screen stays empty.
        if (shown.size() == 1) {
            shown.get(0).performClick();
        }
    }

    private static void show(View button, boolean visible, List<View> shown) {
        // GONE rather than INVISIBLE, so hidden buttons leave no gap. The buttons exist only after
        // onCreateView, so call this after it.
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            shown.add(button);
        }
    }
}
