/*
 * Static helpers that act as a user would on Host's current activity. Each finds a view by its
 * visible text through Host.find, clicks it, and returns host.settle(), so the caller gets
 * whichever activity is in front afterwards. The dialog helpers work on Robolectric's latest
 * dialog. qrText decodes a shown QR bitmap with ZXing, so tests compare codes the way a scanner
 * reads them. A failed lookup raises an assertion error carrying the screen or dialog text.
 */
package com.veldavik.mobile.gated;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;


/** A user's taps, on views found by their text. */
final class Screens {
    /**
     * Opens the side menu and clicks the first row whose views hold the label.
     */
    static Activity menu(Host host, String label) throws Exception {
        host.current.findViewById(R.id.menuImageView).performClick();
        host.settle();
        AdapterView<?> list = host.current.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, not read from the list's children, so a row can be
            // matched whether or not the list has laid it out.
            View view = list.getAdapter().getView(i, null, list);
            if (Host.find(view, label) != null) {
                // The row index is passed as both position and id.
                list.performItemClick(view, i, i);
                return host.settle();
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Garage 3001 chosen, its ticket scanned. */
    static void scanTicketAtGarage(Host host, String barcode) throws Exception {
        Screens.type(host, R.id.zoneTextBox, "3001");
        Screens.tap(host, "Next");
        // Dismisses the dialog shown after Next, before the scan button can be tapped.
        Screens.answer(host, "Got it");
        // Queues the barcode and its format, so the scanner started by Scan ticket returns it
        // without a camera.
        CaptureActivity.setNextResult(barcode, "CODE_128");
        Screens.tap(host, "Scan ticket");
    }

    static JSONObject lastSession(Host host) throws Exception {
        JSONArray sessions = host.server.list("parkers").getJSONObject(0).getJSONArray("sessions");
        // The last entry of the first parker's sessions array, which tests read right after a
        // session is started or ended.
        return sessions.getJSONObject(sessions.length() - 1);
    }

    static Activity tap(Host host, String text) throws Exception {
        View view = Host.find(host.current.getWindow().getDecorView(), text);
        // The failure message includes the current screen text to show what was there instead.
        assertNotNull(text + " not on " + screenText(host), view);
        view.performClick();
        return host.settle();
    }

    /**
     * Clicks a button inside the same row as some text, for rows that repeat the same button
     * label.
     */
    static Activity tapInRow(Host host, String rowText, String buttonText) throws Exception {
        View view = Host.find(host.current.getWindow().getDecorView(), rowText);
        View button = null;
        // Climbs one ancestor at a time and stops at the first one that holds the button, so a
        // row's own button wins over one in another row.
        while (button == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            button = Host.find(view, buttonText);
        }
        button.performClick();
        return host.settle();
    }

    static void type(Host host, int field, String text) {
        ((EditText) host.current.findViewById(field)).setText(text);
    }

    static Activity answer(Host host, String button) throws Exception {
        // Looks only in the latest dialog, so an earlier dialog still open is not searched.
        View view = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        assertNotNull("no " + button + " in " + dialogText(), view);
        view.performClick();
        return host.settle();
    }

    static Activity answerWith(Host host, String text, String button) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textField)).setText(text);
        return answer(host, button);
    }

    static void dialogShows(String text) {
        assertTrue(dialogText(), dialogText().contains(text));
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so dialogShows then fails with an
        // empty message.
        return dialog != null && dialog.isShowing() ? Host.visibleTexts(dialog.getWindow().getDecorView()).toString() : "";
    }

    static String screenText(Host host) {
        return Host.visibleTexts(host.current.getWindow().getDecorView()).toString();
    }

    /** What a reader reads from the QR code shown (transparent as white). */
    static String qrText(ImageView view) throws Exception {
        // Works only when the view holds a BitmapDrawable; a null drawable fails here before any
        // decoding.
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // A pixel with alpha below 128 becomes -1, opaque white; any other keeps its colour at
            // full alpha. For example, 0x00000000 turns white, and 0x80000000 (alpha 128) becomes
            // opaque black.
            pixels[i] = (pixels[i] >>> 24) < 128 ? -1 : pixels[i] | 0xFF000000;
        }
        // HybridBinarizer turns the luminance into black and white before QRCodeReader reads the
        // text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
