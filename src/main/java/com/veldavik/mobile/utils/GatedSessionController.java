package com.veldavik.mobile.utils;

import org.json.JSONArray;

/**
 * Holds the gated (ticket) parking in progress: the scanned ticket and the quote's confirmation
 * items.
 */
public final class GatedSessionController {

    /**
     * One instance for the process; the ticket and quote carry from screen to screen until
     * clear().
     */
    private static final GatedSessionController instance = new GatedSessionController();

    private String ticketId;
    private JSONArray confirmationItems;

    private GatedSessionController() {
    }

    public static GatedSessionController getInstance() {
        return instance;
    }

    public String getTicketId() {
        return ticketId;
    }

    /**
     * The id of the ticket accepted by "scangatedticket"; the gated quote and start send it.
     */
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Forgets the ticket and its quote, so the next gated zone asks for a ticket again.
     */
    public void clear() {
        ticketId = null;
        confirmationItems = null;
    }

    public boolean hasTicket() {
        // An empty id counts as no ticket, the same as null.
        return ticketId != null && !ticketId.isEmpty();
    }

    /**
     * Confirmation lines ([{namelabel, namevalue}]) of the last "quotegatedparking" answer.
     */
    public JSONArray getConfirmationItems() {
        return confirmationItems;
    }

    public void setConfirmationItems(JSONArray confirmationItems) {
        // Stored as given, not copied.
        this.confirmationItems = confirmationItems;
    }
}
