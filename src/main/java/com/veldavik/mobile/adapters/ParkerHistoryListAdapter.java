/*
 * Drives an expandable parking history list in a RecyclerView: each row shows a header with date,
 * fee, zone and active state, and tapping it opens a detail panel. The adapter itself is the click
 * listener of every row. onClick flips the tapped entry's isExpanded, closes the entry open before
 * it, records the tapped one as currentExpandedObject and rebinds the whole list. Binding clears
 * the detail container; for an open entry it then adds confirmation items, an optional divider,
 * sub-item groups and action buttons, and animates the panel. The callbacks are plain Runnables,
 * so the host can read getCurrentExpandedObject to learn which entry they concern.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSubItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.List;

public class ParkerHistoryListAdapter extends RecyclerView.Adapter<ParkerHistoryListAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Written both by onClick and during binding, so it names the last entry tapped or the last
     * open entry bound. Closing an entry does not clear it.
     */
    private PParkerHistory currentExpandedObject;
    /**
     * The constructor replaces this with the caller's list, so changes the caller makes appear
     * after the next notify call.
     */
    private List<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private final LayoutInflater inflater;
    private Runnable sessionCallback;
    private Runnable emailReceiptCallback;
    private Runnable ticketDisputeCallback;
    private Runnable payTicketCallback;

    private Runnable updateAdditionalInfoCallback;


    public ParkerHistoryListAdapter(Context context, List<PParkerHistory> parkerHistoryList, Runnable sessionCallback, Runnable emailReceiptCallback, Runnable ticketDisputeCallback, Runnable payTicketCallback, Runnable updateAdditionalInfoCallback) {
        this.parkerHistoryList = parkerHistoryList;
        this.inflater = LayoutInflater.from(context);
        this.sessionCallback = sessionCallback;
        this.emailReceiptCallback = emailReceiptCallback;
        this.ticketDisputeCallback = ticketDisputeCallback;
        this.payTicketCallback = payTicketCallback;
        this.updateAdditionalInfoCallback = updateAdditionalInfoCallback;
    }

    @Override
    public ParkerHistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.parker_history_detail, parent, false);
        ViewGroup detailsView = view.findViewById(R.id.parker_history_item_details);
        // One listener, the adapter, serves all rows; onClick finds the tapped row from its layout
        // params.
        view.setOnClickListener(this);

        return new ParkerHistoryListAdapter.ViewHolder(view, detailsView);
    }

    @Override
    public void onBindViewHolder(ParkerHistoryListAdapter.ViewHolder holder, int position) {
        // onClick does not use this field; it asks the row's layout params for the current adapter
        // position.
        holder.position = position;
        PParkerHistory parkerHistory = parkerHistoryList.get(position);
        setupParkerHistoryView(holder.parkerHistoryView.getContext(), parkerHistory, holder.parkerHistoryView, holder.parkerHistoryItemDetailsView);
    }

    @Override
    public void onClick(View view) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        // NO_POSITION comes back while a row is being removed or the data awaits a new layout, so
        // that tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        PParkerHistory parkerHistory = parkerHistoryList.get(position);

        // Only one entry stays open. Opening B after A sets A's flag to false, and the full rebind
        // below draws A closed.
        if (currentExpandedObject != null && currentExpandedObject != parkerHistory) {
            currentExpandedObject.isExpanded = false;
        }

        // Tapping the open entry again closes it, and it still becomes currentExpandedObject.
        parkerHistory.isExpanded = !parkerHistory.isExpanded;

        currentExpandedObject = parkerHistory;

        // The session callback runs when a row opens and parking is enabled.
        if (parkerHistory.isExpanded && MobileApp.getOperatorSettings().isParkingEnabled()) {
            sessionCallback.run();
        }

        // A full rebind is used because two rows can change at once: the one closed and the one
        // toggled.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return parkerHistoryList.size();
    }

    public PParkerHistory getCurrentExpandedObject() {
        return this.currentExpandedObject;
    }

    private void setupParkerHistoryView(Context context, PParkerHistory parkerHistory, View top, ViewGroup topDetails) {
        // Holders are recycled, so details left from the previous entry are removed before
        // anything is added.
        topDetails.removeAllViews();
        setupHeader(context, parkerHistory, top);

        View parkerHistoryDetailView = top.findViewById(R.id.parker_history_detail_view);

        if (parkerHistory.isExpanded) {
            // An entry opened through "itemToExpand" was never tapped, so it becomes the current one here.
            currentExpandedObject = parkerHistory;
            LinearLayout.LayoutParams detailParams = (LinearLayout.LayoutParams) parkerHistoryDetailView.getLayoutParams();
            detailParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);

            createConfirmationItems(context, parkerHistory, topDetails);
            createLineDivider(parkerHistory, topDetails);
            createSubItemsView(context, parkerHistory, topDetails);
            setupButtons(parkerHistory, top);

            // Each bind of an open entry restarts this animation, including rebinds caused by
            // tapping another row.
            parkerHistoryDetailView.startAnimation(new PListExpandAnimation(parkerHistoryDetailView, 0));
        } else {
            // A closed entry only hides the panel; its detail views were already removed at the
            // top.
            parkerHistoryDetailView.setVisibility(View.GONE);
        }
    }

    private void setupHeader(Context context, PParkerHistory dateEntry, View v) {
        TextView dateView = v.findViewById(R.id.parker_history_row_date);
        dateView.setText(dateEntry.getFormattedEntryTime());
        dateView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));

        TextView feeView = v.findViewById(R.id.parker_history_row_fee);
        feeView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        feeView.setText(dateEntry.getFormattedTotalFeeInCents());

        TextView zoneNameView = v.findViewById(R.id.parker_history_row_zone_name);

        // A non-empty gated_parking setting replaces the zone name with a generic gated or
        // on-street label chosen by zone type. Otherwise the zone's own name is shown.
        if (!Whitelabel.getOperatorSettings().getString("gated_parking").isEmpty()) {
            zoneNameView.setText(Strings.get(dateEntry.getZoneType().equals("gated") ? R.string.gated_zone_type_history_label : R.string.on_street_zone_type_history_label));
        } else {
            zoneNameView.setText(dateEntry.getZoneName());
        }

        TextView zoneNumberView = v.findViewById(R.id.parker_history_row_zone_number);
        zoneNumberView.setText(Strings.get(R.string.ph_header_zonenumber).concat(" ").concat(dateEntry.getZoneNumber()));

        // The zone number is shown only when the single zone number is "0"; any other value, null
        // included, hides it.
        zoneNumberView.setVisibility(!"0".equals(Whitelabel.getSingleZoneNumber()) ? View.GONE : View.VISIBLE);

        // Exactly one of the two session indicators is visible at a time.
        v.findViewById(R.id.activeSession).setVisibility(dateEntry.getIsActive() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.inActiveSession).setVisibility(dateEntry.getIsActive() ? View.GONE : View.VISIBLE);
    }

    private void createConfirmationItems(Context context, PParkerHistory parkerHistory, ViewGroup top) {
        for (PConfirmationItem item : parkerHistory.getConfirmationItems()) {
            View v = inflater.inflate(R.layout.history_detail_conf_item, null);

            TextView textView = v.findViewById(R.id.label);
            textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            textView.setText(item.getLabel());

            textView = v.findViewById(R.id.value);
            textView.setTypeface(ViewUtils.getDefaultTypeFace(context));

            String text = item.getValue();
            // Long values are cut to 25 characters plus "...": a 30-character value shows its
            // first 25 characters and the dots, 28 in all. Sub-item values are not cut.
            if (text.length() > 25) text = text.substring(0, 25).concat("...");

            textView.setText(text);
            top.addView(v);
        }
    }

    private void createLineDivider(PParkerHistory parkerHistory, ViewGroup top) {
        if (parkerHistory.getSubItems().size() > 0) {
            // Passing top as root attaches the divider directly, so no addView follows. It is
            // added only when there are sub-items to separate.
            inflater.inflate(R.layout.line_divider, top);
        }
    }

    private void createSubItemsView(Context context, PParkerHistory parkerHistory, ViewGroup top) {
        Stream.of(parkerHistory.getSubItems()).forEach((subItem) -> createSubItems(subItem, context, top));
    }

    /**
     * Adds one bold title row for the sub-item, then one label and value row per item. All are
     * appended to the same container after the confirmation items.
     */
    private void createSubItems(PSubItem subItem, Context context, ViewGroup top) {

        View titleView = inflater.inflate(R.layout.history_subitem_title, null);

        TextView title = titleView.findViewById(R.id.title);
        title.setText(subItem.getName());
        title.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));

        top.addView(titleView);
        for (PConfirmationItem item : subItem.getItems()) {

            View view = inflater.inflate(R.layout.history_detail_conf_item, null);

            TextView textView = view.findViewById(R.id.label);
            textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            textView.setText(item.getLabel());

            textView = view.findViewById(R.id.value);
            textView.setTypeface(ViewUtils.getDefaultTypeFace(context));
            textView.setText(item.getValue());

            top.addView(view);
        }
    }

    private void setupButtons(PParkerHistory dateEntry, View top) {
        // The compact and full versions of each button share one listener, so whichever layout is
        // shown runs the same callback.
        View.OnClickListener emailReceiptOnClickListener = view -> emailReceiptCallback.run();
        View.OnClickListener ticketDisputeOnClickListener = view -> ticketDisputeCallback.run();
        View.OnClickListener payTicketOnClickListener = view -> payTicketCallback.run();

        Button emailReceiptCompact = top.findViewById(R.id.email_receipt_compact);
        Button disputeTicketCompact = top.findViewById(R.id.dispute_ticket_compact);
        Button payTicketCompact = top.findViewById(R.id.pay_ticket_compact);

        emailReceiptCompact.setOnClickListener(emailReceiptOnClickListener);
        disputeTicketCompact.setOnClickListener(ticketDisputeOnClickListener);
        payTicketCompact.setOnClickListener(payTicketOnClickListener);

        Button emailReceiptFull = top.findViewById(R.id.email_receipt);
        Button disputeTicketFull = top.findViewById(R.id.dispute_ticket);
        Button payTicketFull = top.findViewById(R.id.pay_ticket);

        emailReceiptFull.setOnClickListener(emailReceiptOnClickListener);
        disputeTicketFull.setOnClickListener(ticketDisputeOnClickListener);
        payTicketFull.setOnClickListener(payTicketOnClickListener);

        boolean disputeButtonVisibility = dateEntry.getOperatorSettings().isEnabled("disputeticketenabled");
        boolean payTicketButtonVisibility = dateEntry.getOperatorSettings().isEnabled("payticketenabled");

        // Email receipt counts only when the session is not active, and dispute and pay come from
        // the entry's operator settings. For example, an ended session with dispute on and pay off
        // gives 2, so the compact email and dispute buttons show. A count of 0 leaves every button
        // hidden.
        int totalButtons = 0;
        totalButtons += !dateEntry.getIsActive() ? 1 : 0;
        totalButtons += disputeButtonVisibility ? 1 : 0;
        totalButtons += payTicketButtonVisibility ? 1 : 0;

        // A recycled holder keeps the buttons of its earlier bind, so all are hidden before this
        // entry's are shown.
        for (Button button : new Button[]{emailReceiptCompact, disputeTicketCompact, payTicketCompact, emailReceiptFull, disputeTicketFull, payTicketFull}) {
            button.setVisibility(View.GONE);
        }
        if (totalButtons == 1) {                                                                          // a single button uses the full-width layout
            emailReceiptFull.setVisibility(!dateEntry.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicketFull.setVisibility(disputeButtonVisibility ? View.VISIBLE : View.GONE);
            payTicketFull.setVisibility(payTicketButtonVisibility ? View.VISIBLE : View.GONE);
        } else if (totalButtons == 2) {                                                                   // two buttons use the compact layout
            emailReceiptCompact.setVisibility(!dateEntry.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicketCompact.setVisibility(disputeButtonVisibility ? View.VISIBLE : View.GONE);
            payTicketCompact.setVisibility(payTicketButtonVisibility ? View.VISIBLE : View.GONE);
        } else if (totalButtons == 3) {                                                                   // This case would only happen if there is no active session, so email, dispute and payTicket would be active
            emailReceiptCompact.setVisibility(View.VISIBLE);
            disputeTicketCompact.setVisibility(View.VISIBLE);
            payTicketFull.setVisibility(View.VISIBLE);
        }

        Button updateAdditionalInfo = top.findViewById(R.id.update_additional_info);
        // The update button shows only in the fleet app and only when the entry has additional
        // info items; its listener is set either way.
        updateAdditionalInfo.setVisibility(Whitelabel.isFleetApp() && dateEntry.getAdditionalInfoItems().size() > 0 ? View.VISIBLE : View.GONE);
        updateAdditionalInfo.setOnClickListener(view->{
            updateAdditionalInfoCallback.run();
        });

    }


    /**
     * Linear search by id. It returns 0 when nothing matches, the same result as a match on the
     * first entry, so callers cannot tell the two apart.
     */
    public int getPositionByEntryId(String entryId) {
        for (int i = 0; i < parkerHistoryList.size(); i++) {
            if (parkerHistoryList.get(i).getId().equals(entryId))
                return i;
        }
        return 0;
    }

    /**
     * Keeps the row and its details container, so binding does not look the container up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parkerHistoryView;
        public int position;
        public ViewGroup parkerHistoryItemDetailsView;

        public ViewHolder(View view, ViewGroup detailsView) {
            super(view);
            this.parkerHistoryView = view;
            this.parkerHistoryItemDetailsView = detailsView;
        }
    }
}
