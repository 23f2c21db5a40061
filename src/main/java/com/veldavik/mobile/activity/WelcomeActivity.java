/*
 * Shows the welcome screen, where each text block appears only if its string is present, and
 * starts login once terms have been accepted. Tapping sign-up checks a stored TERMS_ACCEPTED flag,
 * shows the terms prompt if needed, then picks a login screen from the operator settings. A hidden
 * server mode spinner appears after two long presses on the background and is hidden again on each
 * resume. Picking a mode from it logs out, wipes the session and stored data, saves the new mode
 * and restarts the app. blockServerModeChange lets the code move the spinner back without the
 * listener treating it as a user choice.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.NoDefaultSpinner;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class WelcomeActivity extends PActivity {
    /**
     * Each entry pairs a label with a PRestService server mode constant. The list is filled once
     * in buildServerModeSpinner, so list positions equal spinner positions.
     */
    private final ArrayList<CustomSpinnerItem<String, Integer>> serverModes = new ArrayList<>();
    /**
     * Set just before a selection made in code, so the next onItemSelected call is consumed and
     * cleared instead of opening a dialog or switching modes.
     */
    private boolean blockServerModeChange;
    private NoDefaultSpinner serverModeSpinner;
    /**
     * Counts background long presses toward revealing the picker; it is reset on resume and after
     * each reveal.
     */
    private int activityLongClicks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the picker here means it must be revealed again each time the screen returns.
        setViewVisibility(serverModeSpinner, false);
        activityLongClicks = 0;
    }

    private void initComponents() {
        setMenuEnabled(Whitelabel.isWelcomeActivityMenuEnabled());

        if (menuEnabled) {
            ImageView menuButton = findViewById(R.id.menuButton);
            // measure(0, 0) gives the button a size before layout, so the top padding can be its
            // height plus the form padding, which keeps the content below the button.
            menuButton.measure(0, 0);
            int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);
            View parent = findViewById(R.id.mainContainer);
            parent.setPadding(padding, menuButton.getMeasuredHeightAndState() + padding, padding, padding);
            menuButton.setVisibility(View.VISIBLE);
        }

        setViewVisibility(findViewById(R.id.welcomeTitle), Strings.isPresent(R.string.ws_welcome_title));
        setViewVisibility(findViewById(R.id.welcomeMessage2), Strings.isPresent(R.string.ws_welcome_message2));
        setViewVisibility(findViewById(R.id.welcomeMessage), Strings.isPresent(R.string.ws_welcome_message));
        setViewVisibility(findViewById(R.id.point1), Strings.isPresent(R.string.ws_point1));
        setViewVisibility(findViewById(R.id.point2), Strings.isPresent(R.string.ws_point2));
        setViewVisibility(findViewById(R.id.point3), Strings.isPresent(R.string.ws_point3));
        setViewVisibility(findViewById(R.id.point4), Strings.isPresent(R.string.ws_point4));
        setViewVisibility(findViewById(R.id.legalMessage), Strings.isPresent(R.string.ws_legal_message));
        // Policy links are shown only when the current whitelabel id is one of the two ids listed
        // here.
        setViewVisibility(findViewById(R.id.policyLinks), ArrayUtils.contains(new int[]{
                64, Whitelabel.ParkRight.getId()}, Whitelabel.getId()));
        // Whitelabel id 0 never shows the powered-by logo, whatever the operator setting says.
        setViewVisibility(findViewById(R.id.poweredByLogo), Whitelabel.getId() != 0 && MobileApp.getOperatorSettings().showPoweredByPassportLogo());

        buildServerModeSpinner();
    }

    public void onSignUpLogInClick(View view) {
        // The flag is kept in AppData, so the prompt shows until it has been accepted once.
        // changeServerMode clears AppData, which brings the prompt back.
        if (!AppData.getBoolean("TERMS_ACCEPTED")) {
            openTCDialog();
        } else {
            goToLoginMethod();
        }
    }

    private void goToLoginMethod() {
        // The app goes straight to phone or email verification only when the settings report a
        // single login method and it is that one. Every other case opens the method chooser.
        if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isPhoneLoginEnabled()) {
            Router.go(MobileVerificationActivity.class);
        } else if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isEmailLoginEnabled()) {
            Router.go(EmailVerificationActivity.class);
        } else {
            Router.go(LoginMethodActivity.class);
        }
    }

    private void openTCDialog() {
        String tcURL = MobileApp.getOperatorSettings().getTermsURL();
        String privacyURL = MobileApp.getOperatorSettings().getPrivacyURL();

        // The decline callback is empty, so the user stays on this screen and the flag stays
        // unset.
        LoginUtils.promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert), tcURL, privacyURL, () -> {
            AppData.setBoolean("TERMS_ACCEPTED", true);
            goToLoginMethod();
        }, () -> {

        });
    }

    public void onTermsButtonClick(View view) {
        Router.go(TermsActivity.class);
    }

    public void onPrivacyButtonClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    private void buildServerModeSpinner() {
        // The order of these adds fixes the spinner positions: production at 0, staging at 1,
        // virtual box at 2.
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.production), PRestService.ServerModes.PRODUCTION));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.staging), PRestService.ServerModes.STAGING));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.virtual_box), PRestService.ServerModes.VIRTUALBOX));

        serverModeSpinner = findViewById(R.id.serverModeSpinner);
        serverModeSpinner.setAdapter(new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
                serverModes, CustomSpinnerItem::getName, CustomSpinnerItem::getName));

        // The first selection is made with block false and before the listener is attached, so it
        // triggers nothing.
        resetServerModeSpinner(false);

        serverModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (blockServerModeChange) {
                    blockServerModeChange = false;
                    return;
                }

                switch (serverModes.get(position).getValue()) {
                    case PRestService.ServerModes.STAGING:
                        showStagingBuildDialog();
                        break;
                    case PRestService.ServerModes.VIRTUALBOX:
                        showVirtualBoxDialog();
                        break;
                    default:
                        // Picking production acts only when the stored mode, which falls back to
                        // PRestService.getServerMode(), differs. Reselecting it while already on
                        // production does not wipe the data or restart the app.
                        if (AppData.getInt("SERVER_MODE", PRestService.getServerMode()) != PRestService.ServerModes.PRODUCTION) {
                            changeServerMode(PRestService.ServerModes.PRODUCTION, null, null);
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A second long press on the background reveals the server mode picker
        findViewById(R.id.parent).setOnLongClickListener(view -> {
            activityLongClicks++;

            if (activityLongClicks > 1) {
                setViewVisibility(serverModeSpinner, true);
                activityLongClicks = 0;
            }

            // Returning false leaves the long press unconsumed.
            return false;
        });
    }

    /**
     * Selects the entry whose value equals the stored mode, without animation. With block true,
     * the flag makes the listener ignore the callback this selection causes. If no entry matches,
     * nothing is selected and the flag is unchanged.
     */
    private void resetServerModeSpinner(boolean block) {
        for (int i = 0; i < serverModes.size(); i++) {
            if (serverModes.get(i).getValue() == AppData.getInt("SERVER_MODE", PRestService.getServerMode())) {
                blockServerModeChange = block;
                serverModeSpinner.setSelection(i, false);
            }
        }
    }

    /**
     * AppData.clear() runs before the writes, so the new mode, build number and URL survive while
     * everything else, including TERMS_ACCEPTED, is erased. Modes that do not use a build number
     * or URL store null for it.
     */
    private void changeServerMode(int value, String stagingBuildNumber, String virtualBoxUrl) {
        LoginManager.getInstance().logOut();
        Session.clear();
        AppData.clear();
        AppData.setInt("SERVER_MODE", value);
        AppData.setString("STAGING_BUILD_NUMBER", stagingBuildNumber);
        AppData.setString("VIRTUAL_BOX_URL", virtualBoxUrl);

        MobileApp.restart();
    }

    /**
     * The entered text becomes the staging build number. Cancelling moves the spinner back to the
     * stored mode with blocking on, so the listener does not reopen a dialog.
     */
    private void showStagingBuildDialog() {
        new TextFieldDialog(getString(R.string.staging_dialog_title), getString(R.string.staging_dialog_message),
                inputText -> {
                    changeServerMode(PRestService.ServerModes.STAGING, inputText, null);
                }, () -> {
                    resetServerModeSpinner(true);
                }).show();
    }

    /**
     * The entered text becomes the virtual box URL, with the same cancel handling as the staging
     * dialog.
     */
    private void showVirtualBoxDialog() {
        new TextFieldDialog(getString(R.string.virtual_box_dialog_title), getString(R.string.virtual_box_dialog_message),
                inputText -> {
                    changeServerMode(PRestService.ServerModes.VIRTUALBOX, null, inputText);
                }, () -> {
                    resetServerModeSpinner(true);
                }).show();
    }
}
