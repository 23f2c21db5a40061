/*
 * Checks that the trimmed invite code is not blank, then shows a progress dialog and sends the
 * join request on a background thread. The answer is handled back on the UI thread. A 200 status
 * shows a success alert whose close calls navigateBack; any other status shows the API error with
 * the join failure texts. The progress dialog field is shared with setDialogsToNull, so it is
 * checked for null before it is dismissed.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a family account with the invite code the owner's invite sent to the parker. Like the
 * other family screens it returns to the family list, which the caller finished, on success and
 * on back.
 */
public class JoinFamilyAccountActivity extends PActivity {

    private EditText inviteCodeBox;
    private ProgressDialog processDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_join);
        setupUI(findViewById(R.id.parent));

        inviteCodeBox = findViewById(R.id.joinFamilyInviteCodeBox);
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
    }

    public void onJoinFamilyBtnClick(View v) {
        String inviteCode = inviteCodeBox.getText().toString().trim();

        if (inviteCode.isEmpty()) {
            ViewUtils.alert(this, Strings.get(R.string.faj_invite_code_blank_title), Strings.get(R.string.faj_invite_code_blank_message));
            return;
        }

        // Shown before the thread starts and dismissed in parseJoinResponse.
        processDialog.show();
        // The request blocks, so it runs off the UI thread.
        new Thread(() -> parseJoinResponse(PRestService.joinFamilyAccount(inviteCode))).start();
    }

    private void parseJoinResponse(PResponse response) {
        runOnUiThread(() -> {
            try {
                // The field may have been set to null by setDialogsToNull while the request ran.
                // The dismiss is wrapped so that a failure there never stops the answer from being
                // handled.
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            JSONObject json = response.response;
            if (json == null) {
                ViewUtils.showApiErrorMessage();
                return;
            }

            try {
                // getInt throws when status is missing or not a number; that case lands in the
                // catch and shows the generic error.
                if (json.getInt("status") == StatusCodes.SUCCESS) {
                    ViewUtils.alert(this, Strings.get(R.string.faj_join_success_title),
                            Strings.get(R.string.faj_join_success_message), this::navigateBack);
                } else {
                    ViewUtils.showApiErrorMessage(json, Strings.get(R.string.faj_join_failure_title),
                            Strings.get(R.string.faj_join_failure_message));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    @Override
    public void setDialogsToNull() {
        // Clears the reference so parseJoinResponse skips the dismiss.
        processDialog = null;
    }

    @Override
    public void navigateBack() {
        // Used both for back and after a successful join: it starts the family list anew and
        // finishes this screen, so going back never returns here.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
