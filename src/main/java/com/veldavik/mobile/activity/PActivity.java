/*
 * Base for the app's activities, built on a sliding left side menu, and it also handles the
 * progress spinner, keyboard, back navigation, analytics reporting, help overlay and per-zone
 * colouring. onCreate copies the intent extras into activityParams, whose flags later control
 * tutorial transitions, spinner suppression and zone lookup, then builds the menu and forwards its
 * open and close events to overridable hooks. setContentView wraps layout inflation between a
 * pre-render step that tints drawables from the current zone and a post-render step that colours
 * views found in the new layout. Side menu clicks go through Router unless a subclass forbids side
 * menu navigation, in which case the item is kept so it can be replayed later.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.Map;

/**
 * Parent class for all app's activities.
 */
abstract public class PActivity extends SlidingActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {

    /**
     * Replaced with a new MenuHelper each time setupSlidingMenu or onResume calls initMenuHelper,
     * and stays null only while menu is null.
     */
    public MenuHelper menuHelper;
    /**
     * Set by onHelpButtonClick and cleared by onHelpOverlayClicked; navigateBack checks it so that
     * back first closes the overlay instead of leaving the screen.
     */
    boolean helpOverlayShowing = false;


    /* Set to false once a nonstandard zone pre-render has restarted a SessionActivity, so that
     * the restart happens only once. */
    private static boolean REHANDLE_NONSTANDARD_ZONE_PRERENDER = true;

    /**
     * Never null after onCreate, because missing extras become an empty Bundle; the keys read are
     * tutorialFlow, disableSpinner, paymentFlow and parkerentryid.
     */
    Bundle activityParams;
    private SlidingMenu menu;
    private boolean isActive;
    /**
     * Holds a side menu item whose navigation was refused, so forceAttemptedNavigationWithSideMenu
     * can replay it; reset to null whenever navigation actually happens.
     */
    private MenuHelper.SlideMenuItem attemptedMenuItem = null;
    /**
     * Set to true only for the replayed click so it passes the permission check once, then cleared
     * in onSlideMenuItemClick.
     */
    private boolean skipSideMenuNavigationPermissionCheck = false;
    /**
     * Still false when onCreate builds the menu, so touch-to-open stays off until a subclass calls
     * setMenuEnabled(true); the menu key also checks it.
     */
    protected boolean menuEnabled = false;
    private PPProgressDialog spinner;
    /**
     * When set, it fully replaces navigateBack on the back key; setting null restores the default
     * behaviour.
     */
    private Runnable onBackPressedOverride;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PLog.i(getTag(), "PActivity onCreate Called");
        // The empty Bundle fallback lets every later getBoolean or containsKey lookup run without
        // a null check.
        activityParams = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        // Pairs with the tutorial back animation in finish, so tutorial screens slide forward in
        // and back out.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }

        isActive = true;
        // Callers that start this activity for a result get RESULT_CANCELED unless a subclass sets
        // another result before finishing.
        setResult(RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupSlidingMenu();

        // forward side menu open and close events to the subclass hooks
        getSlidingMenu().setOnOpenListener(this::sideMenuWillOpen);
        getSlidingMenu().setOnOpenedListener(this::sideMenuDidOpen);
        getSlidingMenu().setOnCloseListener(this::sideMenuWillClose);
        getSlidingMenu().setOnClosedListener(this::sideMenuDidClose);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The post-render step must run after super.setContentView, because it looks views up by
        // id and they don't exist before inflation; the tinting runs first so the drawables are
        // already coloured when the layout is created.
        handleNonstandardZonePreRender();
        super.setContentView(layoutResID);
        handleNonstandardZonePostRender();
    }

    /**
     * Called from the open listener that onCreate registers on the sliding menu; it does nothing
     * here.
     */
    protected void sideMenuWillOpen() {
        // override this in child classes to customize behavior
    }

    protected void sideMenuDidOpen() {
        // override this in child classes to customize behavior
    }

    protected void sideMenuWillClose() {
        // override this in child classes to customize behavior
    }

    protected void sideMenuDidClose() {
        // override this in child classes to customize behavior
    }

    public void showSpinner(final String message){
        // Because of this call, repeated showSpinner calls replace the message instead of stacking
        // dialogs.
        hideSpinner(); // only one spinner is kept, so dismiss any previous one first
        // A finishing activity gets no dialog, and an intent flag disableSpinner suppresses
        // spinners for the whole screen.
        if (isFinishing() || activityParams.getBoolean("disableSpinner", false))
            return;

        // The dialog is created on the UI thread, so showSpinner may be called from a background
        // thread.
        runOnUiThread(() -> {
            hideSpinner(); // a spinner posted by an earlier call may exist by now
            spinner = new PPProgressDialog(this);
            spinner.setMessage(message);
            spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            spinner.setCancelable(false);
            spinner.show();
        });
    }

    /**
     * Runs directly on the calling thread and can be called again safely, because a second call
     * finds spinner already null.
     */
    public void hideSpinner(){
        if (spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
    }

    /**
     * Configures the menu
     */
    private void setupSlidingMenu() {
        /* set the Behind View */
        setBehindContentView(R.layout.menu);

        // This method also runs again through refreshSideMenu, which re-applies the behind view,
        // touch mode and offset, and rebuilds the MenuHelper.
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);

        /* set the above view */
        menu.setTouchModeAbove(menuEnabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);

        /* set the behind offset */
        int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int windowWidth = metrics.widthPixels;

        // The offset is how much of the content stays visible when the menu is open, so the menu
        // shows exactly menu_width pixels; for example, a 1080 px window with an 840 px menu
        // leaves 240 px of content showing.
        menu.setBehindOffset(windowWidth - menuWidth);

        initMenuHelper();

    }

    protected void setMenuEnabled( boolean shouldUseMenu ) {
        // Enabling gives full-screen swipe to open; disabling turns off touch-to-open, but
        // toggle() and the menu button still work.
        setMenuEnabled( shouldUseMenu, shouldUseMenu ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    private void setMenuEnabled( boolean shouldUseMenu, int touchMode  ) {
       menuEnabled = shouldUseMenu;
       // Before the menu exists only the flag is stored, and setupSlidingMenu applies it later
       // when it reads menuEnabled.
       if(menu != null){
            menu.setTouchModeAbove( touchMode );
        }
    }

    public void refreshSideMenu() {
        // Posted to the UI thread because it recreates menu views and the MenuHelper.
        runOnUiThread(this::setupSlidingMenu);
    }

    /**
     * Initialize the menu helper
     */

    protected void initMenuHelper() {

        // Without a menu no helper is built, and menuHelper keeps its previous value.
        if(menu != null){
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    /**
     * Activity state is onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the helper on every resume, so menu contents reflect state changed while
        // another screen was in front.
        initMenuHelper();
    }

    /**
     * Activity started
     */
    @Override
    public void onStart() {
        super.onStart();

        // Activity start and stop are reported to Google Analytics only when the application
        // provides a tracker.
        if(getDefaultTracker().isPresent()){
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    /**
     * Activity stopped
     */
    @Override
    public void onStop() {
        super.onStop();
        if(getDefaultTracker().isPresent()){
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Activity finished
     */
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the tutorial back animation replaces this activity's
        // default exit transition.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedOverride != null)
            onBackPressedOverride.run();
        else
            navigateBack();
    }

    public void setOnBackPressedOverride(Runnable onBackPressedRunnable) {
        onBackPressedOverride = onBackPressedRunnable;
    }

    public void navigateForward() {
        // override me for closing forward nav sessions
    }

    public void navigateBack() {
        // Three cases: an open help overlay is closed; the last activity in the task that isn't
        // the zone entry screen sends a logged-in user, or any user when the informational flow is
        // on, to zone entry instead of leaving the app; otherwise the activity finishes.
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        } else if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) && //make sure we are not in the zone entry
                (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
            Utils.goToZoneEntry();
        } else {
            finish();
        }
    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    /**
     * Set up the UI for keyboard handling by hiding the keyboard on touch
     */
    protected void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            // Returning false leaves the touch unconsumed, so the view still handles it after the
            // keyboard is hidden.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // The recursion reaches every descendant, so one call on the root view covers the
            // whole screen except the EditText fields.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    private void setChildrenVisibility(ViewGroup vg, boolean visible) {
        for(int i = 0; i < vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            // The help overlay is always made INVISIBLE here, even when showing, so it only
            // appears through onHelpButtonClick; INVISIBLE keeps each child's layout space, unlike
            // GONE.
            v.setVisibility(visible && v.getId() != R.id.helpOverlay ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void hideComponents() {
        runOnUiThread(() -> setChildrenVisibility((ViewGroup) findViewById(R.id.parent), false));
    }

    protected void showComponents() {
        runOnUiThread(() -> setChildrenVisibility((ViewGroup) findViewById(R.id.parent), true));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens or closes the side menu only when the menu is enabled; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        } else{
            return super.onKeyUp(keyCode, event);
        }
    }

    public void onShowMenu(View v){
        toggle();
    }

    @Override
    public void toggle() {
        // Hides the keyboard first so it doesn't stay over the menu as it slides.
        hideKeyboard();
        super.toggle();
    }

    void setFocusShowKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
        // hideKeyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Subclasses return false to hold back side menu navigation; the refused item is saved in
     * onSlideMenuItemClick.
     */
    boolean isNavigateWithSideMenuAllowed() {
        return true;
    }

    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem menuItem) {
        // A refused click is only remembered; it runs later when
        // forceAttemptedNavigationWithSideMenu sets the skip flag and calls this method again.
        if (!isNavigateWithSideMenuAllowed() && !skipSideMenuNavigationPermissionCheck) {
            attemptedMenuItem = menuItem;
            return;
        }

        // The parking flow is reset before leaving, so the target screen doesn't continue a
        // half-finished flow.
        Session.resetParkingFlow();
        skipSideMenuNavigationPermissionCheck = false;
        attemptedMenuItem = null;
        PLog.i("Menu", "menuItem = " + menuItem);

        // The standard keys go in first, so any of the same name in additionalParams overwrite
        // them through putAll.
        HashMap<String, Object> keys = new HashMap<String, Object>() {{
            put("clicktype", menuItem.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", menuItem.id);
            put("forceNavigation", menuItem.forceNavigation);
        }};
        if (menuItem.additionalParams != null)
            keys.putAll(menuItem.additionalParams);

        Router.goFromRoot(menuItem.activityToOpen, keys);
    }

    void forceAttemptedNavigationWithSideMenu() {
        // Does nothing if no navigation was refused since the last successful menu navigation.
        if (attemptedMenuItem != null) {
            skipSideMenuNavigationPermissionCheck = true;
            onSlideMenuItemClick(attemptedMenuItem);
        }
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so getActivityIsActive reports false, and the spinner and subclass dialogs are
        // released while the window goes away.
        isActive = false;
        hideSpinner();
        setDialogsToNull();
    }

    public boolean getActivityIsActive(){
        PLog.i(getTag(), "getactivity is active called..: " + isActive);
        return this.isActive;
    }

    private Optional<Tracker> getDefaultTracker() {
        return ((MobileApp)getApplication()).getDefaultTracker();
    }

    protected void setDialogsToNull() {
        // override this if your dialog is in an Activity that runs in background (like SessionActivity)
        // since the dialog can't be in a detached view
    }

    void sendAnalyticsEvent(Map<String, String> params){
        // With no tracker the event is dropped silently.
        Optional<Tracker> tracker = ((MobileApp)getApplication()).getDefaultTracker();
        if (!tracker.isPresent()) return;
        tracker.get().send(params);
    }

    protected void setViewVisibility(View view, boolean visible) {
       // Hiding uses GONE, so the view also gives up its layout space.
       runOnUiThread(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewEnabled(View view, boolean enabled) {
        runOnUiThread(() -> view.setEnabled(enabled));
    }

    protected void setViewText(View view, String text) {
        // Views that aren't TextViews are ignored without error.
        if (!(view instanceof TextView)) return;

        runOnUiThread(() -> ((TextView)view).setText(text));
    }

    public void onHelpButtonClick(View view) {
        // Both steps go to the UI thread in order, so the overlay is visible before it is raised
        // above its siblings; the flag itself is set at once on the calling thread.
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View view){
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    protected void showHelpOverlay() {
        // Shown at most once per activity class, because the shown mark is keyed by the class's
        // simple name.
        if (!Utils.wasHelpOverlayShown(this.getClass().getSimpleName())) {
            onHelpButtonClick(null);
            Utils.setHelpOverlayShown(this.getClass().getSimpleName());
        }
    }

    String getTag() {
        return this.getClass().getSimpleName();
    }

    protected void showGPSDialog() {
        // Both the settings and cancel buttons then only close the dialog.
        Runnable noOp = () -> {};
        showGPSDialog(noOp, noOp);
    }

    protected void showGPSDialog(Runnable openSettings, Runnable keepGoing) {
        // This flag is set to true before the dialog appears, whichever button the user picks.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this, Strings.get(R.string.gps_required_title), Strings.get(R.string.gps_required_message),
                () -> { // Ok
                    // Ok opens the system location settings and then runs the caller's callback;
                    // Cancel runs only its own callback.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    openSettings.run();
                },
                () -> { // Cancel
                    keepGoing.run();
                });
    }

    /* Returns the current zone we might be in, if any */
    private PZone getCurrentZone() {
        // Payment flow screens, and screens with no parkerentryid, use the zone stored in Session;
        // SessionActivity and AdditionalInfoActivity take the zone of the parking session with
        // that id; any other activity gets null.
        PZone currentZone = null;

        /* Look in the current zone from the Session */
        if (activityParams.getBoolean("paymentFlow", false) || !activityParams.containsKey("parkerentryid")) {
            currentZone = Session.getZone();
        } else {
            /* If we're on a SessionActivity or AdditionalInfoActivity, look up the current zone
             * from the active sessions. */
            if (this instanceof SessionActivity || this instanceof AdditionalInfoActivity) {
                /* Get the zone from the parkerentryid data */
                if (!activityParams.containsKey("parkerentryid")) return currentZone;
                int parkerentryid = activityParams.getInt("parkerentryid");
                // An id with no matching session leaves the zone null, so the default colours are
                // used.
                PSession currentSession = ParkingSessionUtils.getSessionById(parkerentryid);

                if (currentSession != null) {
                    currentZone = currentSession.getZoneInfo();
                }
            }
        }

        return currentZone;
    }

    /* Before the layout is set, grab the zone we are currently in and tint the shared button and
     * toggle drawables with its override color, or restore their default colors. */
    private void handleNonstandardZonePreRender() {
        PZone currentZone = getCurrentZone();

        GradientDrawable primaryButtonGradient = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.button);
        GradientDrawable activeToggleBackground = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_on);
        GradientDrawable inactiveToggleBackground = (GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_off);
        // Layer index 1 of the slider layer-list is the one tinted, and it is cast to a
        // GradientDrawable.
        GradientDrawable toggleSliderBackground = (GradientDrawable) ((LayerDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_slider)).getDrawable(1);
        // A 1 dp border in pixels, rounded; at density 2.625 it becomes round(2.625) = 3 px.
        int borderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        if (currentZone != null &&
                currentZone.getNonstandardAttributes() != null &&
                /* An override color of 0 means no nonstandard styling. */
                currentZone.getNonstandardAttributes().getOverrideColor() != 0) {

            // The one override colour fills the primary button, the active toggle and the slider,
            // and outlines both toggle states.
            primaryButtonGradient.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            activeToggleBackground.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            activeToggleBackground.setStroke(borderWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            inactiveToggleBackground.setStroke(borderWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSliderBackground.setColor(currentZone.getNonstandardAttributes().getOverrideColor());

            // This static flag is shared by every activity in the process and is cleared by the
            // first override-coloured render of any activity, so at most one SessionActivity is
            // ever relaunched per process.
            if (REHANDLE_NONSTANDARD_ZONE_PRERENDER) {
                REHANDLE_NONSTANDARD_ZONE_PRERENDER = false;

                // A SessionActivity is currently running, so this forces it to reinitialize
                if (this instanceof SessionActivity) {
                    // Relaunches the same intent and closes this instance, so the SessionActivity
                    // starts again with the new colours in place.
                    Router.go(getIntent());
                    finish();
                }
            }
        } else {
            /* Reassign the modifyable assets to the containing view to their defaults if altered */
            primaryButtonGradient.setColor(ViewUtils.getColor(this, R.color.button_color));
            // Each property tinted above is put back to its colour resource, so a zone's override
            // doesn't stay on later screens.
            activeToggleBackground.setColor(ViewUtils.getColor(this, R.color.toggle_switch_on_fill_color));
            activeToggleBackground.setStroke(borderWidth, ViewUtils.getColor(this, R.color.toggle_switch_on_border_color));
            inactiveToggleBackground.setStroke(borderWidth, ViewUtils.getColor(this, R.color.toggle_switch_off_border_color));
            toggleSliderBackground.setColor(ViewUtils.getColor(this, R.color.toggle_switch_slider_color));
        }

    }

    /* Once the layout is set, set the color and text of certain views based on the zone's data */
    private void handleNonstandardZonePostRender() {
        // Looked up again rather than passed from the pre-render step, and any zone with
        // nonstandard attributes is handled even when its override colour is 0.
        PZone currentZone = getCurrentZone();

        if (currentZone == null || currentZone.getNonstandardAttributes() == null) {
            return;
        }

        // This one override colour is used for the title bar, the session stripes and the label
        // text, and 0 skips every colouring.
        int separatorStripeColor = currentZone.getNonstandardAttributes().getOverrideColor();

        /* Color the title bar with the zone's override color, if it has one. */
        View titleBar = findViewById(R.id.titleBar);
        if (titleBar != null && separatorStripeColor != 0) {
            titleBar.setBackgroundColor(separatorStripeColor);
        }

        // The timer and session options stripes are coloured only on SessionActivity; elsewhere
        // these ids are not looked up.
        if (this instanceof SessionActivity && separatorStripeColor != 0) {
            /* Color the timer view */
            View timeViewStripe = findViewById(R.id.timerView);
            if (timeViewStripe != null) {
                timeViewStripe.setBackgroundColor(separatorStripeColor);
            }

            /* Color the session options view */
            View sessionOptionsStripe = findViewById(R.id.session_options);
            if (sessionOptionsStripe != null) {
                sessionOptionsStripe.setBackgroundColor(separatorStripeColor);
            }
        }

        /* Show the zone's category name in the nonstandard zone label, if the layout has one. */
        PPTextView zoneCategoryLabel = findViewById(R.id.nonstandardZoneLabelType);

        // The category label is filled in and made visible even when there is no override colour;
        // only its text colour depends on one.
        if (zoneCategoryLabel != null) {
            zoneCategoryLabel.setText(currentZone.getNonstandardAttributes().getCategoryName());
            if (separatorStripeColor != 0) {
                zoneCategoryLabel.setTextColor(separatorStripeColor);
            }
            zoneCategoryLabel.setVisibility(View.VISIBLE);
        }
    }
}
