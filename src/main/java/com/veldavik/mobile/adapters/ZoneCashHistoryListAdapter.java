package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the ArrayAdapter for setting up the view
 * for each row in the zone cash history list.
 */
public class ZoneCashHistoryListAdapter extends ArrayAdapter<PZoneCashHistory> {

	private List<PZoneCashHistory> zoneCashHistoryList = new ArrayList<PZoneCashHistory>();

	public ZoneCashHistoryListAdapter(Context context, int resourceId, List<PZoneCashHistory> zoneCashHistoryList) {
		super(context, resourceId, zoneCashHistoryList);
		this.zoneCashHistoryList = zoneCashHistoryList;
	}

	@NonNull
	@Override
	public View getView(int position, View view, @NonNull ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_history_detail, parent, false);
		}
		setupViews(position, view);
		return view;
	}

	private void setupViews(int position, View view) {
		// Reads from the list given to the constructor, which is also the list backing the
		// ArrayAdapter.
		PZoneCashHistory zoneCashHistory = zoneCashHistoryList.get(position);
		setupBasicViews(view, zoneCashHistory);
		setupHistoryTypeViews(view, zoneCashHistory);
		setupUsedByView(view, zoneCashHistory);
		setupLpnView(view, zoneCashHistory);
		setupDetailView(view, zoneCashHistory);
	}

	/**
	 * Set up views that are included for both "purchase" and "usage" types.
	 * @param view is the main root view.
	 * @param zoneCashHistory has the data to display.
	 */
	private void setupBasicViews(View view, PZoneCashHistory zoneCashHistory) {
		TextView dateTextView = (TextView) view.findViewById(R.id.zone_cash_history_row_date);
		dateTextView.setText(zoneCashHistory.getTransactionDate());
		TextView friendlyDateTextView = (TextView) view.findViewById(R.id.eventDatetext);
		friendlyDateTextView.setText(zoneCashHistory.getTransactionDateFriendly());
		TextView rowBalance = (TextView) view.findViewById(R.id.zone_cash_history_row_balance);
		rowBalance.setText(zoneCashHistory.getFormattedNewBalance());
	}

	/**
	 * Populate the text views and set visibility for views that will
	 * be expanded for a selected row.
	 * @param view is the main root view.
	 * @param zoneCashHistory has the data to display.
	 */
	private void setupHistoryTypeViews(View view, PZoneCashHistory zoneCashHistory) {
		// Every toggled view is set on each call because rows are recycled; leaving one unset
		// would show the previous row's state. A type other than purchase or usage leaves these
		// views as the recycled row had them.
		if(zoneCashHistory.getType().equals("purchase")) {
			// Card info is shown only when both card type and tail are present, checking both Java
			// null and the "null" text.
			if (zoneCashHistory.getCardType() != null && !"null".equals(zoneCashHistory.getCardType()) &&
					zoneCashHistory.getTail() != null && !"null".equals(zoneCashHistory.getTail())) {
				TextView cardInfoTextView = (TextView) view.findViewById(R.id.cardInfoText);
				cardInfoTextView.setText(Strings.get(R.string.zch_card_info, zoneCashHistory.getFormattedChargeAmount(),
						zoneCashHistory.getCardType(), zoneCashHistory.getTail()));
				view.findViewById(R.id.cardInfoText).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
			}
			TextView creditAmountTextView = (TextView) view.findViewById(R.id.creditAmountText);
			creditAmountTextView.setText(zoneCashHistory.getFormattedCreditAmount());
			TextView debitAmountTextView = (TextView) view.findViewById(R.id.debitAmountText);
			debitAmountTextView.setText(Strings.get(R.string.na));
			TextView eventTextView = (TextView) view.findViewById(R.id.zone_cash_history_row_event);
			eventTextView.setText(Strings.get(R.string.zch_funded));
			TextView detailEventTextView = (TextView) view.findViewById(R.id.eventText);
			detailEventTextView.setText(Strings.get(R.string.zch_funded));
			TextView chargeTextView = (TextView) view.findViewById(R.id.zone_cash_history_row_charge);
			chargeTextView.setText(zoneCashHistory.getFormattedChargeAmount());
			view.findViewById(R.id.creditlayoutarea).setVisibility(View.VISIBLE);
			view.findViewById(R.id.debitlayoutarea).setVisibility(View.GONE);
		} else if (zoneCashHistory.getType().equals("usage")) {
			TextView creditAmountTextView = (TextView) view.findViewById(R.id.creditAmountText);
			creditAmountTextView.setText(Strings.get(R.string.na));
			TextView debitAmountTextView = (TextView) view.findViewById(R.id.debitAmountText);
			debitAmountTextView.setText(zoneCashHistory.getFormattedChargeAmount());
			TextView eventTextView = (TextView) view.findViewById(R.id.zone_cash_history_row_event);
			eventTextView.setText(Strings.get(R.string.zch_parked));
			TextView detailEventTextView = (TextView) view.findViewById(R.id.eventText);
			detailEventTextView.setText(Strings.get(R.string.zch_parked));
			TextView chargeTextView = (TextView) view.findViewById(R.id.zone_cash_history_row_charge);
			// Usage charges are shown in parentheses to mark a debit, e.g. "$5.00" becomes
			// "($5.00)".
			chargeTextView.setText("(" + zoneCashHistory.getFormattedChargeAmount() + ")");
			view.findViewById(R.id.creditlayoutarea).setVisibility(View.GONE);
			view.findViewById(R.id.debitlayoutarea).setVisibility(View.VISIBLE);
			// Card info belongs only to purchases and must be hidden for recycled purchase rows.
			view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
		}
	}

	/**
	 * Set text or visibility for the used by view.
	 * @param view is the main root view.
	 * @param zoneCashHistory has the data to display.
	 */
	private void setupUsedByView(View view, PZoneCashHistory zoneCashHistory) {
		// The server sends a missing value as the text "null", so this compares against that
		// string; a real Java null here throws.
		if (zoneCashHistory.getUsedBy().equals("null")) {
			view.findViewById(R.id.usedByLabel).setVisibility(View.GONE);
			view.findViewById(R.id.usedByText).setVisibility(View.GONE);
		} else {
			TextView usedByTextView = (TextView) view.findViewById(R.id.usedByText);
			usedByTextView.setText(zoneCashHistory.getUsedBy());
			view.findViewById(R.id.usedByLabel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.usedByText).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set text or visibility for the lpn view.
	 * @param view is the main root view.
	 * @param zoneCashHistory has the data to display.
	 */
	private void setupLpnView(View view, PZoneCashHistory zoneCashHistory) {
		// Same "null" text convention as getUsedBy; a Java null would throw.
		if (zoneCashHistory.getLPN().equals("null")) {
			view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.GONE);
			view.findViewById(R.id.lpnText).setVisibility(View.GONE);
		} else {
			TextView lpnTextView = (TextView) view.findViewById(R.id.lpnText);
			lpnTextView.setText(zoneCashHistory.getLPN());
			view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.lpnText).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set up the detail view, and change the height to show the extra
	 * information if the current row is selected (with animation).
	 * @param view is the main root view.
	 * @param zoneCashHistory has the data to display.
	 */
	private void setupDetailView(View view, PZoneCashHistory zoneCashHistory) {
		View detailView = view.findViewById(R.id.zone_cash_history_detail_view);
		if (zoneCashHistory.isExpanded) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailView.getLayoutParams();
            // The expanded bottom margin is set before the animation starts so the grown height
            // includes it.
            params.bottomMargin = (int)getContext().getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);
			// The detail view is only expanded by animation here; collapsed rows are hidden so a
			// recycled view does not stay open.
			detailView.startAnimation(new PListExpandAnimation(detailView, 0));
		} else {
			detailView.setVisibility(View.GONE);
		}
	}
}
