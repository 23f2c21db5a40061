/*
 * Builds the side menu's rows once, when the helper is constructed, from the login flag, the
 * operator settings and AppData, then binds them to the header and list views inside the
 * SlidingMenu. The rows go into one list in order: a Parking section, an Account section only when
 * logged in, then a Help section with the operator's links and the logout row. Section headers are
 * rows too, and each row's parentId is the index of its header in that list. A tap is routed by
 * its row: headers do nothing, link rows open the address, the logout row logs out and every other
 * row goes to the listener.
 */
package com.veldavik.mobile.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.adapters.SlideMenuAdapter;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.OperatorSettings;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the side menu (R.layout.menu) of a screen: the parker header and the rows the parker and
 * the operator settings allow. Rows that open a screen go to the listener; link rows open the
 * browser and the logout row logs out.
 */
public class MenuHelper {

    /** Row kinds, sent on as the "clicktype" extra. */
    public static final String CLICK_TYPE_SCREEN = "screen";
    public static final String CLICK_TYPE_LINK = "link";
    public static final String CLICK_TYPE_LOGOUT = "logout";

    /**
     * Marks a header row: its label carries this prefix, and onItemClick ignores taps on any label
     * that starts with it.
     */
    private static final String SECTION = "SECTION-";

    private final SlidingMenu slidingMenu;
    private final Activity activity;
    private final Context context;
    private final SlideMenuInterface.OnSlideMenuItemClickListener listener;
    /**
     * Rows in display order; the list view's positions index straight into this list, so the
     * adapter and the click handler must see the same rows.
     */
    private final List<SlideMenuItem> items = new ArrayList<>();

    /**
     * One row of the side menu. A label starting with "SECTION-" is a section header.
     */
    public static class SlideMenuItem {
        public String label;
        public Drawable icon;
        public Class<?> activityToOpen;
        /** Sent as "parkerentryid": the entry id for a session row, else 0. */
        public int id;
        /** Index of the section the row is in. */
        public int parentId;
        /**
         * Compared by equals in onItemClick, so any value other than the link and logout kinds is
         * handed to the listener.
         */
        public Object clickType = CLICK_TYPE_SCREEN;
        public boolean forceNavigation;
        public Map<String, Object> additionalParams;
        /** The address a link row opens. */
        public String url;

        public SlideMenuItem(String label) {
            this.label = label;
        }

        public SlideMenuItem(String label, Class<?> activityToOpen) {
            this.label = label;
            this.activityToOpen = activityToOpen;
        }

        @Override
        public String toString() {
            return label + " -> " + (activityToOpen != null ? activityToOpen.getSimpleName() : clickType);
        }
    }

    /**
     * buildItems must run before bindViews, because the adapter and the click handler both read
     * the filled items list; the menu is built only here, so a later change of login state shows
     * only in a new MenuHelper.
     */
    public MenuHelper(SlidingMenu slidingMenu, Activity activity, Context context,
                      SlideMenuInterface.OnSlideMenuItemClickListener listener) {
        this.slidingMenu = slidingMenu;
        this.activity = activity;
        this.context = context;
        this.listener = listener;

        buildItems();
        bindViews();
    }

    private boolean isLoggedIn() {
        return AppData.getBoolean("USER_IS_LOGGED_IN");
    }

    private void buildItems() {
        POperatorSettings settings = MobileApp.getOperatorSettings();
        OperatorSettings whitelabelSettings = Whitelabel.getOperatorSettings();
        boolean loggedIn = isLoggedIn();
        boolean informationalFlow = whitelabelSettings.isEnabled("informational_flow_enabled");

        // Parking
        int section = addSection(R.string.sm_section_parking);
        // The zone entry row also shows to parkers who are not logged in when the informational
        // flow is on.
        if (loggedIn || informationalFlow) {
            addScreen(section, R.string.sm_park, ViewUtils.getZoneEntryClass());
        }
        if (loggedIn) {
            List<PSession> parkedSessions = Session.getParkedSessions();
            // A null session list means no session rows; sessions without an entry id are skipped,
            // but i still counts them.
            for (int i = 0; parkedSessions != null && i < parkedSessions.size(); i++) {
                Integer entryId = parkedSessions.get(i).getEntryId();
                if (entryId == null) continue;
                SlideMenuItem item = addScreen(section, R.string.sm_active_session, SessionActivity.class);
                // Rows are numbered by position in the session list, so with three sessions whose
                // second has no entry id, the rows get the plain label and the label plus " 3".
                if (i > 0) item.label += " " + (i + 1);
                item.id = entryId;
            }
            if (!whitelabelSettings.getString("gated_parking").isEmpty()) {
                addScreen(section, R.string.sm_gated_entry, GatedParkingEntryActivity.class);
            }
            addScreen(section, R.string.sm_history, ParkerHistoryActivity.class);
        }
        if (AppData.getBoolean("PERMITS_ENABLED")) {
            SlideMenuItem item = addScreen(section, R.string.sm_permits, PermitActivity.class);
            // The permits screen gets the subdomain from AppData, or an empty string when none is
            // stored.
            item.additionalParams = new HashMap<>();
            item.additionalParams.put("subdomain", AppData.getString("PERMITS_SUBDOMAIN", ""));
        }
        if (whitelabelSettings.isEnabled("parking_app_citation_payments_enabled")) {
            addScreen(section, R.string.sm_pay_citation, PayCitationActivity.class);
        }

        // Account
        if (loggedIn) {
            section = addSection(R.string.sm_section_account);
            // Cards count as enabled when card billing equals 1 or when wallet funding by credit
            // card is on.
            boolean cards = settings.getCardBillingEnabled() == 1 || settings.isWalletFundingCCEnabled();
            // PayPal wins: with it on, the single payment methods row opens the preview screen,
            // even when cards are off.
            if (whitelabelSettings.isEnabled("paypalenabled")) {
                addScreen(section, R.string.sm_payment_methods, CardPreviewActivity.class);
            } else if (cards) {
                addScreen(section, R.string.sm_payment_methods, CardListActivity.class);
            }
            if (whitelabelSettings.isEnabled("zonecashenabled")) {
                addScreen(section, R.string.sm_wallet, ZoneCashAccountListActivity.class);
            }
            if (settings.isFastPassEnabled()) {
                addScreen(section, R.string.sm_fast_pass, FastPassActivity.class);
            }
            if (whitelabelSettings.isEnabled("vehicles_enabled")) {
                addScreen(section, R.string.sm_vehicles, VehicleListActivity.class);
            }
            if (whitelabelSettings.isEnabled("familyaccountbillingenabled")) {
                addScreen(section, R.string.sm_family_accounts, FamilyAccountSelectActivity.class);
            }
        }

        // Help
        section = addSection(R.string.sm_section_help);
        if (whitelabelSettings.isEnabled("chatenabled")) {
            addScreen(section, R.string.sm_chat, ChatActivity.class);
        }
        // Each of these three rows appears only when its address from the operator settings is not
        // empty.
        if (!settings.getFaqURL().isEmpty()) {
            addScreen(section, R.string.sm_faq, FAQActivity.class);
        }
        if (!settings.getTermsURL().isEmpty()) {
            addScreen(section, R.string.sm_terms, TermsActivity.class);
        }
        if (!settings.getPrivacyURL().isEmpty()) {
            addScreen(section, R.string.sm_privacy, PrivacyActivity.class);
        }
        addLinks(section);

        // The logout row is added last, under Help, with no screen to open.
        if (loggedIn) {
            SlideMenuItem logout = new SlideMenuItem(Strings.get(R.string.sm_logout));
            logout.parentId = section;
            logout.clickType = CLICK_TYPE_LOGOUT;
            items.add(logout);
        }
    }

    private int addSection(int labelId) {
        items.add(new SlideMenuItem(SECTION + Strings.get(labelId)));
        // The index of the header just added, which the rows of that section store as parentId.
        return items.size() - 1;
    }

    private SlideMenuItem addScreen(int section, int labelId, Class<?> activityToOpen) {
        SlideMenuItem item = new SlideMenuItem(Strings.get(labelId), activityToOpen);
        item.parentId = section;
        items.add(item);
        return item;
    }

    /**
     * The operator's own links (AppData SIDEMENU_LINKS, from the white label settings), each
     * {"label", "url"}.
     */
    private void addLinks(int section) {
        String links = AppData.getString("SIDEMENU_LINKS");
        // With no stored links nothing is added.
        if (links == null || links.isEmpty()) return;
        try {
            for (JSONObject link : JSONUtils.jsonArrayToList(new JSONArray(links))) {
                // Entries that lack a label or a url are skipped rather than shown as dead rows.
                if (link.optString("label").isEmpty() || link.optString("url").isEmpty()) continue;
                SlideMenuItem item = new SlideMenuItem(link.getString("label"));
                item.parentId = section;
                item.clickType = CLICK_TYPE_LINK;
                item.url = link.getString("url");
                items.add(item);
            }
        } catch (JSONException e) {
            // The error is printed and building goes on, so bad link data leaves the menu without
            // these links instead of failing.
            e.printStackTrace();
        }
    }

    private void bindViews() {
        View header = slidingMenu.findViewById(R.id.menuHeader);
        if (header != null) {
            // Only the visibility depends on login; the name and the click handler are set either
            // way.
            header.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
            ((TextView) slidingMenu.findViewById(R.id.menuUserName)).setText(getParkerName());
            header.setOnClickListener(view -> {
                // The menu is closed before the listener handles the header tap.
                slidingMenu.showContent();
                listener.onFbInfoClick();
            });
        }

        ListView list = slidingMenu.findViewById(R.id.menuList);
        // Without a list view nothing is bound, so no row taps are handled.
        if (list == null) return;
        Typeface font;
        try {
            font = ViewUtils.getDefaultTypeFace(context);
        } catch (RuntimeException e) {
            // If the default typeface cannot be loaded, the adapter is given null instead.
            font = null;
        }
        list.setAdapter(new SlideMenuAdapter(activity, items, font));
        // The tapped position is used as an index into items, the same list the adapter shows.
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
    }

    /**
     * The Facebook name, else the parker's name, else a plain profile label.
     */
    private String getParkerName() {
        String facebookName = AppData.getString("FACEBOOK_NAME");
        // A Facebook name with only blank text falls through to the parker's own name.
        if (facebookName != null && !facebookName.trim().isEmpty()) {
            // Line breaks become spaces so the name fits the single header line.
            return facebookName.replace('\n', ' ');
        }
        // Missing names default to empty, and trim drops the joining space, so a parker with only
        // the first name "Ana" is shown as "Ana", and with neither name the profile label is
        // shown.
        String name = (AppData.getString("USER_FIRST_NAME", "") + " " + AppData.getString("USER_LAST_NAME", "")).trim();
        return name.isEmpty() ? Strings.get(R.string.sm_profile) : name;
    }

    private void onItemClick(SlideMenuItem item) {
        // Taps on section headers are ignored.
        if (item.label.startsWith(SECTION)) return;
        // The menu is closed first, whichever action the row takes.
        slidingMenu.showContent();
        if (CLICK_TYPE_LINK.equals(item.clickType)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
        } else if (CLICK_TYPE_LOGOUT.equals(item.clickType)) {
            LoginUtils.logout();
        } else {
            listener.onSlideMenuItemClick(item);
        }
    }
}
