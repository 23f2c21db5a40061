package com.veldavik.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

import net.glxn.qrgen.android.QRCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the QR code the garage's exit reader scans for a running gated session, with the
 * session's confirmation lines below it.
 *
 * Extras: "qrToken" (the session's qrtoken, "" when it has none) and "confirmationItems" (Gson
 * JSON of the session's confirmation items, [{"label": ..., "value": ...}]).
 */
public class GatedParkingExitActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_parking_exit);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.qrgated_exit_garage_button_title));

        // A missing extra is read as "", so it falls into the no-code case below.
        String qrToken = activityParams.getString("qrToken", "");
        ImageView qrCodeView = findViewById(R.id.gatedExitQrCode);
        // A session without a token has no code to show (an empty text can't be encoded).
        if (qrToken.isEmpty()) {
            setViewVisibility(qrCodeView, false);
        } else {
            // 220 dp, the size of the entry code, so a reader sees both codes alike.
            int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
            // Black modules on a transparent background, so the code sits on the screen's own
            // background.
            Bitmap bitmap = QRCode.from(qrToken).withColor(ContextCompat.getColor(this, R.color.black), Color.TRANSPARENT)
                    .withSize(dimension, dimension).bitmap();
            qrCodeView.setImageBitmap(bitmap);
        }

        ((TextView) findViewById(R.id.gatedExitConfirmationItems))
                .setText(buildConfirmationText(activityParams.getString("confirmationItems")));
    }

    /**
     * One "label value" line per item, as the gated confirmation dialog shows them; a missing or
     * unreadable extra gives no lines.
     */
    private static String buildConfirmationText(String confirmationItemsJson) {
        List<String> lines = new ArrayList<>();
        // A missing extra gives an empty text rather than a parse error.
        if (confirmationItemsJson == null) {
            return "";
        }
        try {
            JSONArray items = new JSONArray(confirmationItemsJson);
            for (int i = 0; i < items.length(); i++) {
                // Entries that are not objects are skipped rather than failing the whole list.
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    // optString gives "" for a missing key, and trim drops the lone space; e.g.
                    // {"label": "Level"} gives "Level".
                    lines.add((item.optString("label") + " " + item.optString("value")).trim());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TextUtils.join("\n", lines);
    }
}
