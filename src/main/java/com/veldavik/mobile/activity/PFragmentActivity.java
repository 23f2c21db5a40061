/*
 * Base activity for screens that host a left-side sliding menu, a single progress spinner, a help
 * overlay and shared back navigation. onCreate reads the intent extras into activityParams, builds
 * the menu and its MenuHelper, and marks the activity active; onResume builds a fresh MenuHelper
 * each time. finish and showSpinner read activityParams, so they expect onCreate to have run
 * first. Back presses go to an optional override Runnable or to navigateBack, which closes the
 * help overlay, goes to zone entry, or finishes. menuEnabled is shared by the swipe mode set in
 * setupSlidingMenu and by the menu key handling in onKeyUp.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public abstract class PFragmentActivity extends SlidingFragmentActivity  implements SlideMenuInterface.OnSlideMenuItemClickListener {

    /**
     * True from onCreate until onDestroy; callers can read it through getActivityIsActive.
     */
    private boolean isActive;
    private SlidingMenu menu;
    /**
     * Holds at most one dialog; showSpinner dismisses any current one before creating another.
     */
    private PPProgressDialog spinner;

    /**
     * Stored even before the menu exists, so setupSlidingMenu can apply it when it builds or
     * rebuilds the menu.
     */
    boolean menuEnabled;
    public MenuHelper menuHelper;
    /**
     * Set by onHelpButtonClick and cleared by onHelpOverlayClicked; while it is true, navigateBack
     * only closes the overlay.
     */
    private boolean helpOverlayShowing;
    /**
     * Never null after onCreate because a missing extras bundle is replaced by an empty one, so
     * getBoolean calls fall back to their defaults.
     */
    Bundle activityParams;
    /**
     * When set, it replaces navigateBack entirely for the hardware back key, including the help
     * overlay handling.
     */
    private Runnable onBackPressedOverride;

    public PFragmentActivity() {
        isActive = false;
        menuEnabled = false;
        helpOverlayShowing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PLog.i(getTag(), "PFragmentActivity onCreate Called");

        activityParams = getIntent().getExtras() != null ? getIntent().getExtras(): new Bundle();

        // The same tutorialFlow flag is checked again in finish to play the reverse animation.
        if(activityParams.getBoolean("tutorialFlow", false)){
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }

        isActive = true;
        // Callers see a cancelled result unless a subclass sets another result before finishing.
        setResult(RESULT_CANCELED);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupSlidingMenu();
    }

    @Override
    public void onDestroy() {
        PLog.i("pactivity activity destroyed");
        super.onDestroy();
        isActive = false;
        hideSpinner();
        setDialogsToNull();
    }

    /**
     * Called from onCreate and from refreshSideMenu; each call sets the behind view again and
     * replaces menuHelper.
     */
    private void setupSlidingMenu()
    {
        setBehindContentView(R.layout.menu);

        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);

        // Swiping is off until a subclass calls setMenuEnabled(true), and a rebuild keeps that
        // choice; without it the menu opens only through toggle(), the menu key or onShowMenu.
        menu.setTouchModeAbove(menuEnabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);

        int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);

        // set the menu's offset from the side of the screen based on device resolution
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);

        // Example: a 1080 px wide screen with menu_width of 800 px gives an offset of 280 px, so
        // the open menu is about 800 px wide.
        int width = display.widthPixels;
        menu.setBehindOffset(width - menuWidth);

        initMenuHelper();
    }

    protected void setMenuEnabled(boolean enabled) {
        setMenuEnabled(enabled, enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    @SuppressWarnings("SameParameterValue")
    void setMenuEnabled(boolean enabled, int touchMode) {
        menuEnabled = enabled;
        if (menu != null) {
            menu.setTouchModeAbove(touchMode);
        }
    }

    public void refreshSideMenu() {
        // Posted to the UI thread so it can be called from a background thread.
        runOnUiThread(this::setupSlidingMenu);
    }

    private void initMenuHelper() {
        if (menu != null) {
            // A new helper is built on every call, so any state kept in the previous MenuHelper is
            // dropped on each resume.
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initMenuHelper();
    }

    @Override
    public void finish() {
        super.finish();
        if(activityParams.getBoolean("tutorialFlow", false)){
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    /**
     * Empty by default; subclasses override it to move to their next screen.
     */
    public void navigateForward(){
        //Do Nothing in the parent activity
        //This can be overridden in the child activities to navigate them to next view
    }

    @Override
    public void onBackPressed() {

        if(onBackPressedOverride != null) {
            onBackPressedOverride.run();
        } else {
            navigateBack();
        }
    }

    /**
     * Passing null restores the default navigateBack behaviour.
     */
    public void setOnBackPressedOverride(Runnable r){
        onBackPressedOverride = r;
    }

    public void navigateBack() {

        // Three cases in order: an open help overlay is only closed; a task-root screen other than
        // zone entry goes to zone entry when the user is logged in or the informational flow is
        // enabled; every other case finishes the activity.
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        } else if(isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName())
                && (AppData.getBoolean("USER_IS_LOGGED_IN") ||
                Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))){
            Utils.goToZoneEntry();
        } else {
            this.finish();
        }
    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupUI(View view) {
        // Recurses through the view tree, so every view except EditText gets a listener that hides
        // the keyboard and returns false, which lets the touch continue to the view.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }
        try{
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            } else if (view instanceof EditText ||
                    view instanceof PPTextView &&
                            "bold".equals(((PPTextView) view).getFontType())) {
                ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
            } else if(view instanceof Button){
                ((TextView) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
            } else if (view instanceof  TextView){

                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this));
            }

        } catch(RuntimeException ignored){}
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the menu only when it is enabled; otherwise the key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View view) {
        toggle();
    }

    @Override
    public void toggle(){
        // Hiding the keyboard first keeps it from staying on screen over the opening menu.
        hideKeyboard();
        super.toggle();
    }

    void hideKeyboard(){
        // Nothing happens when no view has focus; otherwise focus is cleared and the keyboard is
        // hidden using that view's window token.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
    /**
     * As an implementation of the menu Framework, this class
     * must handle the events of user clicks on main menu items
     */
    @Override
    public void onSlideMenuItemClick(MenuHelper.SlideMenuItem item){
        Log.i("SlideMenu", "clicked item: parentId = " +
                item.parentId + ", itemId = " + item.id + " --> " + item.activityToOpen.toString());

        // The parking flow is reset before any side-menu navigation.
        Session.resetParkingFlow();
        HashMap<String, Object> keys = new HashMap<String, Object>(){{
            put("clicktype", item.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", item.id);
            put("forceNavigation", item.forceNavigation);
        }};
        // additionalParams are added after the fixed keys, so an entry with the same name replaces
        // the default value.
        if (item.additionalParams != null)
            keys.putAll(item.additionalParams);
        Router.goFromRoot(item.activityToOpen, keys);
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    public boolean getActivityIsActive() {
        return isActive;
    }

    public void showSpinner(final String message) {
        // The synchronous hide runs before the disableSpinner check, so a disabled screen still
        // dismisses a spinner that is already showing.
        hideSpinner();

        if (activityParams.getBoolean("disableSpinner", false)) return;

        runOnUiThread(() -> {
            hideSpinner(); // a spinner posted by an earlier call may exist by now
            spinner = new PPProgressDialog(PFragmentActivity.this);
            spinner.setMessage(message);
            spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable by the user; only hideSpinner removes it.
            spinner.setCancelable(false);
            spinner.show();
        });
    }

    public void hideSpinner() {
        if (spinner != null) {
            spinner.dismiss();
            spinner = null;
        }
    }

    void setViewVisibility(final View view, final boolean visible) {
        // Posted to the UI thread so background threads can call it; invisible views are GONE, so
        // they take no layout space.
        runOnUiThread(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewText(final View view, final String text) {
        // Views that are not a TextView are ignored.
        if (view instanceof TextView) {
            runOnUiThread(() -> ((TextView)view).setText(text));
        }
    }

    public void onHelpButtonClick(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        // Posted after the visibility change so the overlay is already visible when it is raised
        // above its siblings.
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        // The flag changes at once, even though the visibility change itself is posted to the UI
        // thread.
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View view) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    /**
     * The simple class name serves both as the log tag and as the key that navigateBack compares
     * against the zone entry class.
     */
    private String getTag() {
        return getClass().getSimpleName();
    }

    protected void showGPSDialog() {
        // The flag is stored before the dialog is shown; OK opens the system location settings and
        // cancel does nothing.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this, Strings.get(R.string.gps_required_title),
                Strings.get(R.string.gps_required_message),
                () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
                () -> {});
    }

    private void setDialogsToNull() {
    }
}
