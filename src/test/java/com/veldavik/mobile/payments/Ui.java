package com.veldavik.mobile.payments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** The user's moves the payment tests share: side menu rows, buttons by their words, dialogs. */
final class Ui {
    /**
     * Only static helpers; never instantiated.
     */
    private Ui() {
    }

    /** Taps the side menu row with the label, then follows the app. */
    static Activity menu(Host host, String label) throws Exception {
        ListView list = host.current.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so none has to be on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (Host.visibleTexts(row).contains(label)) {
                // The position is passed as the row id as well.
                list.performItemClick(row, i, i);
                return host.settle();
            }
        }
        throw new AssertionError("no menu row " + label + " on " + host.current);
    }

    /** Taps the visible view showing the text, then follows the app. */
    static Activity click(Host host, String text) throws Exception {
        // Searches the whole window, dialogs excepted.
        View view = Host.find(host.current.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        view.performClick();
        return host.settle();
    }

    static Activity click(Host host, int id) throws Exception {
        // A missing id fails with a NullPointerException, not an assertion message.
        host.current.findViewById(id).performClick();
        return host.settle();
    }

    /** Taps the row of the list showing the text. */
    static Activity tapRow(Host host, int listId, String text) throws Exception {
        ListView list = host.current.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.visibleTexts(row).contains(text)) {
                // Unlike menu, this passes the adapter's own item id, which the card and wallet
                // lists read.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return host.settle();
            }
        }
        throw new AssertionError("no row " + text + " in " + Host.visibleTexts(list));
    }

    /** The message of the showing dialog. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog counts; a dismissed one fails the same way as none.
        if (dialog == null || !dialog.isShowing()) {
            fail("no dialog");
        }
        return String.valueOf(((TextView) dialog.findViewById(R.id.message)).getText());
    }

    /** Answers the showing dialog with its positive (or negative) button, then follows the app. */
    static Activity answer(Host host, boolean yes) throws Exception {
        // Does not check that the dialog is still showing.
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.btnOk : R.id.btnCancel).performClick();
        return host.settle();
    }

    static JSONObject parker(Host host) throws Exception {
        // The first parker in the server data, returned as the live object: edits here reach the
        // server, and the app's changes show up in it.
        return host.server.data.getJSONArray("parkers").getJSONObject(0);
    }
}
