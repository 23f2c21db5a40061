/*
 * Drives the account tests the way a user would, through whatever activity the Host currently
 * shows. Every method here that returns an Activity ends with follow(host), so the caller gets the
 * activity that is current once the host has settled. Views are found by their visible text
 * through Host.find. List rows are found by building each adapter row and searching its text.
 * Dialogs come from the latest one Robolectric recorded. When a lookup fails, the assertion error
 * carries the visible text of the screen or dialog.
 */
package com.veldavik.mobile.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A user's moves for the account tests: menu rows, buttons, list rows and dialogs by their text. */
final class Screens {
    static Activity follow(Host host) throws Exception {
        return host.settle();
    }

    static Activity menu(Host host, String label) throws Exception {
        ((PActivity) host.current).onShowMenu(null); // the menu icon's handler
        follow(host);
        return row(host, R.id.menuList, label);
    }

    /** Taps the view showing the text (or the row it is in). */
    static Activity tap(Host host, String text) throws Exception {
        View view = Host.find(host.current.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screenText(host), view);
        // Text usually sits in a plain label, so the walk climbs to the nearest clickable
        // ancestor, such as a button or row. It stops at the decor view, whose parent is not a
        // View, and clicks that view if nothing on the way is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return follow(host);
    }

    static Activity row(Host host, int listId, String text) throws Exception {
        AdapterView<?> list = host.current.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no recycled view, so rows off screen
            // are searched too. The first row holding the text wins.
            View view = list.getAdapter().getView(i, null, list);
            if (Host.find(view, text) != null) {
                list.performItemClick(view, i, list.getAdapter().getItemId(i));
                return follow(host);
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Answers the showing dialog with its positive (or negative) button. */
    static Activity answer(Host host, boolean yes) throws Exception {
        return click(host, dialog().findViewById(yes ? R.id.btnOk : R.id.btnCancel));
    }

    static Activity answer(Host host, String button) throws Exception {
        return click(host, Host.find(dialog().getWindow().getDecorView(), button));
    }

    private static Activity click(Host host, View button) throws Exception {
        assertNotNull("no such button in " + dialogText(), button);
        button.performClick();
        return follow(host);
    }

    private static Dialog dialog() {
        // dialogText is empty both when no dialog was shown and when the latest one is dismissed,
        // so this fails in either case rather than returning a stale dialog.
        assertTrue("no dialog", !dialogText().isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Host.visibleTexts(dialog.getWindow().getDecorView()).toString() : "";
    }

    static String screenText(Host host) {
        return Host.visibleTexts(host.current.getWindow().getDecorView()).toString();
    }

    /**
     * Collects every EditText under the view depth first, in child order. A view that is neither
     * an EditText nor a group yields an empty list.
     */
    static List<EditText> inputs(View view) {
        List<EditText> fields = new ArrayList<>();
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields.addAll(inputs(((ViewGroup) view).getChildAt(i)));
            }
        }
        return fields;
    }

    static Activity press(Host host, int id) throws Exception {
        host.current.findViewById(id).performClick();
        return follow(host);
    }

    /**
     * Unlike the other actions this does not call follow, so the host is not settled after the
     * text is set. The next tap or press settles it.
     */
    static void type(Host host, int field, String text) {
        ((EditText) host.current.findViewById(field)).setText(text);
    }
}
